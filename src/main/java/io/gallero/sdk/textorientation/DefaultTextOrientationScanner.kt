/*
 * Detects whether and how text is rotated in an image by passing a bitmap or JPEG, with a
 * confidence threshold, to a TextOrientationRecognizer. The recognizer is built once per instance
 * from the path of the OCR blob directory that the BlobManager supplies.
 */
package io.gallero.sdk.textorientation

import android.graphics.Bitmap
import io.gallero.textorientation.TextOrientationRecognizer
import io.gallero.textorientation.model.TextOrientation
import java.io.IOException
import javax.inject.Inject
import net.doo.snap.blob.BlobManager

/**
 * `TextOrientationScanner` offers methods to detect presence and orientation of text in an image.
 */
class DefaultTextOrientationScanner @Inject constructor(blobManager: BlobManager) : TextOrientationScanner {

    /**
     * Built during construction: an IOException while resolving the blob directory is rethrown as
     * an unchecked RuntimeException, so no scanner exists without that directory.
     */
    private val textOrientationRecognizer: TextOrientationRecognizer = TextOrientationRecognizer(
        try {
            blobManager.ocrBlobsDirectory.path
        } catch (e: IOException) {
            throw RuntimeException("OCR blob is not available.")
        }
    )

    override fun recognizeBitmap(bitmap: Bitmap, requestedConfidence: Float): TextOrientation =
        textOrientationRecognizer.recognizeBitmap(bitmap, requestedConfidence)

    override fun recognizeJPEG(
        jpeg: ByteArray,
        width: Int,
        height: Int,
        requestedConfidence: Float
    ): TextOrientation =
        textOrientationRecognizer.recognizeJPEG(jpeg, width, height, requestedConfidence)

}
