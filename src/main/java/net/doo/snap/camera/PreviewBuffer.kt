package net.doo.snap.camera

import android.hardware.Camera

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Receives the camera's preview frames and hands each to its frame handlers.
 */
class PreviewBuffer : Camera.PreviewCallback {

    private val frameHandlers = CopyOnWriteArrayList<FrameHandler>()

    /**
     * The size of the camera's frames, and the clockwise rotation in degrees that turns them
     * upright.
     */
    var frameWidth = 0
    var frameHeight = 0
    var frameOrientation = 0

    fun addFrameHandler(handler: FrameHandler) {
        frameHandlers.add(handler)
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val frame = FrameHandler.Frame(data, frameWidth, frameHeight, frameOrientation)
        for (handler in frameHandlers) handler.handleFrame(frame)
    }

    abstract class FrameHandler {

        /**
         * Returns true when the frame was consumed.
         */
        abstract fun handleFrame(previewFrame: Frame): Boolean

        /**
         * One NV21 preview frame.
         */
        class Frame(val frame: ByteArray, val width: Int, val height: Int, val frameOrientation: Int)
    }
}
