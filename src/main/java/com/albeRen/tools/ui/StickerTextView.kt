/*
 * Draws a text sticker as a bubble drawable sized around its text, with the centre as its only
 * position state; update recomputes the bubble rect from the centre, text and font whenever the
 * view draws or a touch goes down. A down inside the rect starts a drag, raises the view and
 * reports edit and top to the listener, and a second down within the double-tap timeout also
 * reports a click. In edit mode, a down on the handle reports delete instead. Moves shift the
 * centre, and up or cancel ends the drag.
 */
package com.albeRen.tools.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.core.content.ContextCompat
import kotlin.math.hypot

/**
 * A text bubble on a layer that fills its parent. Dragging the bubble moves it; in edit mode a
 * frame shows a delete handle at its top left. Touches that miss the bubble and its handle are
 * not taken, so they reach the views beneath.
 */
class StickerTextView(context: Context, textColor: Int) : View(context) {
    private val density = resources.displayMetrics.density
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        // Sizes are given in dp and multiplied by density to get pixels.
        textSize = 24 * density
        textAlign = Paint.Align.CENTER
    }
    /**
     * Used for both the frame and the cross, so onDraw sets its colour before each use.
     */
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    /**
     * The handle is drawn with this radius, but it takes touches up to one and a half times as far
     * away.
     */
    private val handleRadius = 12 * density
    /**
     * Space added on each side of the measured text.
     */
    private val padding = 12 * density

    private var bubble: Drawable? = null
    private var content = "雙擊輸入文字"
    private var isEdit = false
    private var listener: OperationListener? = null

    /** Bubble centre in view pixels, and the bubble around it. */
    private var centerX = 0f
    private var centerY = 0f
    private val bounds = RectF()

    private var isMoving = false
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Event time of the last single tap on the bubble; it is reset to 0 after a double tap, so a
     * third tap starts a new pair.
     */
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

    /** Shows or hides the frame and its handle. */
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
            // oldw is 0 only on the first sizing, so later resizes leave a moved sticker where it
            // is.
            centerX = w / 2f
            centerY = h / 2f
        }
    }

    private fun update() {
        val fm = textPaint.fontMetrics
        // For text 200 px wide and padding 12 px, the half width is 112 and the bubble is 224 px
        // wide.
        val halfWidth = textPaint.measureText(content) / 2 + padding
        val halfHeight = (fm.descent - fm.ascent) / 2 + padding
        bounds.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight)
    }

    override fun onDraw(canvas: Canvas) {
        update()
        // The drawable's bounds are truncated to whole pixels.
        bubble?.setBounds(bounds.left.toInt(), bounds.top.toInt(),
            bounds.right.toInt(), bounds.bottom.toInt())
        bubble?.draw(canvas)
        val fm = textPaint.fontMetrics
        // Moving the baseline by half of ascent plus descent centres the glyphs vertically on
        // centerY.
        canvas.drawText(content, centerX, centerY - (fm.ascent + fm.descent) / 2, textPaint)
        if (!isEdit) return

        linePaint.color = Color.WHITE
        canvas.drawRect(bounds, linePaint)
        canvas.drawCircle(bounds.left, bounds.top, handleRadius, handlePaint)
        // A cross on the delete handle.
        val r = handleRadius / 2
        linePaint.color = Color.BLACK
        canvas.drawLine(bounds.left - r, bounds.top - r, bounds.left + r, bounds.top + r, linePaint)
        canvas.drawLine(bounds.left - r, bounds.top + r, bounds.left + r, bounds.top - r, linePaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                update()
                // Checked before the bubble, because the handle's centre is the bubble's corner
                // and reaches outside it.
                if (isEdit && hypot(x - bounds.left, y - bounds.top) <= handleRadius * 1.5f) {
                    listener?.onDelete()
                    return true
                }
                // Returning false on a down lets the touch reach the views beneath, and the rest
                // of that gesture is not sent here.
                if (!bounds.contains(x, y)) return false
                isMoving = true
                // Reorders this view among its siblings so it draws over the other stickers.
                bringToFront()
                listener?.onEdit(this)
                listener?.onTop(this)
                // Event times are in milliseconds: with a 300 ms timeout, downs 200 ms apart
                // report a click.
                if (event.eventTime - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()) {
                    lastTapTime = 0L
                    listener?.onClick(this)
                } else
                    lastTapTime = event.eventTime
            }
            MotionEvent.ACTION_MOVE -> if (isMoving) {
                centerX += x - lastX
                centerY += y - lastY
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> isMoving = false
        }
        // Stored for every action, so a move measures from the down point.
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
}
