package com.albeRen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.albeRen.edit.photo.PhotoEditFragment
import com.albeRen.main.MainActivity
import com.albeRen.tools.ui.CustomCropView
import com.albeRen.tools.ui.StickerTextView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The photo editor's tools (tab 2): text stickers, crop and paint, used through the screen. */
@RunWith(RobolectricTestRunner::class)
class PhotoToolsTest {
    private lateinit var activity: MainActivity

    private fun <T : View> view(id: Int, tag: String = "PhotoEditFragment"): T =
        activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById(id)

    private fun click(id: Int, tag: String = "PhotoEditFragment") {
        view<View>(id, tag).performClick()
        TestSupport.idle()
    }

    /** Opens a 400x400 photo, top half red, bottom half blue, as the camera does, and shows the tools. */
    private fun open() {
        activity = TestSupport.launch()
        val file = File(activity.cacheDir, "photo.jpg")
        val photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        Canvas(photo).apply { drawColor(Color.BLUE); drawRect(0f, 0f, 400f, 200f, Paint().apply { color = Color.RED }) }
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        activity.switchTo(PhotoEditFragment(), Bundle().apply { putSerializable("photoFile", file) })
        TestSupport.idle()
        tools()
    }

    private fun tools() {
        view<TabLayout>(R.id.tl_edit).getTabAt(2)!!.select()
        TestSupport.idle()
    }

    private fun tap(list: RecyclerView, position: Int, id: Int = View.NO_ID) {
        list.scrollToPosition(position)
        TestSupport.idle()
        val item = list.findViewHolderForAdapterPosition(position)!!.itemView
        (if (id == View.NO_ID) item else item.findViewById(id)).performClick()
        TestSupport.idle()
    }

    /** A finger on [target]: down at the first point, moving through the others, up at the last. */
    private fun touch(vararg points: Pair<Float, Float>, target: View = view(R.id.fl_photo), at: Long = SystemClock.uptimeMillis()) {
        val events = listOf(MotionEvent.ACTION_DOWN to points[0]) +
            points.drop(1).map { MotionEvent.ACTION_MOVE to it } + (MotionEvent.ACTION_UP to points.last())
        events.forEachIndexed { i, (action, p) ->
            MotionEvent.obtain(at, at + i * 10L, action, p.first, p.second, 0).also { target.dispatchTouchEvent(it) }.recycle()
        }
        TestSupport.idle()
    }

    private fun picture(v: View) = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    private fun shown() = (view<ImageView>(R.id.img_photo).drawable as BitmapDrawable).bitmap
    private fun assertNear(expected: RectF, actual: RectF) = assertTrue("$actual", listOf(expected.left - actual.left,
        expected.top - actual.top, expected.right - actual.right, expected.bottom - actual.bottom).all { Math.abs(it) < 0.5f })
    private fun isRed(pixel: Int) = Color.red(pixel) > 200 && Color.blue(pixel) < 60
    private fun isBlue(pixel: Int) = Color.blue(pixel) > 200 && Color.red(pixel) < 60

    /** Top-left corner of a sticker's bubble centred at (x, y): the walk out from its centre over drawn pixels. */
    private fun corner(p: Bitmap, x: Int, y: Int): Pair<Int, Int> {
        var left = x
        while (Color.alpha(p.getPixel(left - 1, y)) != 0) left--
        var top = y
        while (Color.alpha(p.getPixel(x, top - 1)) != 0) top--
        return left to top
    }

    /** Whether the sticker centred at (x, y) shows its frame: its delete handle sticks out past the corner. */
    private fun framed(sticker: View, x: Int, y: Int): Boolean {
        val p = picture(sticker)
        val (left, top) = corner(p, x, y)
        return p.getPixel(left - 6, top - 6) != 0
    }

