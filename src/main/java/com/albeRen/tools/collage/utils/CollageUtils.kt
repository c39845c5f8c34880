package com.albeRen.tools.collage.utils

import com.albeRen.tools.collage.theme.CollageLayout

/**
 *  拼圖版面: type 0 straight layouts for 2 to 5 photos, type 1 slanted layouts for 2 photos.
 *  Each list follows the icons of CollageThemeFragment.
 */
object CollageUtils {
    private const val O = 0f
    private const val I = 1f
    private const val H = .5f
    private const val A = 1f / 3
    private const val B = 2f / 3
    private const val Q = .25f
    private const val T = .75f

    private fun r(l: Float, t: Float, r: Float, b: Float) = floatArrayOf(l, t, r, t, r, b, l, b)

    private val straight = mapOf(
        2 to listOf(
            listOf(r(O, O, H, I), r(H, O, I, I)),
            listOf(r(O, O, I, H), r(O, H, I, I))
        ),
        3 to listOf(
            listOf(r(O, O, A, I), r(A, O, B, I), r(B, O, I, I)),
            listOf(r(O, O, I, A), r(O, A, I, B), r(O, B, I, I)),
            listOf(r(O, O, H, I), r(H, O, I, H), r(H, H, I, I)),
            listOf(r(O, O, I, H), r(O, H, H, I), r(H, H, I, I))
        ),
        4 to listOf(
            listOf(r(O, O, H, H), r(H, O, I, H), r(O, H, H, I), r(H, H, I, I)),
            listOf(r(O, O, I, B), r(O, B, A, I), r(A, B, B, I), r(B, B, I, I)),
            listOf(r(O, O, B, I), r(B, O, I, A), r(B, A, I, B), r(B, B, I, I)),
            listOf(r(O, O, Q, I), r(Q, O, H, I), r(H, O, T, I), r(T, O, I, I))
        ),
        5 to listOf(
            listOf(r(O, O, H, H), r(H, O, I, H), r(O, H, A, I), r(A, H, B, I), r(B, H, I, I)),
            listOf(r(O, O, H, H), r(O, H, H, I), r(H, O, I, A), r(H, A, I, B), r(H, B, I, I)),
            listOf(r(O, O, I, H), r(O, H, H, T), r(H, H, I, T), r(O, T, H, I), r(H, T, I, I))
        )
    )

    private val slanted = listOf(
        listOf(floatArrayOf(O, O, .6f, O, .4f, I, O, I), floatArrayOf(.6f, O, I, O, I, I, .4f, I)),
        listOf(floatArrayOf(O, O, I, O, I, .4f, O, .6f), floatArrayOf(O, .6f, I, .4f, I, I, O, I))
    )

    fun getCollageLayout(type: Int, pieceCount: Int, theme: Int): CollageLayout =
        CollageLayout(if (type == 1) slanted[theme] else straight.getValue(pieceCount)[theme])
}
