/*
 * Runs the inherited barcode frame handling on camera preview frames with a 10-second default
 * detection interval. License failures become an error result sent to listeners instead of
 * propagating. attach builds the handler and registers it on the camera view's preview buffer.
 * Each frame passes the base class's enable and interval checks, then the license check, and only
 * then the inherited detection.
 */
package io.gallero.sdk.barcode

import android.content.Context

import io.gallero.sdk.GalleroSDK
import io.gallero.sdk.barcode.entity.BarcodeScanningResult

import kotlin.jvm.JvmStatic

import net.doo.snap.camera.PreviewBuffer
import net.doo.snap.camera.GalleroCameraView

class SilentBarcodeDetectorFrameHandler(context: Context, galleroSDK: GalleroSDK) :
    BarcodeDetectorFrameHandler(context, galleroSDK) {

    companion object {

        /**
         * Applied in init, overriding the base class's detectionIntervalMs for every instance.
         */
        private const val DEFAULT_BARCODE_DETECTION_INTERVAL_IN_MS = 10000

        @JvmStatic
        fun attach(cameraView: GalleroCameraView, galleroSDK: GalleroSDK)
                : BarcodeDetectorFrameHandler {
            val handler = SilentBarcodeDetectorFrameHandler(cameraView.context, galleroSDK)
            cameraView.previewBuffer.addFrameHandler(handler)
            return handler
        }
    }

    init {
        detectionIntervalMs = DEFAULT_BARCODE_DETECTION_INTERVAL_IN_MS.toLong()
    }

    @Synchronized
    override fun handleFrame(previewFrame: PreviewBuffer.FrameHandler.Frame): Boolean {
        // Frames are dropped with false while the handler is disabled or the inherited interval
        // flag is cleared.
        if (!isEnabled || !intervalEnabled.get()) return false


        if (!sapManager.isLicenseActive()) {

            // A lapsed license is reported through notifyHandlers instead of running detection.
            return notifyHandlers(BarcodeScanningResult(BarcodeScanningResult.ERROR_LICENSE_INVALID))

        } else {

            var result = false

            try {

                // Any RuntimeException from the inherited handling, not only a license error, is
                // reported to handlers as ERROR_LICENSE_INVALID, and the frame's result is
                // whatever that notification returns.
                result = super.handleFrame(previewFrame)

            } catch (e: RuntimeException) {

                result = notifyHandlers(BarcodeScanningResult(BarcodeScanningResult.ERROR_LICENSE_INVALID))

            }

            return result
        }
    }
}