    @Test
    fun addsEditsMovesAndDeletesTextStickers() {
        open()
        click(R.id.tv_text)
        val dialog = ShadowDialog.getLatestDialog()
        val field = dialog.findViewById<EditText>(R.id.ed_text)
        val confirm = dialog.findViewById<View>(R.id.tv_confirm)
        assertTrue(dialog.isShowing)
        assertEquals("" to View.GONE, field.text.toString() to confirm.visibility)
        field.setText("Hi")
        assertEquals(View.VISIBLE, confirm.visibility)
        field.setText("")
        assertEquals(View.GONE, confirm.visibility)
        field.setText("Hi")
        confirm.performClick()
        TestSupport.idle()
        val layer = view<ViewGroup>(R.id.cl_sticker)
        val a = layer.getChildAt(0) as StickerTextView
        assertEquals("Hi", a.text)
        assertFalse(dialog.isShowing)

        // A double tap asks for the text again, starting from it.
        val c = layer.width / 2f
        val t = SystemClock.uptimeMillis()
        touch(c to c, at = t)
        touch(c to c, at = t + 100)
        assertTrue(dialog.isShowing)
        assertEquals("Hi", field.text.toString())
        dialog.findViewById<View>(R.id.tv_cancel).performClick()

        // A second sticker: the dialog starts empty, not with the default text; only the new one is framed.
        tools()
        click(R.id.tv_text)
        assertEquals("", field.text.toString())
        dialog.findViewById<View>(R.id.tv_cancel).performClick()
        val b = layer.getChildAt(1) as StickerTextView
        assertEquals("雙擊輸入文字", b.text)
        val ci = c.toInt()
        assertFalse(framed(a, ci, ci))
        assertTrue(framed(b, ci, ci))

        // b is dragged down; a tap where it was reaches a, which is framed and brought to the top.
        touch(c to c, c to c + 80)
        touch(c to c)
        assertFalse(framed(b, ci, ci + 80))
        assertTrue(framed(a, ci, ci))
        assertSame(a, layer.getChildAt(1))

        // a's delete handle removes it.
        val (x, y) = corner(picture(a), ci, ci)
        touch(x.toFloat() to y.toFloat())
        assertEquals(1, layer.childCount)
        assertSame(b, layer.getChildAt(0))
    }

    @Test
    fun cropsThePhotoToTheFrame() {
        open()
        click(R.id.tv_crop)
        val crop = view<CustomCropView>(R.id.view_crop)
        val w = crop.width.toFloat()
        assertNear(RectF(0f, 0f, w, w), crop.getCropRect())
        // 16:9, dragged down as far as it goes: the lower 9/16 of the photo.
        tap(view(R.id.rv_ratio, "CropFragment"), 4)
        touch(w / 2 to w / 2, w / 2 to w * 2)
        assertEquals(w * 7 / 16, crop.getCropRect().top, 0.5f)
        click(R.id.tv_confirm, "CropFragment")
        val cropped = shown()
        assertEquals(1200, cropped.width)
        assertEquals(675f, cropped.height.toFloat(), 1f)
        assertTrue(isRed(cropped.getPixel(600, 10)) && isBlue(cropped.getPixel(600, 600)))
        assertEquals(View.GONE, crop.visibility)

        // Cancel leaves the photo as it was.
        tools()
        click(R.id.tv_crop)
        tap(view(R.id.rv_ratio, "CropFragment"), 1)
        click(R.id.tv_cancel, "CropFragment")
        assertSame(cropped, shown())
        assertNull(activity.supportFragmentManager.findFragmentByTag("CropFragment"))
    }

    @Test
    fun cropFrameKeepsItsRatioAndStaysOnThePhoto() {
        open()
        click(R.id.tv_crop)
        val crop = view<CustomCropView>(R.id.view_crop)
        val ratios = view<RecyclerView>(R.id.rv_ratio, "CropFragment")
        val w = crop.width.toFloat()
        // Each ratio gives the largest centred frame of that shape.
        for ((i, ratio) in listOf(1f, 4f / 3, 3f / 4, 16f / 9, 9f / 16).withIndex()) {
            tap(ratios, i + 1)
            val f = crop.getCropRect()
            assertEquals(ratio, f.width() / f.height(), 0.01f)
            assertEquals(w, maxOf(f.width(), f.height()), 0.5f)
            assertNear(RectF(f).apply { offsetTo(w / 2 - f.width() / 2, w / 2 - f.height() / 2) }, f)
        }
        // 16:9: corners keep the ratio, the opposite corner stays put, and the frame stops at the photo's edge.
        tap(ratios, 4)
        val f = crop.getCropRect()
        touch(f.right - 2 to f.bottom - 2, f.right - 42 to f.bottom - 12)
        val g = crop.getCropRect()
        assertEquals(16f / 9, g.width() / g.height(), 0.01f)
        assertNear(RectF(f.left, f.top, g.right, g.bottom), g)
        assertTrue(g.width() < f.width())
        touch(g.right to g.bottom, w + 200 to w + 200)
        assertNear(f, crop.getCropRect())
        // Free: a corner moves on its own; moving the frame stops at the edge.
        tap(ratios, 0)
        touch(1f to 1f, 50f to 20f)
        assertNear(RectF(50f, 20f, w, w), crop.getCropRect())
        touch(w / 2 to w / 2, -200f to -200f)
        assertNear(RectF(0f, 0f, w - 50, w - 20), crop.getCropRect())
    }

