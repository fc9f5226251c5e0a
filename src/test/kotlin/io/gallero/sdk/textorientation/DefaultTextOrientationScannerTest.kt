/*
 * Checks DefaultTextOrientationScanner with the Tesseract osd data that Debian installs, first
 * copying it into the app's OCR blobs folder. It covers each right-angle rotation of the text test
 * images. It also expects not-recognized for a blank image, for an unreachable confidence and from
 * the stub scanner. Finally, it expects construction to fail when the blobs folder can't be made.
 */
package io.gallero.sdk.textorientation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.gallero.textorientation.model.TextOrientation
import java.io.File
import net.doo.snap.blob.BlobManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Where Debian's tesseract-ocr-osd puts the data that an app ships in its OCR blobs folder. */
const val DEBIAN_OSD_DATA = "/usr/share/tesseract-ocr/5/tessdata/osd.traineddata"

/**
 * Reads from the test resources under /text. The !! fails the test at once if an image is missing.
 */
fun textImage(name: String): ByteArray = DefaultTextOrientationScannerTest::class.java.getResource("/text/$name")!!.readBytes()

@RunWith(RobolectricTestRunner::class)
class DefaultTextOrientationScannerTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun scanner(): DefaultTextOrientationScanner {
        val blobManager = BlobManager(context)
        // The blob is copied before the scanner is built, because construction already reaches the
        // blobs folder, as the last test shows. copyTo throws if the file is already there.
        File(DEBIAN_OSD_DATA).copyTo(File(blobManager.ocrBlobsDirectory, "osd.traineddata"))
        return DefaultTextOrientationScanner(blobManager)
    }

    @Test
    fun recognizesEachRotationOfText() {
        val scanner = scanner()
        fun bitmap(name: String) = textImage(name).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(TextOrientation.TEXT_ORIENTATION_0, scanner.recognizeBitmap(bitmap("text-0.png"), 2f))
        // The PNGs go through recognizeBitmap and the JPEGs through recognizeJPEG, so both paths
        // are checked.
        assertEquals(TextOrientation.TEXT_ORIENTATION_90, scanner.recognizeJPEG(textImage("text-90.jpg"), 191, 671, 2f))
        assertEquals(TextOrientation.TEXT_ORIENTATION_180, scanner.recognizeBitmap(bitmap("text-180.png"), 2f))
        assertEquals(TextOrientation.TEXT_ORIENTATION_270, scanner.recognizeJPEG(textImage("text-270.jpg"), 191, 671, 2f))
    }

    @Test
    fun blankImagesAndLowConfidenceAreNotRecognized() {
        val scanner = scanner()
        val blank = Bitmap.createBitmap(671, 191, Bitmap.Config.ARGB_8888)
        // Even at zero confidence, a blank image is expected to yield no orientation.
        assertEquals(TextOrientation.TEXT_ORIENTATION_NOTRECOGNIZED, scanner.recognizeBitmap(blank, 0f))
        // Only the confidence bar changes from the passing call above.
        assertEquals(TextOrientation.TEXT_ORIENTATION_NOTRECOGNIZED, scanner.recognizeJPEG(textImage("text-90.jpg"), 191, 671, 1000f))
        assertEquals(TextOrientation.TEXT_ORIENTATION_NOTRECOGNIZED, StubTextOrientationScanner().recognizeBitmap(blank, 0f))
        assertEquals(TextOrientation.TEXT_ORIENTATION_NOTRECOGNIZED, StubTextOrientationScanner().recognizeJPEG(ByteArray(0), 0, 0, 0f))
    }

    @Test
    fun aMissingBlobsDirectoryFailsTheScanner() {
        // A plain file named ocr_blobs stops BlobManager from making the folder.
        // parentFile.mkdirs() makes sure the files folder exists to hold it.
        File(context.filesDir, "ocr_blobs").apply { parentFile!!.mkdirs() }.writeText("not a directory")
        val error = assertThrows(RuntimeException::class.java) { DefaultTextOrientationScanner(BlobManager(context)) }
        // This is the same message TextOrientationRecognizer throws when Tesseract can't load its
        // data.
        assertEquals("OCR blob is not available.", error.message)
    }
}
