package net.doo.snap.camera

/**
 * How the camera preview fills its view: FILL_IN crops it to the whole view, FIT_IN letterboxes
 * it inside the view.
 */
enum class CameraPreviewMode {
    FILL_IN,
    FIT_IN
}
