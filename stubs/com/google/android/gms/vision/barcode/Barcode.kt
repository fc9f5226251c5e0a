/*
 * Stand-in for Google's Vision Barcode, which no registry serves: one barcode that the stand-in
 * BarcodeDetector found. The format constants keep the values that Google publishes.
 */
package com.google.android.gms.vision.barcode

import android.graphics.Point
import android.graphics.Rect

class Barcode(val rawValue: String, val cornerPoints: Array<Point>, val format: Int, val boundingBox: Rect) {

    companion object {
        const val ALL_FORMATS = 0
        const val CODE_128 = 1
        const val CODE_39 = 2
        const val CODE_93 = 4
        const val CODABAR = 8
        const val DATA_MATRIX = 16
        const val EAN_13 = 32
        const val EAN_8 = 64
        const val ITF = 128
        const val QR_CODE = 256
        const val UPC_A = 512
        const val UPC_E = 1024
        const val PDF417 = 2048
        const val AZTEC = 4096
    }
}