    @Test
    fun paintsInTheChosenColourAndWidth() {
        open()
        click(R.id.tv_paint)
        val paint = view<View>(R.id.view_paint)
        val brush = view<View>(R.id.img_paint, "PaintFragment")
        click(R.id.img_color, "PaintFragment")
        tap(view(R.id.rv_color, "PaintFragment"), 4, R.id.img_color)
        brush.performClick()
        val bar = view<View>(R.id.sb_paintSize, "PaintFragment")
        val x20 = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * 0.4f
        touch(1f to 5f, x20 to 5f, target = bar)
        touch(20f to 50f, 200f to 50f)
        var p = picture(paint)
        assertEquals(0xFF2196F3.toInt(), p.getPixel(100, 50))
        assertTrue(p.getPixel(100, 57) != 0 && p.getPixel(100, 63) == 0)
        // The paint button turns the eraser on.
        brush.performClick()
        touch(100f to 20f, 100f to 80f)
        assertEquals(0, picture(paint).getPixel(100, 50))
        click(R.id.tv_confirm, "PaintFragment")
        p = picture(paint)
        assertTrue(p.getPixel(60, 50) != 0 && p.getPixel(100, 50) == 0)

        // Strokes of a cancelled session are dropped; kept ones stay.
        tools()
        click(R.id.tv_paint)
        touch(20f to 150f, 200f to 150f)
        assertTrue(isRed(picture(paint).getPixel(100, 150)))
        click(R.id.tv_cancel, "PaintFragment")
        p = picture(paint)
        assertTrue(p.getPixel(100, 150) == 0 && p.getPixel(60, 50) != 0)

        // The saved picture shows what was kept.
        activity.supportActionBar!!.customView.findViewById<View>(R.id.tv_btn).performClick()
        TestSupport.idle()
        val saved = (view<ImageView>(R.id.img_photo, "PhotoSaveFragment").drawable as BitmapDrawable).bitmap
        assertEquals(0xFF2196F3.toInt(), saved.getPixel(60, 50))
    }

    @Test
    fun cancelRestoresTheDrawingFromBeforeTheSession() {
        open()
        val paint = view<View>(R.id.view_paint)
        // A first session cancelled leaves nothing.
        click(R.id.tv_paint)
        touch(20f to 50f, 200f to 50f)
        click(R.id.tv_cancel, "PaintFragment")
        assertTrue(picture(paint).sameAs(Bitmap.createBitmap(paint.width, paint.height, Bitmap.Config.ARGB_8888)))
        // Kept strokes erased in a cancelled session come back.
        tools()
        click(R.id.tv_paint)
        touch(20f to 50f, 200f to 50f)
        click(R.id.tv_confirm, "PaintFragment")
        val kept = picture(paint)
        tools()
        click(R.id.tv_paint)
        view<View>(R.id.img_paint, "PaintFragment").performClick()
        touch(100f to 20f, 100f to 80f)
        assertEquals(0, picture(paint).getPixel(100, 50))
        click(R.id.tv_cancel, "PaintFragment")
        assertTrue(picture(paint).sameAs(kept))
        // Outside a session, a finger draws nothing.
        touch(20f to 150f, 200f to 150f)
        assertTrue(picture(paint).sameAs(kept))
    }
}
