/*
 * Runs the SDK under Robolectric the way an app would. It builds a camera view holding a finder
 * and a description, feeds one QR frame to a silent barcode handler, and then scans a JPEG for
 * text orientation. A frame travels from the camera shadow into PreviewBuffer, then to the frame
 * handler, then to the result handler. The finder must receive its camera size and ratios before
 * the main looper settles. The OCR blob must be copied in before the scanner is made. Results are
 * only printed, never asserted.
 */
package io.gallero.sdk

import android.app.Activity
import android.hardware.Camera
import android.widget.FrameLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import io.gallero.sdk.barcode.BarcodeDetectorFrameHandler
import io.gallero.sdk.barcode.SilentBarcodeDetectorFrameHandler
import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import io.gallero.sdk.textorientation.DEBIAN_OSD_DATA
import io.gallero.sdk.textorientation.DefaultTextOrientationScanner
import io.gallero.sdk.textorientation.textImage
import io.gallero.sdk.ui.camera.FinderOverlayView
import java.io.File
import net.doo.snap.R
import net.doo.snap.blob.BlobManager
import net.doo.snap.camera.CameraPreviewMode
import net.doo.snap.camera.GalleroCameraView
import net.doo.snap.lib.detector.PageAspectRatio
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper

/**
 * The SDK as an app uses it, under Robolectric: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun runsAsAnAppDoes() {
        // The device: Robolectric's back camera, its sensor turned 90 degrees.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { orientation = 90 })
        // setup() takes the activity all the way to visible. That way the content view set below
        // is attached to a window.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val cameraView = GalleroCameraView(activity, null)
        val finder = FinderOverlayView(activity, null)
        // The finder tests lay a view with this id out in the finder's top padding.
        val description = TextView(activity).apply { id = R.id.finder_description; text = "Hold the code inside" }
        cameraView.addView(finder)
        cameraView.addView(description, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        // Attaching opens camera 0. It copies the 90-degree orientation and the preview size into
        // the preview buffer, then starts the preview.
        activity.setContentView(cameraView)
        // 480 x 640 is Robolectric's 640 x 480 preview turned upright by the 90-degree sensor.
        finder.setCameraParameters(480, 640, CameraPreviewMode.FIT_IN)
        finder.setRequiredAspectRatios(listOf(PageAspectRatio(210.0, 297.0)))

        val handler = SilentBarcodeDetectorFrameHandler.attach(cameraView, GalleroSDK(activity))
        handler.addResultHandler(object : BarcodeDetectorFrameHandler.ResultHandler {
            override fun handleResult(result: BarcodeScanningResult): Boolean {
                // No licence is activated here. So, as SilentBarcodeDetectorFrameHandlerTest
                // expects, the printed line should carry ERROR_LICENSE_INVALID, along with the
                // error constructor's empty text and UNKNOWN format.
                val error = if (result.errorCode == BarcodeScanningResult.ERROR_LICENSE_INVALID) "ERROR_LICENSE_INVALID" else "none"
                println("Barcode: '${result.text}' ${result.barcodeFormat}, error $error")
                // Returning true marks the result as consumed. notifyHandlers ORs this with the
                // answers of all the other handlers.
                return true
            }
        })
        // The camera delivers one frame with a QR code.
        shadowOf(privateField(cameraView, "camera") as Camera).invokePreviewCallback(nv21Frame("https://gallero.io", BarcodeFormat.QR_CODE))
        // Runs the main-thread work that is due now, so the finder's padding is settled before it
        // is printed.
        ShadowLooper.idleMainLooper()
        // Assumes the padding is equal on both sides, as the finder tests find it.
        println("Finder window: ${finder.width - finder.paddingLeft * 2} x ${finder.height - finder.paddingTop * 2} px in ${finder.width} x ${finder.height}")

        // The app puts osd.traineddata into the OCR blobs folder.
        val blobManager = BlobManager(activity)
        // copyTo does not overwrite, so this throws if the blob is already there.
        File(DEBIAN_OSD_DATA).copyTo(File(blobManager.ocrBlobsDirectory, "osd.traineddata"))
        val orientation = DefaultTextOrientationScanner(blobManager).recognizeJPEG(textImage("text-90.jpg"), 191, 671, 2f)
        println("Text orientation: $orientation")
    }
}
