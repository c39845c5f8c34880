/*
 * Builds CollageLayout objects from fixed tables of unit-square polygons. Straight layouts are
 * keyed by photo count and listed by theme; slanted layouts are listed by theme only, and each
 * holds two areas. getCollageLayout picks the table by type and then the entry by theme index.
 */
package com.albeRen.tools.collage.utils

import com.albeRen.tools.collage.theme.CollageLayout

/**
 *  拼圖版面: type 0 straight layouts for 2 to 5 photos, type 1 slanted layouts for 2 photos.
 *  Each list follows the icons of CollageThemeFragment.
 */
object CollageUtils {
    /**
     * Fractions of the square's side; every corner below is one of these or a literal.
     */
    private const val ZERO = 0f
    private const val WHOLE = 1f
    private const val HALF = .5f
    private const val THIRD = 1f / 3
    private const val TWO_THIRDS = 2f / 3
    private const val QUARTER = .25f
    private const val THREE_QUARTERS = .75f

    /**
     * Corners run clockwise on screen, from top left to bottom left; areaAt and corners accept
     * either winding.
     */
    private fun rect(left: Float, top: Float, right: Float, bottom: Float) =
        floatArrayOf(left, top, right, top, right, bottom, left, bottom)

    /**
     * Keys are photo counts from 2 to 5; within each list the index is the theme, and each entry's
     * rectangles tile the unit square.
     */
    private val straight = mapOf(
        2 to listOf(
            listOf(rect(ZERO, ZERO, HALF, WHOLE), rect(HALF, ZERO, WHOLE, WHOLE)),
            listOf(rect(ZERO, ZERO, WHOLE, HALF), rect(ZERO, HALF, WHOLE, WHOLE))
        ),
        3 to listOf(
            listOf(rect(ZERO, ZERO, THIRD, WHOLE), rect(THIRD, ZERO, TWO_THIRDS, WHOLE),
                rect(TWO_THIRDS, ZERO, WHOLE, WHOLE)),
            listOf(rect(ZERO, ZERO, WHOLE, THIRD), rect(ZERO, THIRD, WHOLE, TWO_THIRDS),
                rect(ZERO, TWO_THIRDS, WHOLE, WHOLE)),
            listOf(rect(ZERO, ZERO, HALF, WHOLE), rect(HALF, ZERO, WHOLE, HALF),
                rect(HALF, HALF, WHOLE, WHOLE)),
            listOf(rect(ZERO, ZERO, WHOLE, HALF), rect(ZERO, HALF, HALF, WHOLE),
                rect(HALF, HALF, WHOLE, WHOLE))
        ),
        4 to listOf(
            listOf(rect(ZERO, ZERO, HALF, HALF), rect(HALF, ZERO, WHOLE, HALF), rect(ZERO, HALF, HALF, WHOLE),
                rect(HALF, HALF, WHOLE, WHOLE)),
            listOf(rect(ZERO, ZERO, WHOLE, TWO_THIRDS), rect(ZERO, TWO_THIRDS, THIRD, WHOLE),
                rect(THIRD, TWO_THIRDS, TWO_THIRDS, WHOLE), rect(TWO_THIRDS, TWO_THIRDS, WHOLE, WHOLE)),
            listOf(rect(ZERO, ZERO, TWO_THIRDS, WHOLE), rect(TWO_THIRDS, ZERO, WHOLE, THIRD),
                rect(TWO_THIRDS, THIRD, WHOLE, TWO_THIRDS), rect(TWO_THIRDS, TWO_THIRDS, WHOLE, WHOLE)),
            listOf(rect(ZERO, ZERO, QUARTER, WHOLE), rect(QUARTER, ZERO, HALF, WHOLE),
                rect(HALF, ZERO, THREE_QUARTERS, WHOLE), rect(THREE_QUARTERS, ZERO, WHOLE, WHOLE))
        ),
        5 to listOf(
            listOf(rect(ZERO, ZERO, HALF, HALF), rect(HALF, ZERO, WHOLE, HALF), rect(ZERO, HALF, THIRD, WHOLE),
                rect(THIRD, HALF, TWO_THIRDS, WHOLE), rect(TWO_THIRDS, HALF, WHOLE, WHOLE)),
            listOf(rect(ZERO, ZERO, HALF, HALF), rect(ZERO, HALF, HALF, WHOLE), rect(HALF, ZERO, WHOLE, THIRD),
                rect(HALF, THIRD, WHOLE, TWO_THIRDS), rect(HALF, TWO_THIRDS, WHOLE, WHOLE)),
            listOf(rect(ZERO, ZERO, WHOLE, HALF), rect(ZERO, HALF, HALF, THREE_QUARTERS),
                rect(HALF, HALF, WHOLE, THREE_QUARTERS), rect(ZERO, THREE_QUARTERS, HALF, WHOLE),
                rect(HALF, THREE_QUARTERS, WHOLE, WHOLE))
        )
    )

    /**
     * Each entry splits the square along one slanted line: theme 0 runs from x 0.6 at the top to
     * 0.4 at the bottom, and theme 1 from y 0.4 on the right to 0.6 on the left.
     */
    private val slanted = listOf(
        listOf(floatArrayOf(ZERO, ZERO, .6f, ZERO, .4f, WHOLE, ZERO, WHOLE),
            floatArrayOf(.6f, ZERO, WHOLE, ZERO, WHOLE, WHOLE, .4f, WHOLE)),
        listOf(floatArrayOf(ZERO, ZERO, WHOLE, ZERO, WHOLE, .4f, ZERO, .6f),
            floatArrayOf(ZERO, .6f, WHOLE, .4f, WHOLE, WHOLE, ZERO, WHOLE))
    )

    /**
     * Type 1 does not read pieceCount, and any other type uses the straight table; getValue throws
     * for a count with no entry, and indexing throws for a theme out of range, e.g. 3 photos allow
     * themes 0 to 3.
     */
    fun getCollageLayout(type: Int, pieceCount: Int, theme: Int): CollageLayout =
        CollageLayout(if (type == 1) slanted[theme] else straight.getValue(pieceCount)[theme])
}
