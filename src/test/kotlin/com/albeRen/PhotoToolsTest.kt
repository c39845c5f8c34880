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
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The photo editor's tools (tab 2): text stickers, crop and paint. */
@RunWith(RobolectricTestRunner::class)
class PhotoToolsTest {
    private lateinit var activity: MainActivity

    private fun <T : View> view(id: Int, tag: String = "PhotoEditFragment"): T =
        activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById(id)

    private fun click(id: Int, tag: String = "PhotoEditFragment") {
        view<View>(id, tag).performClick()
        TestSupport.idle()
    }

    /** Opens a photo (top half red, bottom blue) as the camera does. */
    private fun open() {
        activity = TestSupport.launch()
        val file = File(activity.cacheDir, "photo.jpg")
        val photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        Canvas(photo).apply { drawColor(Color.BLUE); drawRect(0f, 0f, 400f, 200f, Paint().apply { color = Color.RED }) }
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        activity.switchTo(PhotoEditFragment(), Bundle().apply { putSerializable("photoFile", file) })
        TestSupport.idle()
    }

    /** Opens a tool of the tools tab. */
    private fun tool(id: Int) {
        view<TabLayout>(R.id.tl_edit).getTabAt(2)!!.select()
        click(id)
    }

    private fun tap(list: RecyclerView, position: Int, id: Int = View.NO_ID) {
        list.scrollToPosition(position)
        TestSupport.idle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.let { if (id == View.NO_ID) it else it.findViewById(id) }.performClick()
        TestSupport.idle()
    }

    /** A finger on [target]: down at the first point, moving through the others, up at the last. */
    private fun touch(vararg p: Pair<Float, Float>, target: View = view(R.id.fl_photo), at: Long = SystemClock.uptimeMillis()) {
        (listOf(MotionEvent.ACTION_DOWN to p[0]) + p.drop(1).map { MotionEvent.ACTION_MOVE to it } + (MotionEvent.ACTION_UP to p.last()))
            .forEachIndexed { i, (action, xy) -> target.dispatchTouchEvent(MotionEvent.obtain(at, at + i * 10L, action, xy.first, xy.second, 0)) }
        TestSupport.idle()
    }

    private fun picture(v: View) = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    private fun shown(tag: String = "PhotoEditFragment") = (view<ImageView>(R.id.img_photo, tag).drawable as BitmapDrawable).bitmap
    private val blue = 0xFF2196F3.toInt()
    private fun assertNear(e: RectF, a: RectF) =
        assertTrue("$a", listOf(e.left - a.left, e.top - a.top, e.right - a.right, e.bottom - a.bottom).all { Math.abs(it) < 0.5f })

    /** Top-left corner of a sticker's bubble, walking out from its centre (x, y) over drawn pixels. */
    private fun corner(p: Bitmap, x: Int, y: Int): Pair<Int, Int> {
        var left = x
        var top = y
        while (p.getPixel(left - 1, y) != 0) left--
        while (p.getPixel(x, top - 1) != 0) top--
        return left to top
    }

    /** A sticker in edit mode draws its delete handle past its bubble's corner. */
    private fun framed(sticker: View, x: Int, y: Int) = picture(sticker).let { p -> corner(p, x, y).let { (l, t) -> p.getPixel(l - 6, t - 6) != 0 } }

    @Test
    fun textStickers() {
        open()
        tool(R.id.tv_text)
        val dialog = ShadowDialog.getLatestDialog()
        val field = dialog.findViewById<EditText>(R.id.ed_text)
        val confirm = dialog.findViewById<View>(R.id.tv_confirm)
        assertEquals("" to View.GONE, field.text.toString() to confirm.visibility)
        field.setText("Hi")
        assertEquals(View.VISIBLE, confirm.visibility)
        confirm.performClick()
        val layer = view<ViewGroup>(R.id.cl_sticker)
        val a = layer.getChildAt(0) as StickerTextView
        assertEquals("Hi", a.text)

        // A double tap reopens the dialog with the text.
        val c = layer.width / 2f
        val t = SystemClock.uptimeMillis()
        touch(c to c, at = t)
        touch(c to c, at = t + 100)
        assertEquals(true to "Hi", dialog.isShowing to field.text.toString())
        dialog.findViewById<View>(R.id.tv_cancel).performClick()

        // A second sticker: the dialog starts empty, not with the default text; only b is framed.
        tool(R.id.tv_text)
        assertEquals("" to View.GONE, field.text.toString() to confirm.visibility)
        dialog.findViewById<View>(R.id.tv_cancel).performClick()
        val b = layer.getChildAt(1)
        val ci = c.toInt()
        assertEquals(false to true, framed(a, ci, ci) to framed(b, ci, ci))

        // b is dragged away; a tap on its old place reaches a, which is framed and put on top.
        touch(c to c, c to c + 80)
        touch(c to c)
        assertEquals(true to false, framed(a, ci, ci) to framed(b, ci, ci + 80))
        assertSame(a, layer.getChildAt(1))

        // a's delete handle removes it.
        val (x, y) = corner(picture(a), ci, ci)
        touch(x.toFloat() to y.toFloat())
        assertEquals(listOf(b), (0 until layer.childCount).map { layer.getChildAt(it) })
    }

