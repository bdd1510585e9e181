/*
 * Asks for the camera permission on creation. If it is granted, the activity binds a preview and a
 * frame analyzer to the back camera; if it is refused, the activity finishes. The analyzer runs on
 * the main thread, draws on the BarcodeBoxView overlay and reports back through
 * QrCodeAnalyzerResult. A value is returned under QR_CODE_VALUE with RESULT_OK and closes the
 * screen; an error only shows a toast, and scanning goes on.
 */
package com.fenmevio.enduro.control.view

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.fenmevio.enduro.control.analyzer.QrCodeAnalyzer
import com.fenmevio.enduro.control.team.databinding.ActivityReadQrCodeBinding

/**
 * Shows the camera with the box of the code found and returns the first value that
 * QrCodeAnalyzer passes on.
 */
class ReadQrCodeActivity : AppCompatActivity(), QrCodeAnalyzer.QrCodeAnalyzerResult {

    private lateinit var binding: ActivityReadQrCodeBinding
    private lateinit var barcodeBoxView: BarcodeBoxView

    /**
     * A refusal finishes without calling setResult, so the caller receives RESULT_CANCELED and no
     * data.
     */
    private val requestCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCamera() else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReadQrCodeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        barcodeBoxView = BarcodeBoxView(this)
        // Added after the layout's own views, so the box is drawn over the preview; the preview is
        // child 0 of the root and the box is child 1.
        binding.root.addView(barcodeBoxView)

        requestCamera.launch(Manifest.permission.CAMERA)
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        val mainThread = ContextCompat.getMainExecutor(this)

        cameraProviderFuture.addListener({
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(binding.previewView.surfaceProvider)

            val imageAnalysis = ImageAnalysis.Builder().build()
            // The preview's width and height are read once, when the provider becomes ready, so
            // the analyzer keeps those values even if the view is resized later.
            imageAnalysis.setAnalyzer(
                mainThread,
                QrCodeAnalyzer(
                    this, barcodeBoxView,
                    binding.previewView.width.toFloat(), binding.previewView.height.toFloat(), this
                )
            )

            // bindToLifecycle ties both use cases to this activity's lifecycle, so CameraX stops
            // them along with it.
            cameraProviderFuture.get().bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis)
        }, mainThread)
    }

    override fun qrcodeAnalyzerResult(value: String) {
        setResult(RESULT_OK, Intent().putExtra(QR_CODE_VALUE, value))
        finish()
    }

    override fun qrcodeAnalyzerError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * The extra key under which the read value is returned; MainActivity reads the value back
         * with this same key.
         */
        const val QR_CODE_VALUE = "qr_code_value"
    }
}
