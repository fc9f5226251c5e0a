package io.gallero.sdk.barcode

import android.content.Context
import android.os.Handler

import io.gallero.sap.SapManager
import io.gallero.sdk.GalleroSDK
import io.gallero.sdk.barcode.entity.BarcodeScanningResult

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

import net.doo.snap.c.SapSingleton
import net.doo.snap.camera.PreviewBuffer

/**
 * Decodes preview frames with the SDK's barcode detector and hands each barcode found to the
 * result handlers. Once a frame is decoded, intervalEnabled stays cleared until
 * detectionIntervalMs has passed, so one frame an interval is decoded.
 */
open class BarcodeDetectorFrameHandler(context: Context, galleroSDK: GalleroSDK) : PreviewBuffer.FrameHandler() {

    /**
     * Hears the results of the frame handler.
     */
    interface ResultHandler {
        fun handleResult(result: BarcodeScanningResult): Boolean
    }

    private val barcodeDetector = galleroSDK.createBarcodeDetector()
    private val resultHandlers = CopyOnWriteArrayList<ResultHandler>()
    private val mainHandler = Handler(context.mainLooper)

    var isEnabled = true
    protected var detectionIntervalMs = 0L
    protected val intervalEnabled = AtomicBoolean(true)
    protected val sapManager: SapManager = SapSingleton.getInstance()

    fun addResultHandler(handler: ResultHandler) {
        resultHandlers.add(handler)
    }

    /**
     * Returns true when a result handler consumed the result.
     */
    protected fun notifyHandlers(result: BarcodeScanningResult): Boolean {
        var consumed = false
        for (handler in resultHandlers) consumed = handler.handleResult(result) || consumed
        return consumed
    }

    override fun handleFrame(previewFrame: PreviewBuffer.FrameHandler.Frame): Boolean {
        intervalEnabled.set(false)
        mainHandler.postDelayed({ intervalEnabled.set(true) }, detectionIntervalMs)
        val result = barcodeDetector.decodeWithState(previewFrame.frame, previewFrame.width, previewFrame.height, previewFrame.frameOrientation)
        return result != null && notifyHandlers(result)
    }
}
