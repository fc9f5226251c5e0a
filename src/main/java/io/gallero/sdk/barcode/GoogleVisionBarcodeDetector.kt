/*
 * Runs Google Vision barcode detection on NV21 camera frames and turns the first accepted hit into
 * the SDK's BarcodeScanningResult. Each decode checks the enable flag, then the license through
 * SapManager, then whether the detector is operational. Only after those checks does it wrap the
 * bytes in a Frame and call detect. The two format tables translate between Vision's integer
 * constants and BarcodeFormat. setBarcodeFormatsFilter uses those constants to rebuild the
 * detector, so a filter set before decoding limits which formats later decodes can report.
 */
package io.gallero.sdk.barcode

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Point
import android.graphics.Rect

import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

import io.gallero.sap.SapManager
import io.gallero.sdk.barcode.entity.BarcodeFormat
import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import io.gallero.sdk.barcode.entity.ResultPoint

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

import javax.inject.Inject

import net.doo.snap.c.SapSingleton

/**
 * Adapts the Google Vision detector to GalleroBarcodeDetector. Both decode overloads and
 * setBarcodeFormatsFilter take the instance lock, so the detector is never swapped out during a
 * detect.
 */
class GoogleVisionBarcodeDetector @Inject constructor(private val context: Context) :
        GalleroBarcodeDetector {

    /**
     * Built with no filter at construction. setBarcodeFormatsFilter releases it and assigns a new
     * one, and every assignment is non-null even though the type allows null.
     */
    private var detector: BarcodeDetector? = BarcodeDetector.Builder(context).build()
    /**
     * Starts enabled. enableBarcodeScan writes it without the instance lock, so scanning can be
     * switched off while a synchronized decode is running, and the next decode sees the change.
     */
    private val barcodeScanEnabled = AtomicBoolean(true)
    private val sapManager: SapManager = SapSingleton.getInstance()

    /**
     * Codes outside the thirteen listed Vision constants come back as BarcodeFormat.UNKNOWN rather
     * than failing.
     */
    private fun getAppFormat(format: Int): BarcodeFormat {
        return when (format) {
            Barcode.QR_CODE     -> BarcodeFormat.QR_CODE
            Barcode.AZTEC       -> BarcodeFormat.AZTEC
            Barcode.CODE_128    -> BarcodeFormat.CODE_128
            Barcode.CODE_39     -> BarcodeFormat.CODE_39
            Barcode.CODE_93     -> BarcodeFormat.CODE_93
            Barcode.CODABAR     -> BarcodeFormat.CODABAR
            Barcode.DATA_MATRIX -> BarcodeFormat.DATA_MATRIX
            Barcode.EAN_13      -> BarcodeFormat.EAN_13
            Barcode.EAN_8       -> BarcodeFormat.EAN_8
            Barcode.ITF         -> BarcodeFormat.ITF
            Barcode.PDF417      -> BarcodeFormat.PDF_417
            Barcode.UPC_A       -> BarcodeFormat.UPC_A
            Barcode.UPC_E       -> BarcodeFormat.UPC_E

            else                -> BarcodeFormat.UNKNOWN
        }
    }

    /**
     * Reverses getAppFormat. UNKNOWN and any other value not listed map to 0, which adds no bit
     * when OR-ed into the filter mask.
     */
    private fun getGVFormat(format: BarcodeFormat): Int {
        return when (format) {
            BarcodeFormat.QR_CODE     -> Barcode.QR_CODE
            BarcodeFormat.AZTEC       -> Barcode.AZTEC
            BarcodeFormat.CODE_128    -> Barcode.CODE_128
            BarcodeFormat.CODE_39     -> Barcode.CODE_39
            BarcodeFormat.CODE_93     -> Barcode.CODE_93
            BarcodeFormat.CODABAR     -> Barcode.CODABAR
            BarcodeFormat.DATA_MATRIX -> Barcode.DATA_MATRIX
            BarcodeFormat.EAN_13      -> Barcode.EAN_13
            BarcodeFormat.EAN_8       -> Barcode.EAN_8
            BarcodeFormat.ITF         -> Barcode.ITF
            BarcodeFormat.PDF_417     -> Barcode.PDF417
            BarcodeFormat.UPC_A       -> Barcode.UPC_A
            BarcodeFormat.UPC_E       -> Barcode.UPC_E

            else                      -> 0
        }
    }

    /**
     * Copies Vision's integer corner points into float ResultPoints in the order given; an empty
     * array gives an empty result.
     */
    private fun getCornerPoints(points: Array<Point>): Array<ResultPoint> {
        val list = ArrayList<ResultPoint>()
        for (point in points) list.add(ResultPoint(point.x.toFloat(), point.y.toFloat()))
        return list.toTypedArray()
    }

    @Synchronized override fun decodeWithState(data: ByteArray, width: Int, height: Int, cameraOrientation: Int): BarcodeScanningResult? {
        // compareAndSet(false, false) leaves the flag unchanged and is true only when the flag is
        // currently false, so this returns null whenever scanning has been disabled.
        if (barcodeScanEnabled.compareAndSet(false, false)) {
            return null
        }

        // Checked on every call before the detector is touched; for an invalid or expired license,
        // callers get the thrown RuntimeException rather than null.
        if (!sapManager.isLicenseActive()) {
            throw RuntimeException("GalleroSDK: ERROR - GalleroSDK license is not valid or expired.")
        }

        // A detector that is not operational skips detection and falls through to null instead of
        // failing.
        if (detector?.isOperational == true) {
            val byteBuffer = ByteBuffer.wrap(data)
            // The data is read as an NV21 frame of width by height pixels; cameraOrientation is
            // not used on this path.
            val frame = Frame.Builder().setImageData(byteBuffer, width, height, ImageFormat.NV21).build()

            val barcodes = detector!!.detect(frame)

            if (barcodes.size() > 0) {
                // Only the first entry of the result array is reported; any other barcodes in the
                // same frame are dropped.
                val barcode = barcodes.valueAt(0)
                // The raw value is returned both as text and as its UTF-8 bytes, since Kotlin's
                // toByteArray defaults to UTF-8.
                return BarcodeScanningResult(barcode.rawValue, barcode.rawValue.toByteArray(), getCornerPoints(barcode.cornerPoints), getAppFormat(barcode.format))
            }
        }
        return null
    }

    override fun enableBarcodeScan(enabled: Boolean) {
        barcodeScanEnabled.set(enabled)
    }

    /**
     * Holding the instance lock means no decode can use the old detector after it has been
     * released.
     */
    @Synchronized override fun setBarcodeFormatsFilter(barcodeFormats: List<BarcodeFormat>) {
        // An empty list restores an unfiltered detector, built the same way as the initial one.
        if (barcodeFormats.isEmpty()) {
            detector!!.release()

            detector = BarcodeDetector.Builder(context).build()
        } else {
            detector!!.release()

            // Vision format constants are bit flags, so OR-ing them builds one mask. For example,
            // QR_CODE and EAN_13 together set both bits, and a repeated format sets its bit only
            // once.
            var mask = 0
            for (barcodeFormat in barcodeFormats) {
                mask = mask or getGVFormat(barcodeFormat)
            }
            detector = BarcodeDetector.Builder(context).setBarcodeFormats(mask).build()
        }
    }

    /**
     * This overload has the same gates as the other one, but returns the first barcode in result
     * order whose bounding box lies wholly inside the finder rectangle.
     */
    @Synchronized override fun decodeWithState(data: ByteArray, width: Int, height: Int, cameraOrientation: Int, finderRect: Rect): BarcodeScanningResult? {
        if (barcodeScanEnabled.compareAndSet(false, false)) {
            return null
        }
        if (!sapManager.isLicenseActive()) {
            throw RuntimeException("GalleroSDK: ERROR - GalleroSDK license is not valid or expired.")
        }
        if (detector?.isOperational == true) {
            // Map the finder rect into frame coordinates, swapping axes for rotated previews
            val rotatedFrameWidth: Int = if (cameraOrientation == 0 || cameraOrientation == 180) width else height
            val rectWidth: Int = if (cameraOrientation == 0 || cameraOrientation == 180) finderRect.width() else finderRect.height()
            val rectHeight: Int = if (cameraOrientation == 0 || cameraOrientation == 180) finderRect.height() else finderRect.width()
            val finderLeft: Int = if (cameraOrientation == 0 || cameraOrientation == 180) finderRect.left else finderRect.top
            // For example, at 90 degrees with a 1280x720 frame and finderRect (100, 200, 500,
            // 400), rotatedFrameWidth is 720 and the size becomes 200 wide by 400 high. Left is
            // 200 and top is 720 − 500 = 220, giving Rect(200, 220, 400, 620). Every orientation
            // other than 0 and 180 takes this rotated branch.
            val finderTop: Int = if (cameraOrientation == 0 || cameraOrientation == 180) finderRect.top else rotatedFrameWidth - finderRect.right
            val finderPortraitRect = Rect(finderLeft, finderTop, rectWidth + finderLeft, rectHeight + finderTop)

            val byteBuffer = ByteBuffer.wrap(data)
            val frame = Frame.Builder().setImageData(byteBuffer, width, height, ImageFormat.NV21).build()
            val barcodes = detector!!.detect(frame)

            for (index in 0 until barcodes.size()) {
                val barcode = barcodes.valueAt(index)
                // Rect.contains(Rect) requires full containment, so a barcode straddling the
                // finder edge is skipped and later entries are still tried.
                if (finderPortraitRect.contains(barcode.boundingBox)) {
                    return BarcodeScanningResult(barcode.rawValue, barcode.rawValue.toByteArray(), getCornerPoints(barcode.cornerPoints), getAppFormat(barcode.format))
                }
            }
        }
        return null
    }

}
