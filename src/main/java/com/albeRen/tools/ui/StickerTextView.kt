package com.albeRen.tools.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.core.content.ContextCompat
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * A text bubble on a layer that fills its parent. Dragging the bubble moves it; in edit mode a
 * frame shows a delete handle (top left) and a resize and turn handle (bottom right). Touches
 * that miss the bubble and its handles are not taken, so they reach the views beneath.
 */
class StickerTextView(context: Context, textColor: Int) : View(context) {
    private val density = resources.displayMetrics.density
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        textSize = 24 * density
        textAlign = Paint.Align.CENTER
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val handleRadius = 12 * density
    private val padding = 12 * density

    private var bubble: Drawable? = null
    private var content = "雙擊輸入文字"
    private var isEdit = false
    private var listener: OperationListener? = null

    /** Bubble centre in view pixels, its scale and its angle in degrees. */
    private var centerX = 0f
    private var centerY = 0f
    private var scale = 1f
    private var angle = 0f

    /** The unscaled bubble around (0, 0), and the transform that places it in the view. */
    private val bounds = RectF()
    private val transform = Matrix()

    private var mode = NONE
    private var lastX = 0f
    private var lastY = 0f
    private var startDistance = 0f
    private var startAngle = 0f
    private var startScale = 1f
    private var startRotation = 0f
    private var lastTapTime = 0L

    val text: String get() = content

    fun setText(text: String) {
        content = text
        invalidate()
    }

    fun setImageResource(resId: Int) {
        bubble = ContextCompat.getDrawable(context, resId)
        invalidate()
    }

    /** Shows or hides the frame and its handles. */
    fun setEdit(isEdit: Boolean) {
        this.isEdit = isEdit
        invalidate()
    }

    fun setOperationListener(listener: OperationListener) {
        this.listener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // A new sticker starts in the middle of its layer.
        if (oldw == 0) {
            centerX = w / 2f
            centerY = h / 2f
        }
    }

    private fun update() {
        val fm = textPaint.fontMetrics
        val halfWidth = textPaint.measureText(content) / 2 + padding
        val halfHeight = (fm.descent - fm.ascent) / 2 + padding
        bounds.set(-halfWidth, -halfHeight, halfWidth, halfHeight)
        transform.setScale(scale, scale)
        transform.postRotate(angle)
        transform.postTranslate(centerX, centerY)
    }

    /** The bubble's corners in view pixels: top left, top right, bottom right, bottom left. */
    private fun corners(): FloatArray {
        update()
        val points = floatArrayOf(bounds.left, bounds.top, bounds.right, bounds.top,
            bounds.right, bounds.bottom, bounds.left, bounds.bottom)
        transform.mapPoints(points)
        return points
    }

    override fun onDraw(canvas: Canvas) {
        val c = corners()
        canvas.save()
        canvas.concat(transform)
        bubble?.setBounds(bounds.left.toInt(), bounds.top.toInt(),
            bounds.right.toInt(), bounds.bottom.toInt())
        bubble?.draw(canvas)
        val fm = textPaint.fontMetrics
        canvas.drawText(content, 0f, -(fm.ascent + fm.descent) / 2, textPaint)
        canvas.restore()
        if (!isEdit) return

        val frame = Path()
        frame.moveTo(c[0], c[1])
        for (i in 2 until 8 step 2) frame.lineTo(c[i], c[i + 1])
        frame.close()
        linePaint.color = Color.WHITE
        canvas.drawPath(frame, linePaint)
        canvas.drawCircle(c[0], c[1], handleRadius, handlePaint)
        canvas.drawCircle(c[4], c[5], handleRadius, handlePaint)
        // A cross on the delete handle, a diagonal on the resize handle.
        val r = handleRadius / 2
        linePaint.color = Color.BLACK
        canvas.drawLine(c[0] - r, c[1] - r, c[0] + r, c[1] + r, linePaint)
        canvas.drawLine(c[0] - r, c[1] + r, c[0] + r, c[1] - r, linePaint)
        canvas.drawLine(c[4] - r, c[5] - r, c[4] + r, c[5] + r, linePaint)
    }

    private fun inBubble(x: Float, y: Float): Boolean {
        val inverse = Matrix()
        transform.invert(inverse)
        val point = floatArrayOf(x, y)
        inverse.mapPoints(point)
        return bounds.contains(point[0], point[1])
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val c = corners()
                if (isEdit && hypot(x - c[0], y - c[1]) <= handleRadius * 1.5f) {
                    listener?.onDelete()
                    return true
                }
                if (isEdit && hypot(x - c[4], y - c[5]) <= handleRadius * 1.5f) {
                    mode = RESIZE
                    startDistance = hypot(x - centerX, y - centerY)
                    startAngle = Math.toDegrees(atan2(y - centerY, x - centerX).toDouble()).toFloat()
                    startScale = scale
                    startRotation = angle
                } else if (inBubble(x, y)) {
                    mode = MOVE
                    bringToFront()
                    listener?.onEdit(this)
                    listener?.onTop(this)
                    if (event.eventTime - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()) {
                        lastTapTime = 0L
                        listener?.onClick(this)
                    } else
                        lastTapTime = event.eventTime
                } else
                    return false
            }
            MotionEvent.ACTION_MOVE -> when (mode) {
                MOVE -> {
                    centerX += x - lastX
                    centerY += y - lastY
                }
                RESIZE -> {
                    scale = (startScale * hypot(x - centerX, y - centerY) / startDistance).coerceAtLeast(0.3f)
                    angle = startRotation - startAngle +
                        Math.toDegrees(atan2(y - centerY, x - centerX).toDouble()).toFloat()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> mode = NONE
        }
        lastX = x
        lastY = y
        invalidate()
        return true
    }

    interface OperationListener {
        fun onDelete()
        fun onEdit(stickerTextView: StickerTextView)
        fun onClick(stickerTextView: StickerTextView)
        fun onTop(stickerTextView: StickerTextView)
    }

    private companion object {
        const val NONE = 0
        const val MOVE = 1
        const val RESIZE = 2
    }
}
