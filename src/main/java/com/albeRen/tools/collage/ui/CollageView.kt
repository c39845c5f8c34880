/*
 * Keeps photos matched to the layout's areas by index: piece i is drawn through area i's padded
 * polygon, with its bitmap placed by its own matrix through a shader on one shared paint. Adding a
 * photo and resizing the view both call cover with the area's pixel bounding box, so a photo added
 * before the view has a size is fitted again in onSizeChanged. A touch down picks the area under
 * the finger, moves shift the selected matrix, and release animates the photo back until it covers
 * its box. Most setters repaint; the touch flag, duration and listener only affect later events.
 */
package com.albeRen.tools.collage.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.albeRen.tools.collage.graphics.CollagePiece
import com.albeRen.tools.collage.theme.CollageLayout

/**
 *  拼圖: draws one photo per area of a CollageLayout; a touched photo is selected and can be
 *  dragged inside its area.
 */
open class CollageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    interface OnPieceSelectedListener {
        fun onPieceSelected(piece: CollagePiece, position: Int)
    }

    /**
     * With no areas, areaCount is 0, so addPiece ignores every bitmap until setPuzzleLayout is
     * called.
     */
    private var layout = CollageLayout(emptyList())
    private val pieces = ArrayList<CollagePiece>()
    /**
     * Index into both pieces and areas; -1, or an area that has no photo yet, means nothing is
     * outlined or dragged.
     */
    private var selected = -1
    private var touchEnable = false
    private var needDrawLine = false
    private var needDrawOuterLine = false
    private var animateDuration = 300L
    private var listener: OnPieceSelectedListener? = null
    /**
     * Pointer position of the previous event, so each move adds only its own step.
     */
    private var lastX = 0f
    private var lastY = 0f

    private val piecePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val linePaint = stroke()
    private val selectedPaint = stroke()
    private val handlePaint = stroke().apply { strokeCap = Paint.Cap.ROUND }

    /** Gap between each area's edges and its photo. */
    var piecePadding = 0f
        set(value) {
            field = value
            invalidate()
        }

    /** Corner radius of every photo. */
    var pieceRadian = 0f
        set(value) {
            field = value
            // Rounds the corners of the polygon path; putting the same effect on the selection
            // paint makes the outline follow the rounded photo.
            val effect = if (value > 0) CornerPathEffect(value) else null
            piecePaint.pathEffect = effect
            selectedPaint.pathEffect = effect
            invalidate()
        }

    private fun stroke() = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    /** Replaces the layout; the photos are dropped and must be added again. */
    fun setPuzzleLayout(collageLayout: CollageLayout) {
        layout = collageLayout
        pieces.clear()
        selected = -1
        invalidate()
    }

    /** Puts [bitmap] into the next empty area, cropped to cover it; ignored once all are full. */
    fun addPiece(bitmap: Bitmap) {
        // pieces.size is also the index of the next area, so photos fill areas in the order the
        // layout lists them.
        if (pieces.size >= layout.areaCount) return
        pieces.add(CollagePiece(bitmap).apply { cover(bounds(pieces.size)) })
        invalidate()
    }

    fun setTouchEnable(enable: Boolean) {
        touchEnable = enable
    }

    fun setNeedDrawLine(need: Boolean) {
        needDrawLine = need
        invalidate()
    }

    fun setNeedDrawOuterLine(need: Boolean) {
        needDrawOuterLine = need
        invalidate()
    }

    fun setLineSize(size: Int) {
        linePaint.strokeWidth = size.toFloat()
        selectedPaint.strokeWidth = size.toFloat()
        // Handle bars are drawn twice as thick as the outlines.
        handlePaint.strokeWidth = size * 2f
        invalidate()
    }

    fun setLineColor(color: Int) {
        linePaint.color = color
        invalidate()
    }

    fun setSelectedLineColor(color: Int) {
        selectedPaint.color = color
        invalidate()
    }

    fun setHandleBarColor(color: Int) {
        handlePaint.color = color
        invalidate()
    }

    fun setAnimateDuration(duration: Int) {
        animateDuration = duration.toLong()
    }

    fun setOnPieceSelectedListener(listener: OnPieceSelectedListener) {
        this.listener = listener
    }

    private fun bounds(i: Int) = layout.bounds(i, width.toFloat(), height.toFloat())

    /**
     * Only the drawn polygon is padded; the bounding box used by cover and settle is not.
     */
    private fun corners(i: Int) =
        layout.corners(i, width.toFloat(), height.toFloat(), piecePadding)

    private fun path(c: FloatArray) = Path().apply {
        moveTo(c[0], c[1])
        for (j in 2 until c.size step 2) lineTo(c[j], c[j + 1])
        close()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // cover resets the matrix, so a resize also drops any drag offset.
        pieces.forEachIndexed { i, piece -> piece.cover(bounds(i)) }
    }

    override fun onDraw(canvas: Canvas) {
        pieces.forEachIndexed { i, piece ->
            piece.shader.setLocalMatrix(piece.matrix)
            // One paint serves every photo, so each photo's shader and matrix are set just before
            // its own path is drawn.
            piecePaint.shader = piece.shader
            canvas.drawPath(path(corners(i)), piecePaint)
        }
        // Edges shared by two areas come once from each of them and are drawn over themselves.
        if (needDrawLine) canvas.drawLines(layout.innerLines(width.toFloat(), height.toFloat()), linePaint)
        if (needDrawOuterLine) {
            // Inset by half the stroke so the whole outer frame lies inside the view.
            val half = linePaint.strokeWidth / 2
            canvas.drawRect(half, half, width - half, height - half, linePaint)
        }
        pieces.getOrNull(selected) ?: return
        val c = corners(selected)
        canvas.drawPath(path(c), selectedPaint)
        // A handle bar a fifth of each edge long sits on its middle.
        for (j in c.indices step 2) {
            // Wraps to the first corner so the closing edge also gets a bar; an edge from x 0 to
            // 100 gets a bar from 40 to 60.
            val k = (j + 2) % c.size
            val dx = (c[k] - c[j]) / 10
            val dy = (c[k + 1] - c[j + 1]) / 10
            val mx = (c[j] + c[k]) / 2
            val my = (c[j + 1] + c[k + 1]) / 2
            canvas.drawLine(mx - dx, my - dy, mx + dx, my + dy, handlePaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!touchEnable) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Dividing by the view size gives the 0-to-1 coordinates areaAt tests; a touch
                // outside every area sets -1 and clears the selection.
                selected = layout.areaAt(event.x / width, event.y / height)
                pieces.getOrNull(selected)?.let { listener?.onPieceSelected(it, selected) }
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> pieces.getOrNull(selected)?.let {
                // Applied after the existing scale and offset, so the photo follows the finger
                // pixel for pixel.
                it.matrix.postTranslate(event.x - lastX, event.y - lastY)
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                pieces.getOrNull(selected)?.let { settle(it, selected) }
        }
        // Stored for every action, down included, so the first move measures from the touch point.
        lastX = event.x
        lastY = event.y
        // Once touch is enabled, the whole gesture is claimed even when no area was hit.
        return true
    }

    /** Moves a released photo back over its whole area within the animation duration. */
    private fun settle(piece: CollagePiece, position: Int) {
        // Measured against the unpadded bounding box, so the photo also fills the padding gap.
        val offset = piece.offsetToCover(bounds(position))
        if (offset.x == 0f && offset.y == 0f) return
        // Share of the offset already applied: postTranslate adds onto the matrix, so each frame
        // moves only the difference, e.g. frames at 0.3 and 0.7 move 30% and then 40%.
        var done = 0f
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = animateDuration
            addUpdateListener {
                val f = it.animatedValue as Float
                piece.matrix.postTranslate(offset.x * (f - done), offset.y * (f - done))
                done = f
                invalidate()
            }
            start()
        }
    }
}
