package io.gallero.textorientation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.FloatByReference
import com.sun.jna.ptr.IntByReference

import io.gallero.textorientation.model.TextOrientation

/**
 * Recognizes text orientation with Tesseract's orientation detection, which reads
 * osd.traineddata from the blobs directory.
 */
class TextOrientationRecognizer(private val blobsPath: String) {

    private interface Tesseract : Library {
        fun TessBaseAPICreate(): Pointer
        fun TessBaseAPIInit3(handle: Pointer, dataPath: String, language: String): Int
        fun TessBaseAPISetImage(handle: Pointer, imageData: ByteArray, width: Int, height: Int, bytesPerPixel: Int, bytesPerLine: Int)
        fun TessBaseAPIDetectOrientationScript(handle: Pointer, orientDeg: IntByReference, orientConf: FloatByReference, scriptName: Pointer?, scriptConf: Pointer?): Int
        fun TessBaseAPIEnd(handle: Pointer)
        fun TessBaseAPIDelete(handle: Pointer)
    }

    fun recognizeBitmap(bitmap: Bitmap, requestedConfidence: Float): TextOrientation {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val grey = ByteArray(pixels.size) {
            ((Color.red(pixels[it]) + Color.green(pixels[it]) + Color.blue(pixels[it])) / 3).toByte()
        }
        return recognize(grey, bitmap.width, bitmap.height, requestedConfidence)
    }

    /**
     * The JPEG's own header gives its size; one that does not decode is not recognized.
     */
    fun recognizeJPEG(jpeg: ByteArray, width: Int, height: Int, requestedConfidence: Float): TextOrientation =
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)?.let { recognizeBitmap(it, requestedConfidence) }
            ?: TextOrientation.TEXT_ORIENTATION_NOTRECOGNIZED

    /**
     * A handle is not thread-safe, so each call has its own. Tesseract crashes when it detects on
     * a handle that failed to load its data, so that throws first.
     */
    private fun recognize(grey: ByteArray, width: Int, height: Int, requestedConfidence: Float): TextOrientation {
        val handle = tesseract.TessBaseAPICreate()
        try {
            if (tesseract.TessBaseAPIInit3(handle, blobsPath, "osd") != 0) {
                throw IllegalStateException("OCR blob is not available.")
            }
            tesseract.TessBaseAPISetImage(handle, grey, width, height, 1, width)
            val degrees = IntByReference()
            val confidence = FloatByReference()
            // Too little text is not found at all, and the out values are then left untouched.
            if (tesseract.TessBaseAPIDetectOrientationScript(handle, degrees, confidence, null, null) == 0 ||
                confidence.value < requestedConfidence
            ) {
                return TextOrientation.TEXT_ORIENTATION_NOTRECOGNIZED
            }
            return when (degrees.value) {
                90 -> TextOrientation.TEXT_ORIENTATION_90
                180 -> TextOrientation.TEXT_ORIENTATION_180
                270 -> TextOrientation.TEXT_ORIENTATION_270
                else -> TextOrientation.TEXT_ORIENTATION_0
            }
        } finally {
            tesseract.TessBaseAPIEnd(handle)
            tesseract.TessBaseAPIDelete(handle)
        }
    }

    private companion object {
        val tesseract: Tesseract by lazy { Native.load("libtesseract.so.5", Tesseract::class.java) }
    }
}
