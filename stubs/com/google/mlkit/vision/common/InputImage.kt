// Stand-in for ML Kit's InputImage (ML Kit is native Android code that can't load on a JVM):
// only the member the project calls. It keeps a copy of the frame's luminance (Y) plane.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(
    internal val luminance: ByteArray,
    val width: Int,
    val height: Int,
    val rotationDegrees: Int
) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            val luminance = ByteArray(image.width * image.height)
            for (row in 0 until image.height) {
                buffer.position(row * plane.rowStride)
                buffer.get(luminance, row * image.width, image.width)
            }
            return InputImage(luminance, image.width, image.height, rotationDegrees)
        }
    }
}
