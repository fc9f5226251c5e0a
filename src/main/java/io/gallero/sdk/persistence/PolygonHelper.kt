package io.gallero.sdk.persistence

import android.graphics.PointF

import kotlin.math.hypot

object PolygonHelper {

    /**
     * The width to height ratio of the page that the four points outline, clockwise from its top
     * left and relative to the frame: the mean of opposite sides in frame pixels, turned for
     * frame orientations 90 and 270.
     */
    fun approximatePolygonAspectRatio(polygon: List<PointF>, frameWidth: Int, frameHeight: Int, frameOrientation: Int): Double {
        fun side(index: Int): Double {
            val from = polygon[index]
            val to = polygon[(index + 1) % 4]
            return hypot((to.x - from.x).toDouble() * frameWidth, (to.y - from.y).toDouble() * frameHeight)
        }
        val aspectRatio = (side(0) + side(2)) / (side(1) + side(3))
        return if (frameOrientation % 180 == 0) aspectRatio else 1 / aspectRatio
    }
}
