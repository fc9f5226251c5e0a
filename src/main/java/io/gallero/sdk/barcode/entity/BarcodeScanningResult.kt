package io.gallero.sdk.barcode.entity

/**
 * A barcode found in a frame, or an error: errorCode is 0 for a barcode.
 */
class BarcodeScanningResult(
    val text: String,
    val rawBytes: ByteArray,
    val resultPoints: Array<ResultPoint>,
    val barcodeFormat: BarcodeFormat,
    val errorCode: Int = 0
) {

    constructor(errorCode: Int) : this("", ByteArray(0), emptyArray(), BarcodeFormat.UNKNOWN, errorCode)

    companion object {
        const val ERROR_LICENSE_INVALID = 1
    }
}
