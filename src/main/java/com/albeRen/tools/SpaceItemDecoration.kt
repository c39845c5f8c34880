/*
 * Sets the offsets around each RecyclerView item, choosing the grid or the list formula from the
 * parent's layout manager on every call.
 */
package com.albeRen.tools

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Grids split [spacing] evenly between their columns, with [includeEdge] adding it on the outer
 * edges too. Lists put [space] before each item and [spacing] above and below it.
 */
class SpaceItemDecoration(
    private val space: Int = 0,
    private val spacing: Int = 0,
    private val includeEdge: Boolean = false
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            val spanCount = layoutManager.spanCount
            // The column is the position modulo spanCount, which matches the grid only while each
            // item takes one span; position 5 in 3 spans is column 2.
            val column = position % spanCount
            if (includeEdge) {
                // With spacing 30 and 3 spans, columns get left and right of 30 and 10, 20 and 20,
                // then 10 and 30, so every gap totals 30 and the outer edges get 30 too.
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount
                if (position < spanCount) outRect.top = spacing
                outRect.bottom = spacing
            } else {
                // With spacing 30 and 3 spans, columns get 0 and 20, 10 and 10, then 20 and 0, so
                // inner gaps total 30 and the outer edges get none; integer division drops
                // remainders.
                outRect.left = column * spacing / spanCount
                outRect.right = spacing - (column + 1) * spacing / spanCount
                if (position >= spanCount) outRect.top = spacing
            }
        } else {
            outRect.left = space
            outRect.top = spacing
            outRect.bottom = spacing
        }
    }
}
