package com.albeRen.tools.collage.theme

import android.graphics.RectF
import kotlin.math.hypot

/**
 *  拼圖版面: areas splitting a unit square, each a convex polygon given as x,y pairs from 0 to 1.
 */
class CollageLayout(private val areas: List<FloatArray>) {

    val areaCount: Int
        get() = areas.size

    /** Corners of area [i] scaled to w x h, every edge moved inwards by [padding]. */
    fun corners(i: Int, w: Float, h: Float, padding: Float = 0f): FloatArray {
        val a = areas[i]
        val n = a.size / 2
        val x = FloatArray(n) { a[2 * it] * w }
        val y = FloatArray(n) { a[2 * it + 1] * h }
        val cx = x.average().toFloat()
        val cy = y.average().toFloat()
        // Edge j runs from corner j to j + 1; (px, py) is its start after the move.
        val dx = FloatArray(n) { x[(it + 1) % n] - x[it] }
        val dy = FloatArray(n) { y[(it + 1) % n] - y[it] }
        val px = FloatArray(n)
        val py = FloatArray(n)
        for (j in 0 until n) {
            val len = hypot(dx[j], dy[j])
            // The normal is turned to point at the centre, i.e. inwards.
            val sign = if (-dy[j] * (cx - x[j]) + dx[j] * (cy - y[j]) < 0) -1 else 1
            px[j] = x[j] - sign * dy[j] / len * padding
            py[j] = y[j] + sign * dx[j] / len * padding
        }
        // Corner j is where the moved edges j - 1 and j meet.
        val out = FloatArray(2 * n)
        for (j in 0 until n) {
            val p = (j + n - 1) % n
            val t = ((px[j] - px[p]) * dy[j] - (py[j] - py[p]) * dx[j]) /
                    (dx[p] * dy[j] - dy[p] * dx[j])
            out[2 * j] = px[p] + t * dx[p]
            out[2 * j + 1] = py[p] + t * dy[p]
        }
        return out
    }

    /** Bounding box of area [i] scaled to w x h. */
    fun bounds(i: Int, w: Float, h: Float): RectF {
        val x = areas[i].filterIndexed { j, _ -> j % 2 == 0 }
        val y = areas[i].filterIndexed { j, _ -> j % 2 == 1 }
        return RectF(x.min() * w, y.min() * h, x.max() * w, y.max() * h)
    }

    /** Index of the area holding the unit point (u, v), or -1. */
    fun areaAt(u: Float, v: Float): Int = areas.indexOfFirst { a ->
        val n = a.size / 2
        val side = (0 until n).map { j ->
            val k = (j + 1) % n
            (a[2 * k] - a[2 * j]) * (v - a[2 * j + 1]) - (a[2 * k + 1] - a[2 * j + 1]) * (u - a[2 * j])
        }
        side.all { it >= 0 } || side.all { it <= 0 }
    }

    /** Edges between areas, scaled to w x h, as x0,y0,x1,y1 for Canvas.drawLines. */
    fun innerLines(w: Float, h: Float): FloatArray = areas.flatMap { a ->
        val n = a.size / 2
        (0 until n).map { j ->
            val k = (j + 1) % n
            floatArrayOf(a[2 * j], a[2 * j + 1], a[2 * k], a[2 * k + 1])
        }
    }.filterNot { (x0, y0, x1, y1) ->
        x0 == x1 && (x0 == 0f || x0 == 1f) || y0 == y1 && (y0 == 0f || y0 == 1f)
    }.flatMap { listOf(it[0] * w, it[1] * h, it[2] * w, it[3] * h) }.toFloatArray()
}
