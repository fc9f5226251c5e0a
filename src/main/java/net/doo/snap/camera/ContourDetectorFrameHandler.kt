package net.doo.snap.camera

import android.graphics.PointF

import net.doo.snap.lib.detector.DetectionResult
import net.doo.snap.lib.detector.PageAspectRatio

/**
 * The types through which a contour detector hands on what it found in a frame.
 */
class ContourDetectorFrameHandler {

    interface ResultHandler {
        fun handleResult(frame: DetectedFrame?): Boolean
    }

    /**
     * The polygon's points are relative to the frame (0 to 1). requiredPageAspectRatios are the
     * ratios that the detector was given.
     */
    class DetectedFrame(
        val detectionResult: DetectionResult,
        val polygon: List<PointF>,
        val frameWidth: Int,
        val frameHeight: Int,
        val frameOrientation: Int,
        val requiredPageAspectRatios: List<PageAspectRatio>
    )
}
