package com.albeRen.tools.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Crop frame over the photo, in view pixels. Outside the frame is dimmed. Dragging inside the
 * frame moves it, dragging a corner resizes it (keeping the ratio, if one is set); it always
 * stays within the rect it was given.
 */
class CustomCropView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private val dimPaint = Paint().apply { color = Color.parseColor("#99000000") }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }
    private val touchRadius = 24 * density
    private val minSize = 48 * density

    private val bounds = RectF()
    private val crop = RectF()
    /** Width / height of the frame, or -1 for a free frame. */
    private var ratio = -1f

    /**
     * While a corner is dragged: the opposite corner, which stays put, and the side of it the
     * dragged corner is on (1 or -1).
     */
    private var anchorX = 0f
    private var anchorY = 0f
    private var dirX = 1f
    private var dirY = 1f
    private var mode = NONE
    private var lastX = 0f
    private var lastY = 0f

    /** A free frame over the whole rect. */
    fun setCropRect(rect: RectF) {
        setRatioCropRect(rect, -1f)
    }

    /** The largest frame of the width / height ratio centred in rect (-1: the whole rect, free). */
    fun setRatioCropRect(rect: RectF, ratio: Float) {
        bounds.set(rect)
        this.ratio = ratio
        if (ratio <= 0) {
            crop.set(rect)
        } else {
            val w = min(rect.width(), rect.height() * ratio) / 2
            val h = w / ratio
            crop.set(rect.centerX() - w, rect.centerY() - h, rect.centerX() + w, rect.centerY() + h)
        }
        invalidate()
    }

    fun getCropRect(): RectF = RectF(crop)

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, crop.top, dimPaint)
        canvas.drawRect(0f, crop.bottom, w, h, dimPaint)
        canvas.drawRect(0f, crop.top, crop.left, crop.bottom, dimPaint)
        canvas.drawRect(crop.right, crop.top, w, crop.bottom, dimPaint)
        canvas.drawRect(crop, framePaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The corner nearest the touch is dragged if it is within reach.
                val cornerX = if (abs(x - crop.left) < abs(x - crop.right)) crop.left else crop.right
                val cornerY = if (abs(y - crop.top) < abs(y - crop.bottom)) crop.top else crop.bottom
                if (hypot(x - cornerX, y - cornerY) <= touchRadius) {
                    mode = CORNER
                    anchorX = crop.left + crop.right - cornerX
                    anchorY = crop.top + crop.bottom - cornerY
                    dirX = if (cornerX > anchorX) 1f else -1f
                    dirY = if (cornerY > anchorY) 1f else -1f
                } else if (crop.contains(x, y))
                    mode = MOVE
                else
                    return false
            }
            MotionEvent.ACTION_MOVE -> when (mode) {
                MOVE -> crop.offset((x - lastX).coerceIn(bounds.left - crop.left, bounds.right - crop.right),
                    (y - lastY).coerceIn(bounds.top - crop.top, bounds.bottom - crop.bottom))
                CORNER -> resize(x, y)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> mode = NONE
        }
        lastX = x
        lastY = y
        invalidate()
        return true
    }

    /** Puts the dragged corner at (x, y), as far as the bounds, minimum size and ratio allow. */
    private fun resize(x: Float, y: Float) {
        val maxW = if (dirX > 0) bounds.right - anchorX else anchorX - bounds.left
        val maxH = if (dirY > 0) bounds.bottom - anchorY else anchorY - bounds.top
        var w = ((x - anchorX) * dirX).coerceAtLeast(minSize).coerceAtMost(maxW)
        var h = ((y - anchorY) * dirY).coerceAtLeast(minSize).coerceAtMost(maxH)
        if (ratio > 0) {
            if (w / h > ratio) w = h * ratio else h = w / ratio
        }
        val cornerX = anchorX + dirX * w
        val cornerY = anchorY + dirY * h
        crop.set(min(anchorX, cornerX), min(anchorY, cornerY), max(anchorX, cornerX), max(anchorY, cornerY))
    }

    private companion object {
        const val NONE = 0
        const val MOVE = 1
        const val CORNER = 2
    }
}
