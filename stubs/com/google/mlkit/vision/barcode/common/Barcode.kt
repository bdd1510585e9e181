// Stand-in for ML Kit's Barcode (ML Kit is native Android code that can't load on a JVM):
// only the members the project reads.
package com.google.mlkit.vision.barcode.common

import android.graphics.Rect

class Barcode(val rawValue: String?, val boundingBox: Rect?)
