package net.doo.snap.camera

import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The camera view that an app puts in its layout. While it is attached to a window, the device
 * camera runs its preview and hands the frames to previewBuffer.
 */
open class GalleroCameraView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    val previewBuffer = PreviewBuffer()
    private var camera: Camera? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val cameraInfo = Camera.CameraInfo()
        Camera.getCameraInfo(CAMERA_ID, cameraInfo)
        previewBuffer.frameOrientation = cameraInfo.orientation
        camera = Camera.open(CAMERA_ID).apply {
            // Read once here: the preview size holds while the camera is open.
            val previewSize = parameters.previewSize
            previewBuffer.frameWidth = previewSize.width
            previewBuffer.frameHeight = previewSize.height
            setPreviewCallback(previewBuffer)
            startPreview()
        }
    }

    override fun onDetachedFromWindow() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        super.onDetachedFromWindow()
    }

    private companion object {
        const val CAMERA_ID = 0
    }
}
