package io.gallero.sdk

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import io.gallero.sap.SapManager

const val FRAME_WIDTH = 640
const val FRAME_HEIGHT = 480

/**
 * A white NV21 frame of Robolectric's preview size with the barcode that ZXing draws, size pixels
 * wide, at (left, top).
 */
fun nv21Frame(text: String, format: BarcodeFormat, left: Int = 300, top: Int = 100, size: Int = 200): ByteArray {
    val matrix = MultiFormatWriter().encode(text, format, size, size)
    val frame = ByteArray(FRAME_WIDTH * FRAME_HEIGHT * 3 / 2) { if (it < FRAME_WIDTH * FRAME_HEIGHT) -1 else -128 }
    for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
        if (matrix[x, y]) frame[(top + y) * FRAME_WIDTH + left + x] = 0
    }
    return frame
}

/**
 * Tests begin behind the licence: no code of the SDK activates it.
 */
fun setLicenseActive(sapManager: SapManager, active: Boolean) =
    SapManager::class.java.getDeclaredField("licenseActive").run {
        isAccessible = true
        setBoolean(sapManager, active)
    }

fun privateField(owner: Any, name: String): Any? =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
