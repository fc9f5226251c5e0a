/*
 * Draws a camera finder: a full-size overlay bitmap in overlayColor with a stroked
 * rounded-rectangle window cut out, whose bounds are the view's padding. setInitialFinderViewSize
 * computes that padding and is posted whenever the fixed size, camera parameters or required
 * ratios change. With a fixed size it centers that rectangle; otherwise it fits the first required
 * page ratio, or the free area's own ratio, into the preview area less minFinderPadding. Detection
 * frames arriving through handleResult animate the padding toward the required ratio nearest the
 * detected polygon. Setters that change the look clear the cached bitmap so that dispatchDraw
 * rebuilds it.
 */
package io.gallero.sdk.ui.camera

import android.animation.AnimatorSet
import android.animation.LayoutTransition
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import io.gallero.sdk.persistence.PolygonHelper
import kotlin.math.abs
import net.doo.snap.R
import net.doo.snap.camera.CameraPreviewMode
import net.doo.snap.camera.ContourDetectorFrameHandler
import net.doo.snap.camera.IFinderView
import net.doo.snap.lib.detector.DetectionResult
import net.doo.snap.lib.detector.PageAspectRatio

open class FinderOverlayView(context: Context?, attrs: AttributeSet?) :
    FrameLayout(context, attrs),
    ContourDetectorFrameHandler.ResultHandler, IFinderView {

    /**
     * Page ratios the finder should match. When this is null or empty, the finder follows the
     * shape of the free preview area. It is set by setRequiredAspectRatios or by non-empty lists
     * arriving with detection frames.
     */
    private var requiredPageAspectRatios: List<PageAspectRatio>? = null

    /**
     * -1 means unset; init replaces it with the attribute or the default color.
     */
    private var overlayColor: Int = -1

    /**
     * Sets the background overlay color (all space around the finder).
     * @param overlayColor the overlay background color.
     */
    fun setOverlayColor(overlayColor: Int) {
        this.overlayColor = overlayColor
        // Clearing the cached bitmap makes the next dispatchDraw repaint the overlay in the new
        // color.
        bitmap = null
        invalidate()
    }

    private var strokeColor: Int = -1

    /**
     * Sets the finder stroke color
     * @param strokeColor the stroke color
     */
    fun setStrokeColor(strokeColor: Int) {
        this.strokeColor = strokeColor
        bitmap = null
        invalidate()
    }

    /**
     * Stroke width in px, -1 until init reads the attribute or the default dimension.
     */
    private var strokeWidth = -1f
    private var cornerRadius = 0f
    private var minFinderPadding = 0
    /**
     * Cached overlay with the window already cut out. Null means stale, and dispatchDraw then
     * recreates it at the current size.
     */
    private var bitmap: Bitmap? = null

    /**
     * -1 means no fixed width. Fixed sizing applies only when both this and fixedFinderHeight are
     * positive.
     */
    private var fixedFinderWidth: Int = -1

    /**
     * Sets the fixed width of the finder. Works only if the fixed finder height is explicitly set.
     * @param fixedFinderWidth the width of the finder in px.
     */
    fun setFixedFinderWidth(fixedFinderWidth: Int) {
        this.fixedFinderWidth = fixedFinderWidth
        // Posted so the padding is recomputed from measuredWidth and measuredHeight later on the
        // view's queue, not inside this call.
        post { setInitialFinderViewSize() }
        invalidate()
    }

    private var fixedFinderHeight: Int = -1

    /**
     * Sets the fixed height of the finder. Works only if the fixed finder width is explicitly set.
     * @param fixedFinderHeight the height of the finder in px.
     */
    fun setFixedFinderHeight(fixedFinderHeight: Int) {
        this.fixedFinderHeight = fixedFinderHeight
        post { setInitialFinderViewSize() }
        invalidate()
    }

    private fun createWindowFrame() {
        // The window edges are inset by half the stroke so the stroke drawn on them ends at the
        // padding edge. For example, padding 40 with stroke 4 gives an edge at 42, and the stroke
        // spans 40 to 44.
        val left = paddingLeft + strokeWidth / 2
        val right = paddingRight + strokeWidth / 2
        val top = paddingTop + strokeWidth / 2
        val bottom = paddingBottom + strokeWidth / 2

        // The bitmap matches the view's size at draw time; onLayout clears it, so a size change
        // leads to a new one.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val osb = Canvas(bitmap!!)

        val outerRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = overlayColor
        osb.drawRect(outerRect, paint)

        paint.color = Color.TRANSPARENT
        // With SRC_OUT, a transparent source leaves zero alpha wherever it is drawn, so the
        // rounded rectangle clears a see-through window in the overlay instead of painting over
        // it.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)

        //Calculate position and dimensions of the writing space within the camera view
        val windowRect = RectF(
            left,
            top,
            width - right,
            height - bottom
        )

        osb.drawRoundRect(
            windowRect,
            cornerRadius,
            cornerRadius,
            paint
        )

        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        borderPaint.color = strokeColor
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeJoin = Paint.Join.ROUND
        borderPaint.strokeCap = Paint.Cap.ROUND
        borderPaint.strokeWidth = strokeWidth

        val borderRect = RectF(
            left,
            top,
            width - right,
            height - bottom
        )

        osb.drawRoundRect(
            borderRect,
            cornerRadius,
            cornerRadius,
            borderPaint
        )
    }

    /**
     * Camera preview size and mode from setCameraParameters. A size of 0 makes FIT_IN fall back to
     * the view's own aspect ratio.
     */
    private var initialPreviewWidth: Int = 0
    private var initialPreviewHeight: Int = 0
    private var initialPreviewMode: CameraPreviewMode = CameraPreviewMode.FILL_IN

    internal fun setInitialFinderViewSize() {

        val finderHeight: Int
        val finderWidth: Int

        // explicit height and width
        if (fixedFinderWidth > 0 && fixedFinderHeight > 0) {
            finderHeight = fixedFinderHeight
            finderWidth = fixedFinderWidth
            // Equal padding on opposite sides centers the finder. A 1080x1920 view with a fixed
            // 800x500 finder gets 140 px left and right and 710 px top and bottom.
            setPadding(
                (measuredWidth - finderWidth) / 2,
                (measuredHeight - finderHeight) / 2,
                (measuredWidth - finderWidth) / 2,
                (measuredHeight - finderHeight) / 2
            )

        } else {
            var previewWidth = measuredWidth
            var previewHeight = measuredHeight
            // In FIT_IN the preview is letterboxed, so the finder must fit the shrunken preview
            // rectangle rather than the whole view. For example, a 1080x1920 view (0.5625) with a
            // 3:4 preview (0.75) gives previewHeight 1080 / 0.75 = 1440.
            if (initialPreviewMode == CameraPreviewMode.FIT_IN) {
                val cameraAspectRatio =
                    if (initialPreviewWidth == 0 || initialPreviewHeight == 0)
                        measuredWidth.toDouble() / measuredHeight.toDouble()
                    else
                        initialPreviewWidth.toDouble() / initialPreviewHeight.toDouble()
                val viewAspectRatio = measuredWidth.toDouble() / measuredHeight.toDouble()

                if (viewAspectRatio < cameraAspectRatio) {
                    previewHeight = (measuredWidth.toDouble() / cameraAspectRatio).toInt()
                } else {
                    previewWidth = (measuredHeight.toDouble() * cameraAspectRatio).toInt()
                }
            }
            val availableWidth = previewWidth - minFinderPadding * 2
            val availableHeight = previewHeight - minFinderPadding * 2
            var desiredAspectRatio = availableWidth.toDouble() / (availableHeight.toDouble())
            // Only the first required ratio is used here; later detection results choose the one
            // nearest the detected page.
            if (requiredPageAspectRatios?.isNotEmpty() == true) {
                desiredAspectRatio =
                    requiredPageAspectRatios?.first()?.let { it.width / it.height }!!
            }
            val extraHeight: Int
            val extraWidth: Int
            // A target narrower than the free area fills its height and narrows the width; any
            // other target fills the width. Continuing the example with minFinderPadding 48, the
            // available area is 984x1344 (0.732). A target of 0.707 then gives extraHeight 48 and
            // extraWidth (1080 - 1344 * 0.707) / 2, about 64.
            if (desiredAspectRatio < (availableWidth.toDouble() / availableHeight)) {
                extraHeight =
                    (previewHeight - availableHeight) / 2
                extraWidth =
                    ((previewWidth - (availableHeight.toDouble() * desiredAspectRatio)) / 2).toInt()
            } else {
                extraHeight =
                    (previewHeight - (availableWidth.toDouble() / desiredAspectRatio)).toInt() / 2
                extraWidth = (previewWidth - availableWidth) / 2
            }
            // Adds half the letterbox margin so the finder is centered in the view. In the
            // example, top padding is 48 + (1920 - 1440) / 2 = 288.
            val leftPadding = extraWidth + (measuredWidth - previewWidth)/2
            val topPadding =  extraHeight + (measuredHeight - previewHeight) / 2
            setPadding(leftPadding, topPadding, leftPadding, topPadding)
        }
        // The top padding is the band above the window, and the description view is fitted into
        // it.
        adjustDescriptionPosition(paddingTop)
        invalidate()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // A new layout may change the size, so the overlay is rebuilt at the next draw.
        bitmap = null
    }

    override fun isInEditMode(): Boolean {
        return true
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The bitmap is drawn after the children, so the overlay covers them; it is rebuilt here
        // on demand after a setter or onLayout cleared it.
        super.dispatchDraw(canvas)
        if (bitmap == null) {
            createWindowFrame()
        }
        canvas.drawBitmap(bitmap!!, 0.0f, 0.0f, null)
    }

    /**
     * The current padding animation. Detection-driven changes are skipped while it runs.
     */
    private var finderAnimation = AnimatorSet()

    /**
     * Computes the padding for the required ratio nearest the detected page and animates to it. A
     * non-empty list replaces the stored ratios, while an empty one keeps them. Nothing happens in
     * fixed-size mode, while an animation runs, for an empty polygon, or for results other than
     * the five OK variants.
     */
    protected fun handleDetectionResult(
        requiredAspectRatios: List<PageAspectRatio>,
        detectionResult: DetectionResult,
        frameWidth: Int,
        frameHeight: Int,
        frameOrientation: Int,
        polygon: List<PointF>
    ) {

        //return if finder height and width are set explicitly
        if (fixedFinderWidth > 0 && fixedFinderHeight > 0) return

        if (requiredAspectRatios.isNotEmpty()) {
            requiredPageAspectRatios = requiredAspectRatios
        }
        if (requiredPageAspectRatios?.isNotEmpty() == true) {
            if (!finderAnimation.isRunning && polygon.isNotEmpty() && (detectionResult == DetectionResult.OK || detectionResult == DetectionResult.OK_BUT_BAD_ANGLES || detectionResult == DetectionResult.OK_BUT_TOO_SMALL || detectionResult == DetectionResult.OK_BUT_BAD_ASPECT_RATIO || detectionResult == DetectionResult.OK_OFF_CENTER)) {

                var width = measuredWidth
                var height = measuredHeight
                if (initialPreviewMode == CameraPreviewMode.FIT_IN) {
                    // Orientation 0 or 180 keeps frameWidth and frameHeight; 90 or 270 swaps them.
                    // A 1280x720 frame at 90 therefore gives 720 / 1280 = 0.5625, which is then
                    // compared with the view ratio as in setInitialFinderViewSize.
                    val isPortrait = frameOrientation % 180 == 0
                    val cameraParametersWidth: Int =
                        if (isPortrait) frameWidth else frameHeight
                    val cameraParametersHeight: Int =
                        if (isPortrait) frameHeight else frameWidth
                    val cameraAspectRatio =
                        cameraParametersWidth.toDouble() / cameraParametersHeight.toDouble()
                    val viewAspectRatio = width.toDouble() / height.toDouble()
                    if (viewAspectRatio < cameraAspectRatio) {
                        height = (width.toDouble() / cameraAspectRatio).toInt()
                    } else {
                        width = (height.toDouble() * cameraAspectRatio).toInt()
                    }
                }
                val availableWidth = width - minFinderPadding * 2
                val availableHeight = height - minFinderPadding * 2
                val desiredAspectRatio =
                    availableWidth.toDouble() / (availableHeight.toDouble())

                val polygonAspectRatio = PolygonHelper.approximatePolygonAspectRatio(polygon, frameWidth, frameHeight, frameOrientation)

                // pick the required aspect ratio closest to the detected polygon
                val closestAspectRatio: PageAspectRatio? = requiredPageAspectRatios?.minByOrNull {
                    // Distance is the absolute difference of ratios. A polygon at 0.72 picks 0.707
                    // over 1.0, since the gaps are 0.013 and 0.28.
                    abs(polygonAspectRatio - it.width / it.height)
                }

                val targetAspectRatio =
                    closestAspectRatio?.let { it.width / it.height } ?: desiredAspectRatio

                val newPaddingTop: Int
                val newPaddingLeft: Int

                // Uses the same fitting rule as setInitialFinderViewSize. A height-limited target
                // keeps minFinderPadding at top and bottom and is centered horizontally; any other
                // target keeps it at left and right. Right and bottom padding mirror left and top.
                if (targetAspectRatio < (availableWidth.toDouble() / availableHeight)) {
                    newPaddingTop = (measuredHeight - height) / 2 + minFinderPadding
                    newPaddingLeft =
                        ((width - (availableHeight.toDouble() * targetAspectRatio)) / 2).toInt() + (measuredWidth - width) / 2
                } else {
                    newPaddingTop =
                        ((height.toDouble() - (availableWidth.toDouble() / targetAspectRatio)) / 2).toInt() + (measuredHeight - height) / 2
                    newPaddingLeft = minFinderPadding + (measuredWidth - width) / 2
                }


                // Posted to the view's message queue, so the animation starts from there rather
                // than inside this handler.
                post { animatePaddingChanges(newPaddingLeft, newPaddingTop) }
            }
        }

    }


    /**
     * The frame's required ratios are passed in; an empty list keeps the stored ones. A null
     * frame is ignored.
     */
    override fun handleResult(frame: ContourDetectorFrameHandler.DetectedFrame?): Boolean {
        frame?.run {
            handleDetectionResult(
                requiredPageAspectRatios,
                detectionResult,
                frameWidth,
                frameHeight,
                frameOrientation,
                polygon
            )
        }

        return false
    }

    init {
        // Each attribute uses -1 as absent and then falls back to a default color or dimension
        // resource. The fixed sizes stay -1 when absent, which leaves fixed mode off.
        if (context != null) {
            val typedArray = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.FinderOverlayView,
                0, 0
            )
            try {
                overlayColor = typedArray.getColor(R.styleable.FinderOverlayView_overlay_color, -1)
                if (overlayColor == -1) {
                    overlayColor = ContextCompat.getColor(context, R.color.default_finder_overlay_color)
                }
                strokeColor = typedArray.getColor(R.styleable.FinderOverlayView_overlay_stroke_color, -1)
                if (strokeColor == -1) {
                    strokeColor =
                        ContextCompat.getColor(context, R.color.default_finder_overlay_stroke_color)
                }
                strokeWidth = typedArray.getDimensionPixelSize(R.styleable.FinderOverlayView_stroke_width, -1).toFloat()
                if (strokeWidth == -1f) {
                    strokeWidth = resources.getDimensionPixelSize(R.dimen.default_finder_stroke_width).toFloat()
                }
                cornerRadius = typedArray.getDimensionPixelSize(R.styleable.FinderOverlayView_corner_radius, -1).toFloat()
                if (cornerRadius == -1f) {
                    cornerRadius = resources.getDimensionPixelSize(R.dimen.default_finder_corner_radius).toFloat()
                }
                minFinderPadding = typedArray.getDimensionPixelSize(R.styleable.FinderOverlayView_min_padding, -1)
                if (minFinderPadding == -1) {
                    minFinderPadding =
                        resources.getDimensionPixelSize(R.dimen.default_min_finder_padding)
                }
                fixedFinderWidth = typedArray.getDimensionPixelSize(R.styleable.FinderOverlayView_fixed_width, fixedFinderWidth)
                fixedFinderHeight = typedArray.getDimensionPixelSize(R.styleable.FinderOverlayView_fixed_height, fixedFinderHeight)
            } finally {
                typedArray.recycle()
            }
            // CHANGING transitions animate layout changes of the children inside this group.
            layoutTransition = LayoutTransition().apply { enableTransitionType(LayoutTransition.CHANGING) }
        }
    }

    override fun setCameraParameters(
        initialPreviewWidth: Int,
        initialPreviewHeight: Int,
        cameraPreviewMode: CameraPreviewMode
    ) {

        this.initialPreviewWidth = initialPreviewWidth
        this.initialPreviewHeight = initialPreviewHeight
        this.initialPreviewMode = cameraPreviewMode
        // Posted so the new preview ratio is applied against the view's measured size later on the
        // queue.
        post { setInitialFinderViewSize() }
    }

    /**
     * Updated required aspect ratios
     * @param requiredAspectRatios - the expected page aspect ratios.
     * The finder aspect ratio will be updated in result of any detection result change
     */
    fun setRequiredAspectRatios(requiredAspectRatios: List<PageAspectRatio>) {
        // Replaces the stored ratios. An empty list makes the next recompute use the free area's
        // own ratio, and it also stops detection-driven updates.
        requiredPageAspectRatios = requiredAspectRatios
        post { setInitialFinderViewSize() }
    }

    /**
     * Sets the description's bottom margin so that its top margin, measured height and bottom
     * margin add up to the given height, the finder's top padding. With topMargin 16, height 60
     * and 288 given, bottomMargin becomes 212. It does nothing if the parent has no
     * finder_description view.
     */
    internal fun adjustDescriptionPosition(height: Int) {
        (parent as ViewGroup?)?.findViewById<View>(R.id.finder_description)?.let { description ->
            val topMargin = (description.layoutParams as ViewGroup.MarginLayoutParams).topMargin
            val bottomMargin = height - description.measuredHeight - topMargin
            description.layoutParams = (description.layoutParams as ViewGroup.MarginLayoutParams).apply {
                setMargins(leftMargin, this.topMargin, rightMargin, bottomMargin)
            }
            description.invalidate()
        }
    }

    internal fun animatePaddingChanges(newLeft: Int, newTop: Int) {
        // Returns early when the padding already matches, so repeated equal results start no
        // animation.
        if (paddingRight == newLeft && paddingLeft == newLeft && paddingTop == newTop && paddingBottom == newTop) return
        // Each animator changes one side and reads the other three from the view, so all four can
        // run together without overwriting each other.
        val rightPaddingAnim = ValueAnimator.ofInt(paddingRight, newLeft).apply {
            addUpdateListener { animation ->
                setPadding(paddingLeft, paddingTop, animation.animatedValue as Int, paddingBottom)
            }
        }
        val leftPaddingAnim = ValueAnimator.ofInt(paddingLeft, newLeft).apply {
            addUpdateListener { animation ->
                setPadding(animation.animatedValue as Int, paddingTop, paddingRight, paddingBottom)
            }
        }
        val topPaddingAnim = ValueAnimator.ofInt(paddingTop, newTop).apply {
            addUpdateListener { animation ->
                setPadding(paddingLeft, animation.animatedValue as Int, paddingRight, paddingBottom)
            }
        }
        val bottomPaddingAnim = ValueAnimator.ofInt(paddingBottom, newTop).apply {
            addUpdateListener { animation ->
                setPadding(paddingLeft, paddingTop, paddingRight, animation.animatedValue as Int)
            }
        }


        // Ending and then canceling the previous set stops its updates before the new set takes
        // over.
        finderAnimation.apply {
            end()
            cancel()
        }

        finderAnimation = AnimatorSet().apply {
            playTogether(rightPaddingAnim, leftPaddingAnim, topPaddingAnim, bottomPaddingAnim)
            duration = 200
        }

        finderAnimation.start()

    }

    /**
     * Defines the width of the stroke (the border) of the finder
     * @param strokeWidth the stroke width in px.
     */
    fun setStrokeWidth(strokeWidth: Int) {
        this.strokeWidth = strokeWidth.toFloat()
        // Clearing the bitmap redraws both the window inset and the border with the new width.
        bitmap = null
        invalidate()
    }

}
