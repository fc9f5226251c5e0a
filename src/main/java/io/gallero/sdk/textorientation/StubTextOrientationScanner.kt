/*
 * Stub scanner that ignores its input and reports TEXT_ORIENTATION_NOTRECOGNIZED for both bitmap
 * and JPEG requests, with no recognizer or blob files involved.
 */
package io.gallero.sdk.textorientation

import android.graphics.Bitmap
import io.gallero.textorientation.model.TextOrientation
import javax.inject.Inject

/**
 * `StubTextOrientationScanner` is stub implementation of `TextOrientationScanner`.
 */
class StubTextOrientationScanner @Inject constructor() : TextOrientationScanner {
    override fun recognizeBitmap(bitmap: Bitmap, requestedConfidence: Float): TextOrientation = TextOrientation.TEXT_ORIENTATION_NOTRECOGNIZED
    override fun recognizeJPEG(jpeg: ByteArray, width: Int, height: Int, requestedConfidence: Float): TextOrientation = TextOrientation.TEXT_ORIENTATION_NOTRECOGNIZED
}
