package com.albeRen.tools.collage.ui

import android.content.Context
import android.util.AttributeSet
import kotlin.math.min

/**
 *  拼圖 kept square: the side is the smaller of the measured width and height.
 */
class SquareCollageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    CollageView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val size = min(measuredWidth, measuredHeight)
        setMeasuredDimension(size, size)
    }
}