    @Test
    fun crop() {
        open()
        tool(R.id.tv_crop)
        val crop = view<CustomCropView>(R.id.view_crop)
        val w = crop.width.toFloat()
        assertNear(RectF(0f, 0f, w, w), crop.getCropRect())
        // 16:9, dragged down as far as it goes: the lower 9/16 of the photo.
        tap(view(R.id.rv_ratio, "CropFragment"), 4)
        touch(w / 2 to w / 2, w / 2 to w * 2)
        click(R.id.tv_confirm, "CropFragment")
        val cropped = shown()
        assertEquals(1200f to 675f, cropped.width.toFloat() to cropped.height.toFloat().coerceIn(674f, 675f))
        // The red half ends 75 rows down.
        assertTrue(Color.red(cropped.getPixel(600, 60)) > 200 && Color.blue(cropped.getPixel(600, 90)) > 200)

        // Cancel keeps the photo.
        tool(R.id.tv_crop)
        tap(view(R.id.rv_ratio, "CropFragment"), 1)
        click(R.id.tv_cancel, "CropFragment")
        assertSame(cropped, shown())

        // The cut keeps its proportions: the saved square is white above and below it.
        activity.supportActionBar!!.customView.findViewById<View>(R.id.tv_btn).performClick()
        TestSupport.idle()
        val saved = shown("PhotoSaveFragment")
        val x = saved.width / 2
        assertEquals(listOf(Color.WHITE, Color.WHITE), listOf(saved.getPixel(x, x / 5), saved.getPixel(x, x * 9 / 5)))
        assertTrue(Color.blue(saved.getPixel(x, x)) > 200)
    }

    @Test
    fun cropRatios() {
        open()
        tool(R.id.tv_crop)
        val crop = view<CustomCropView>(R.id.view_crop)
        val ratios = view<RecyclerView>(R.id.rv_ratio, "CropFragment")
        val w = crop.width.toFloat()
        // Each ratio gives the largest centred frame of its shape.
        for ((i, ratio) in listOf(1f, 4f / 3, 3f / 4, 16f / 9, 9f / 16).withIndex()) {
            tap(ratios, i + 1)
            val f = crop.getCropRect()
            assertEquals(ratio, f.width() / f.height(), 0.01f)
            assertNear(RectF(f).apply { offsetTo((w - f.width()) / 2, (w - f.height()) / 2) }, f)
            assertEquals(w, maxOf(f.width(), f.height()), 0.5f)
        }
        // A dragged corner keeps the ratio and the opposite corner; the frame stops at the edge.
        tap(ratios, 4)
        val f = crop.getCropRect()
        touch(f.right - 2 to f.bottom - 2, f.right - 42 to f.bottom - 12)
        val g = crop.getCropRect()
        assertEquals(16f / 9, g.width() / g.height(), 0.01f)
        assertNear(RectF(f.left, f.top, f.right - 42, g.bottom), g)
        touch(g.right to g.bottom, w + 200 to w + 200)
        assertNear(f, crop.getCropRect())
        // Free: a corner moves on its own; a moved frame stops at the edge.
        tap(ratios, 0)
        touch(1f to 1f, 50f to 20f)
        assertNear(RectF(50f, 20f, w, w), crop.getCropRect())
        touch(w / 2 to w / 2, -200f to -200f)
        assertNear(RectF(0f, 0f, w - 50, w - 20), crop.getCropRect())
    }

    @Test
    fun paint() {
        open()
        tool(R.id.tv_paint)
        val paint = view<View>(R.id.view_paint)
        click(R.id.img_color, "PaintFragment")
        tap(view(R.id.rv_color, "PaintFragment"), 4, R.id.img_color)
        click(R.id.img_paint, "PaintFragment")
        val bar = view<View>(R.id.sb_paintSize, "PaintFragment")
        touch(1f to 5f, bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * 0.4f to 5f, target = bar)
        touch(20f to 50f, 200f to 50f)
        val p = picture(paint)
        assertEquals(blue, p.getPixel(100, 50))
        assertEquals(true to 0, (p.getPixel(100, 57) != 0) to p.getPixel(100, 63))
        // The paint button turns on the eraser.
        click(R.id.img_paint, "PaintFragment")
        touch(100f to 20f, 100f to 80f)
        click(R.id.tv_confirm, "PaintFragment")
        assertEquals(blue to 0, picture(paint).getPixel(60, 50) to picture(paint).getPixel(100, 50))
        activity.supportActionBar!!.customView.findViewById<View>(R.id.tv_btn).performClick()
        TestSupport.idle()
        assertEquals(blue, shown("PhotoSaveFragment").getPixel(60, 50))
    }

    @Test
    fun paintKeepAndCancel() {
        open()
        val paint = view<View>(R.id.view_paint)
        val blank = picture(paint)
        fun session(vararg steps: () -> Unit, keep: Boolean) {
            tool(R.id.tv_paint)
            steps.forEach { it() }
            click(if (keep) R.id.tv_confirm else R.id.tv_cancel, "PaintFragment")
        }
        val stroke = { touch(20f to 50f, 200f to 50f) }
        session(stroke, keep = false)
        assertTrue(picture(paint).sameAs(blank))
        session(stroke, keep = true)
        val kept = picture(paint)
        // Cancel gives back the kept drawing after erasing or drawing; outside a session a finger draws nothing.
        session({ click(R.id.img_paint, "PaintFragment") }, { touch(100f to 20f, 100f to 80f) }, keep = false)
        assertTrue(picture(paint).sameAs(kept))
        session(stroke, { touch(20f to 150f, 200f to 150f) }, keep = false)
        touch(20f to 100f, 200f to 100f)
        assertTrue(picture(paint).sameAs(kept))
    }
}
