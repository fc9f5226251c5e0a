/*
 * Checks FinderOverlayView's attribute defaults and the padding it gives its finder window. That
 * padding comes from the camera size, the required page ratios, a fixed size and detected pages.
 * It also checks where the description is placed, and that restyling drops the cached bitmap. Each
 * test lays out a 1080 x 1920 finder beside a description, changes it, then runs the main looper
 * for a second so posted updates apply before padding is read. A last test pins PolygonHelper's
 * ratio and its inversion at 90 degrees.
 */
package io.gallero.sdk.ui.camera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import io.gallero.sdk.persistence.PolygonHelper
import io.gallero.sdk.privateField
import java.util.concurrent.TimeUnit
import net.doo.snap.R
import net.doo.snap.camera.CameraPreviewMode
import net.doo.snap.camera.ContourDetectorFrameHandler
import net.doo.snap.lib.detector.DetectionResult
import net.doo.snap.lib.detector.PageAspectRatio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FinderOverlayViewTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * readsItsAttributesOrTheDefaults checks these values back field by field.
     */
    private val attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.overlay_color, "#80FF0000")
        .addAttribute(R.attr.overlay_stroke_color, "#FF00FF00")
        .addAttribute(R.attr.stroke_width, "3px")
        .addAttribute(R.attr.corner_radius, "5px")
        .addAttribute(R.attr.min_padding, "40px")
        .build()
    /**
     * This id marks the view that the sizing test expects placed in the band above the window.
     */
    private val description = TextView(activity).apply { id = R.id.finder_description; text = "Hold the page inside" }

    /** A 1080x1920 finder beside its description, as in the view's own examples. */
    private fun finder(): FinderOverlayView {
        val finder = FinderOverlayView(activity, attrs)
        activity.setContentView(FrameLayout(activity).apply {
            addView(finder, FrameLayout.LayoutParams(1080, 1920))
            addView(description, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        })
        return finder
    }

    private fun FinderOverlayView.padding() = listOf(paddingLeft, paddingTop, paddingRight, paddingBottom)

    private fun settle() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

    @Test
    fun readsItsAttributesOrTheDefaults() {
        val fields = listOf("overlayColor", "strokeColor", "strokeWidth", "cornerRadius", "minFinderPadding", "fixedFinderWidth")
        val styled = FinderOverlayView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.fixed_width, "600px").build())
        // fixedFinderWidth reads -1 when fixed_width is unset. The styled view is given only
        // fixed_width, so its other fields should match the resource defaults.
        assertEquals(listOf(0x80FF0000.toInt(), 0xFF00FF00.toInt(), 3f, 5f, 40, -1), fields.map { privateField(FinderOverlayView(activity, attrs), it) })
        assertEquals(
            listOf(
                ContextCompat.getColor(activity, R.color.default_finder_overlay_color),
                ContextCompat.getColor(activity, R.color.default_finder_overlay_stroke_color),
                activity.resources.getDimensionPixelSize(R.dimen.default_finder_stroke_width).toFloat(),
                activity.resources.getDimensionPixelSize(R.dimen.default_finder_corner_radius).toFloat(),
                activity.resources.getDimensionPixelSize(R.dimen.default_min_finder_padding),
                600
            ),
            fields.map { privateField(styled, it) }
        )
    }

    @Test
    fun sizesTheWindowAndPlacesTheDescriptionAboveIt() {
        val finder = finder()
        // A 0.75 camera letterboxed into 1080x1920 leaves 1080x1440; a 0.5 page then pads 200 and 280.
        finder.setCameraParameters(720, 960, CameraPreviewMode.FIT_IN)
        finder.setRequiredAspectRatios(listOf(PageAspectRatio(1.0, 2.0)))
        settle()
        // 1440 less twice the 40 px min_padding leaves 1360 tall, which is 680 wide at ratio 0.5.
        // So (1080 − 680) / 2 = 200 and (1920 − 1360) / 2 = 280.
        assertEquals(listOf(200, 280, 200, 280), finder.padding())
        val margins = description.layoutParams as ViewGroup.MarginLayoutParams
        // The description's margins plus its height fill exactly the top padding.
        assertEquals(finder.paddingTop, margins.topMargin + description.measuredHeight + margins.bottomMargin)

        finder.setFixedFinderWidth(600)
        finder.setFixedFinderHeight(400)
        finder.setCameraParameters(720, 960, CameraPreviewMode.FIT_IN)
        settle()
        // A fixed 600 x 400 window gives (1080 − 600) / 2 = 240 and (1920 − 400) / 2 = 760.
        assertEquals(listOf(240, 760, 240, 760), finder.padding())
    }

    @Test
    fun followsThePageToTheClosestRequiredRatio() {
        val finder = finder()
        val ratios = listOf(PageAspectRatio(1.0, 1.0), PageAspectRatio(1.0, 2.0))
        finder.setRequiredAspectRatios(ratios)
        settle()
        // With no camera size, this matches ratio 1 across 1080 − 80 = 1000 px. That gives a 1000
        // px square, so (1920 − 1000) / 2 = 460.
        assertEquals(listOf(40, 460, 40, 460), finder.padding())
        // 500 x 800 frame pixels: 0.625 is closer to 0.5 than to 1.
        val page = listOf(PointF(0.25f, 0.1f), PointF(0.75f, 0.1f), PointF(0.75f, 0.9f), PointF(0.25f, 0.9f))
        // A frame where nothing was detected leaves the window as it was.
        finder.handleResult(ContourDetectorFrameHandler.DetectedFrame(DetectionResult.ERROR_NOTHING_DETECTED, page, 1000, 1000, 0, ratios))
        settle()
        assertEquals(listOf(40, 460, 40, 460), finder.padding())
        finder.handleResult(ContourDetectorFrameHandler.DetectedFrame(DetectionResult.OK_OFF_CENTER, page, 1000, 1000, 0, ratios))
        settle()
        // The 0.625 page picks ratio 0.5. 1920 − 80 = 1840 tall gives 920 wide, so (1080 − 920) /
        // 2 = 80.
        assertEquals(listOf(80, 40, 80, 40), finder.padding())
    }

    @Test
    fun restylingDropsTheDrawnFrame() {
        val finder = finder()
        settle()
        val canvas = Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888))
        // Each lambda runs with the finder as its receiver. Drawing first lets the view cache a
        // bitmap, which restyling must then drop.
        val restyles = listOf<FinderOverlayView.() -> Unit>({ setOverlayColor(Color.RED) }, { setStrokeColor(Color.GREEN) }, { setStrokeWidth(9) })
        for (restyle in restyles) {
            finder.draw(canvas)
            finder.restyle()
            assertNull(privateField(finder, "bitmap"))
        }
    }

    @Test
    fun polygonRatioFollowsTheFrameOrientation() {
        val page = listOf(PointF(0.25f, 0.1f), PointF(0.75f, 0.1f), PointF(0.75f, 0.9f), PointF(0.25f, 0.9f))
        // The top side is 0.5 × 1000 = 500 and the right side is 0.8 × 1250 = 1000. So (500 + 500)
        // / (1000 + 1000) = 0.5, and at 90 degrees the ratio is inverted to 2.
        assertEquals(0.5, PolygonHelper.approximatePolygonAspectRatio(page, 1000, 1250, 0), 1e-6)
        assertEquals(2.0, PolygonHelper.approximatePolygonAspectRatio(page, 1000, 1250, 90), 1e-6)
    }
}
