package com.albeRen.tools.collage.graphics

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.max

/**
 *  拼圖中的一張照片: the bitmap and where it sits in its area.
 */
class CollagePiece(val bitmap: Bitmap) {
    val matrix = Matrix()
    val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

    /** Scales the bitmap to cover [area] and centres it there. */
    fun cover(area: RectF) {
        val scale = max(area.width() / bitmap.width, area.height() / bitmap.height)
        matrix.setScale(scale, scale)
        matrix.postTranslate(
            area.centerX() - bitmap.width * scale / 2,
            area.centerY() - bitmap.height * scale / 2
        )
    }

    /**
     *  The move that brings a dragged bitmap back over the whole of [area]; a bitmap that cover()
     *  left a rounding step smaller than [area] is brought to its right or bottom edge.
     */
    fun offsetToCover(area: RectF): PointF {
        val r = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        matrix.mapRect(r)
        return PointF(
            r.left.coerceAtMost(area.left).coerceAtLeast(area.right - r.width()) - r.left,
            r.top.coerceAtMost(area.top).coerceAtLeast(area.bottom - r.height()) - r.top
        )
    }
}
