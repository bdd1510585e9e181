// Stand-in for ML Kit's barcode scanner (ML Kit is native Android code that can't load on a JVM):
// only the members the project calls. It decodes the frame's luminance with zxing and answers
// through the real play-services-tasks Task, as ML Kit does.
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.ResultPoint
import com.google.zxing.common.HybridBinarizer

class BarcodeScannerOptions {
    class Builder {
        fun build() = BarcodeScannerOptions()
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner()
}

class BarcodeScanner internal constructor() {
    /**
     * Gives the code found in the frame, with its box in the upright frame (after
     * rotationDegrees), or an empty list when there is none.
     */
    fun process(image: InputImage): Task<List<Barcode>> {
        val source = PlanarYUVLuminanceSource(
            image.luminance, image.width, image.height, 0, 0, image.width, image.height, false
        )
        val barcodes = try {
            val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)))
            listOf(Barcode(result.text, boundingBox(result.resultPoints, image)))
        } catch (e: ReaderException) {
            emptyList()
        }
        return Tasks.forResult(barcodes)
    }

    private fun boundingBox(points: Array<ResultPoint>, image: InputImage): Rect {
        val upright = points.map { p ->
            when (image.rotationDegrees) {
                90 -> Pair(image.height - p.y, p.x)
                180 -> Pair(image.width - p.x, image.height - p.y)
                270 -> Pair(p.y, image.width - p.x)
                else -> Pair(p.x, p.y)
            }
        }
        return Rect(
            upright.minOf { it.first }.toInt(), upright.minOf { it.second }.toInt(),
            upright.maxOf { it.first }.toInt(), upright.maxOf { it.second }.toInt()
        )
    }
}
