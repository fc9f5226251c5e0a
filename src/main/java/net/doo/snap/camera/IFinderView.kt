package net.doo.snap.camera

/**
 * A view that sizes its finder to the camera preview.
 */
interface IFinderView {

    fun setCameraParameters(initialPreviewWidth: Int, initialPreviewHeight: Int, cameraPreviewMode: CameraPreviewMode)
}
