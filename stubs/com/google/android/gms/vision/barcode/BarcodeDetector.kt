/*
 * Stand-in for Google's Vision BarcodeDetector, which no registry serves: it hands the decoding of
 * a frame's luminance plane on to ZXing.
 */
package com.google.android.gms.vision.barcode

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.SparseArray
import com.google.android.gms.vision.Frame
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import kotlin.math.roundToInt

/**
 * Decodes a frame's luminance plane with ZXing's multi-barcode reader, looking only for the
 * formats chosen on the Builder. Each result becomes a Barcode keyed by the order it was found,
 * with its points rounded to pixels and a box spanning them. A frame with no barcode gives an
 * empty array.
 */
class BarcodeDetector private constructor(formats: Int) {

    private var released = false

    /** ZXing needs no download, so the detector is ready until it is released. */
    val isOperational: Boolean get() = !released

    private val possibleFormats = FORMATS.filterKeys { formats == Barcode.ALL_FORMATS || it and formats != 0 }

    /** Finds every barcode of the detector's formats (all for ALL_FORMATS) in the frame. */
    fun detect(frame: Frame): SparseArray<Barcode> {
        val source = PlanarYUVLuminanceSource(
            frame.imageData.array(), frame.width, frame.height, 0, 0, frame.width, frame.height, false
        )
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(
                BinaryBitmap(HybridBinarizer(source)),
                mapOf(DecodeHintType.POSSIBLE_FORMATS to possibleFormats.values)
            )
        } catch (e: NotFoundException) {
            emptyArray()
        }
        val barcodes = SparseArray<Barcode>()
        results.forEachIndexed { index, result ->
            val points = result.resultPoints.filterNotNull().map { Point(it.x.roundToInt(), it.y.roundToInt()) }
            val boundingBox = Rect(points.minOf { it.x }, points.minOf { it.y }, points.maxOf { it.x }, points.maxOf { it.y })
            val format = possibleFormats.entries.first { it.value == result.barcodeFormat }.key
            barcodes.put(index, Barcode(result.text, points.toTypedArray(), format, boundingBox))
        }
        return barcodes
    }

    /** ZXing holds no native resources; a released detector is no longer operational. */
    fun release() {
        released = true
    }

    class Builder(context: Context) {
        private var formats = Barcode.ALL_FORMATS

        fun setBarcodeFormats(formats: Int): Builder = apply { this.formats = formats }

        fun build(): BarcodeDetector = BarcodeDetector(formats)
    }

    private companion object {
        val FORMATS = mapOf(
            Barcode.CODE_128 to BarcodeFormat.CODE_128,
            Barcode.CODE_39 to BarcodeFormat.CODE_39,
            Barcode.CODE_93 to BarcodeFormat.CODE_93,
            Barcode.CODABAR to BarcodeFormat.CODABAR,
            Barcode.DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
            Barcode.EAN_13 to BarcodeFormat.EAN_13,
            Barcode.EAN_8 to BarcodeFormat.EAN_8,
            Barcode.ITF to BarcodeFormat.ITF,
            Barcode.QR_CODE to BarcodeFormat.QR_CODE,
            Barcode.UPC_A to BarcodeFormat.UPC_A,
            Barcode.UPC_E to BarcodeFormat.UPC_E,
            Barcode.PDF417 to BarcodeFormat.PDF_417,
            Barcode.AZTEC to BarcodeFormat.AZTEC
        )
    }
}
