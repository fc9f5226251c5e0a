/*
 * Drives SilentBarcodeDetectorFrameHandler through a real GalleroCameraView. Each frame goes from
 * Robolectric's camera shadow into PreviewBuffer, then the handler, then a collecting result
 * handler. The tests check the decode interval, and that a missing licence and a failing decode
 * both reach the listeners as ERROR_LICENSE_INVALID. They also check that a disabled handler
 * ignores frames. Tests that turn the shared licence on rely on the @After reset.
 */
package io.gallero.sdk.barcode

import android.app.Activity
import android.hardware.Camera
import com.google.zxing.BarcodeFormat as ZXingFormat
import io.gallero.sap.SapManager
import io.gallero.sdk.FRAME_HEIGHT
import io.gallero.sdk.FRAME_WIDTH
import io.gallero.sdk.GalleroSDK
import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import io.gallero.sdk.nv21Frame
import io.gallero.sdk.privateField
import io.gallero.sdk.setLicenseActive
import java.util.concurrent.TimeUnit
import net.doo.snap.c.SapSingleton
import net.doo.snap.camera.GalleroCameraView
import net.doo.snap.camera.PreviewBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SilentBarcodeDetectorFrameHandlerTest {

    private val frame = nv21Frame("GALLERO-128", ZXingFormat.CODE_128)
    private val results = mutableListOf<BarcodeScanningResult>()
    private lateinit var cameraView: GalleroCameraView

    private fun attach(): BarcodeDetectorFrameHandler {
        // On attach, the camera view copies this 90-degree orientation into every frame.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { orientation = 90 })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        cameraView = GalleroCameraView(activity, null)
        // Setting the content view attaches the camera view, which opens the camera that
        // deliverFrame reads.
        activity.setContentView(cameraView)
        return SilentBarcodeDetectorFrameHandler.attach(cameraView, GalleroSDK(activity)).apply {
            addResultHandler(object : BarcodeDetectorFrameHandler.ResultHandler {
                // MutableList.add returns true, so every result counts as consumed.
                override fun handleResult(result: BarcodeScanningResult) = results.add(result)
            })
        }
    }

    /**
     * The camera field is private to GalleroCameraView. invokePreviewCallback calls
     * PreviewBuffer.onPreviewFrame on this thread.
     */
    private fun deliverFrame() = shadowOf(privateField(cameraView, "camera") as Camera).invokePreviewCallback(frame)

    @After
    fun unlicense() = setLicenseActive(SapSingleton.getInstance(), false)

    @Test
    fun decodesOneCameraFrameAnInterval() {
        attach()
        // The handler's sapManager is this same singleton object, so turning the licence on after
        // attach still counts.
        setLicenseActive(SapSingleton.getInstance(), true)
        deliverFrame()
        assertEquals(listOf("GALLERO-128"), results.map { it.text })

        // 9 s after a decode, the handler still skips frames. By 10 s in all it decodes again, so
        // the expected interval lies between the two.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
        deliverFrame()
        assertEquals(1, results.size)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        deliverFrame()
        assertEquals(2, results.size)
    }

    @Test
    fun aMissingLicenceReachesTheListeners() {
        attach()
        deliverFrame()
        assertEquals(listOf(BarcodeScanningResult.ERROR_LICENSE_INVALID), results.map { it.errorCode })
    }

    @Test
    fun aFailingDecodeReachesTheListenersAsAnInvalidLicence() {
        val handler = attach()
        val activeSapManager = SapManager().also { setLicenseActive(it, true) }
        // getDeclaredField sees only the fields a class declares itself, so the field is looked up
        // on BarcodeDetectorFrameHandler. The handler now sees an active licence while the
        // singleton stays off. With the singleton off, GoogleVisionBarcodeDetectorTest expects
        // decoding to throw.
        BarcodeDetectorFrameHandler::class.java.getDeclaredField("sapManager").apply { isAccessible = true }.set(handler, activeSapManager)
        deliverFrame()
        assertEquals(listOf(BarcodeScanningResult.ERROR_LICENSE_INVALID), results.map { it.errorCode })
    }

    @Test
    fun aDisabledHandlerLeavesFramesAlone() {
        val handler = attach()
        handler.isEnabled = false
        // This calls handleFrame directly, skipping the camera. A disabled handler is expected to
        // return false and notify no one.
        assertFalse(handler.handleFrame(PreviewBuffer.FrameHandler.Frame(frame, FRAME_WIDTH, FRAME_HEIGHT, 90)))
        assertEquals(emptyList<BarcodeScanningResult>(), results)
    }
}
