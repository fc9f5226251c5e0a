package net.doo.snap.blob

import android.content.Context
import java.io.File
import java.io.IOException
import javax.inject.Inject

/**
 * Finds the data files (blobs) that the SDK reads, in the app's files folder.
 */
class BlobManager @Inject constructor(private val context: Context) {

    /**
     * The folder of the OCR blobs, where an app puts osd.traineddata; made when missing.
     */
    val ocrBlobsDirectory: File
        @Throws(IOException::class)
        get() = File(context.filesDir, "ocr_blobs").apply {
            if (!isDirectory && !mkdirs()) throw IOException("Can't make $path")
        }
}
