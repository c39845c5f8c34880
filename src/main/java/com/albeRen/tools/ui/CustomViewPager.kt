/*
 * Extends a ViewPager so that on its last page horizontal drags of more than 30 px go to a
 * SwipeListener instead of paging. onTouchEvent saves the drag start on ACTION_DOWN and checks
 * each ACTION_MOVE against it. On earlier pages events reach the stock pager only while enableDrag
 * leaves dragging on. An adapter must be set before the first touch, since every touch
 * dereferences it with !!.
 */
package com.albeRen.tools.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class CustomViewPager(context: Context, attrs: AttributeSet?) :
    ViewPager(context, attrs) {
    private var dragEnabled = true
    private var startDragX = 0f

    private var downX: Float = 0f //ACTION_DOWN時的X座標

    private var upX: Float = 0f
    private var downY: Float = 0f // To store Y coordinate of ACTION_DOWN
    private var upY: Float = 0f

    private var swipeListener: SwipeListener? = null

    interface SwipeListener {
        fun onSwipeOutAtEnd()

        fun onSwipeBackToPrevious()
    }

    fun setSwipeListener(listener: SwipeListener) {
        swipeListener = listener
    }

    fun enableDrag(isEnabled: Boolean) {
        dragEnabled = isEnabled
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val x = ev.x
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                startDragX = x
            }

            // With startDragX 200, a move to x 160 passes 200 - 30 > 160 and counts as a left
            // swipe. A move to x 240 passes 200 + 30 < 240 and counts as a right swipe.
            MotionEvent.ACTION_MOVE -> {
                // 30px を超える水平移動のみスワイプとして扱う

                // A swipe calls its listener once: after that no comparison with NaN holds until
                // the next ACTION_DOWN. Only enableDrag switches dragging on and off.
                if (startDragX - 30 > x && currentItem == adapter!!.count - 1) {
                    // 最後のフラグメントで左スワイプを検出
                    swipeListener?.onSwipeOutAtEnd()
                    startDragX = Float.NaN
                } else if (startDragX + 30 < x) {
                    if (currentItem == adapter!!.count - 1) {
                        // 最後のフラグメントで右スワイプを検出
                        swipeListener?.onSwipeBackToPrevious()
                        startDragX = Float.NaN
                    }
                }
            }
        }
        // On the last page every event is consumed and never reaches super, so the pager cannot
        // scroll there; only the listener reacts.
        if (currentItem != adapter!!.count - 1) {
            return if (dragEnabled) super.onTouchEvent(ev) else false

        }
        return true
    }

    /**
     * Returns false for every action, so this pager never takes a gesture away from its children.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                false
            }

            MotionEvent.ACTION_MOVE -> {
                false
            }

            else ->{
                false
            }
        }
    }

}
