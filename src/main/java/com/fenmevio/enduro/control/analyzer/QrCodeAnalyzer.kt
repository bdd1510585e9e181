/*
 * Receives CameraX frames, runs them through an ML Kit barcode scanner, and feeds the results to
 * the screen and to the observer. Each frame first sets the scale factors from the preview size.
 * Each detected box is then mapped with those factors and drawn on the overlay view. Payloads
 * wrapped in "##" markers reach the observer without the markers. Every frame proxy is closed,
 * either when the scan task completes or at once if it carries no media image.
 */
package com.fenmevio.enduro.control.analyzer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.fenmevio.enduro.control.helper.SharedPreferencesHelper
import com.fenmevio.enduro.control.view.BarcodeBoxView
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * This class is responsible for analyzing the bitmaps transmitted by
 * CameraX and identifying if it is a QR Code that must be drawn on
 * the screen.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class QrCodeAnalyzer(
    private val context: Context,
    private val barcodeBoxView: BarcodeBoxView,
    private val previewViewWidth: Float,
    private val previewViewHeight: Float,
    private val analyzerObserver: QrCodeAnalyzerResult
) : ImageAnalysis.Analyzer {

    private val sharedPreferencesHelper = SharedPreferencesHelper(context)
    private val scanner = BarcodeScanning.getClient(BarcodeScannerOptions.Builder().build())
    private var scaleX = 1f
    private var scaleY = 1f

    private fun translateX(x: Float) = x * scaleX
    private fun translateY(y: Float) = y * scaleY

    /**
     * Maps both corners of the detector's box into overlay coordinates using the scale factors set
     * for the current frame.
     */
    private fun adjustBoundingRect(rect: Rect) = RectF(
        translateX(rect.left.toFloat()),
        translateY(rect.top.toFloat()),
        translateX(rect.right.toFloat()),
        translateY(rect.bottom.toFloat())
    )

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(image: ImageProxy) {
        if (image.image != null) {
            // Width and height are crossed: the image height maps to the preview width. For
            // example, a 640x480 image in a 1080-wide preview gives scaleX = 1080 / 480 = 2.25.
            scaleX = previewViewWidth / image.image!!.height.toFloat()
            scaleY = previewViewHeight / image.image!!.width.toFloat()

            val inputImage = InputImage.fromMediaImage(
                image.image!!,
                image.imageInfo.rotationDegrees
            )

            scanner
                .process(inputImage)
                .addOnSuccessListener { barcodes ->

                    if (barcodes.isNotEmpty()) {
                        // With several barcodes, each one replaces the overlay rectangle, so the
                        // last box stays drawn. Each marked value is still reported in turn.
                        barcodes.forEach { barcode: Barcode ->
                            barcode.boundingBox?.let { rect -> barcodeBoxView.setRect(adjustBoundingRect(rect)) }
                            barcode.rawValue?.let { value ->
                                extractValue(value)?.let { extractedValue ->
                                    analyzerObserver.qrcodeAnalyzerResult(extractedValue)
                                }
                            }
                        }
                    } else {
                        // An empty RectF clears the overlay when nothing is detected.
                        barcodeBoxView.setRect(RectF())
                    }
                }
                .addOnFailureListener { }
                // CameraX holds back further frames until each proxy is closed; the scanner reads
                // the frame until its task completes.
                .addOnCompleteListener { image.close() }
        } else {
            // Frames without a media image are released here so the stream keeps delivering.
            image.close()
        }
    }

    private fun extractValue(value: String): String? {
        // "##A12##" gives "A12". "##" alone passes both checks but is too short to strip, so it
        // comes back as "##".
        return if (value.startsWith("##") && value.endsWith("##"))
            value.removeSurrounding("##")
        else
            null
    }

    interface QrCodeAnalyzerResult {
        /**
         * This method indicates that the analyzer has a result to
         * return.
         */
        fun qrcodeAnalyzerResult(value: String)

        /**
         * This method indicates that the analyzer has an error
         * to report.
         */
        fun qrcodeAnalyzerError(message: String)
    }
}
