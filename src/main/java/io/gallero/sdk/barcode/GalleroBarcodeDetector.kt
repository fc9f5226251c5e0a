/*
 * Defines how barcodes are decoded from NV21 frames. Each decode call returns one result, or null
 * when it finds nothing. The detector test shows that a finder rectangle must contain the whole
 * code.
 */
package io.gallero.sdk.barcode

import android.graphics.Rect

import io.gallero.sdk.barcode.entity.BarcodeFormat
import io.gallero.sdk.barcode.entity.BarcodeScanningResult

/**
 * Finds barcodes in NV21 camera frames.
 */
interface GalleroBarcodeDetector {

    fun decodeWithState(data: ByteArray, width: Int, height: Int, cameraOrientation: Int): BarcodeScanningResult?

    fun decodeWithState(data: ByteArray, width: Int, height: Int, cameraOrientation: Int, finderRect: Rect): BarcodeScanningResult?

    fun enableBarcodeScan(enabled: Boolean)

    /**
     * An empty list lets every format through again.
     */
    fun setBarcodeFormatsFilter(barcodeFormats: List<BarcodeFormat>)
}
