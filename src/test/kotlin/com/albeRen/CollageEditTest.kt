/*
 * Tests the collage editor at two levels: whole flows through CollageEditFragment inside
 * MainActivity, and a CollageView driven directly with built bitmaps and synthetic touches.
 * Colours are read by rendering a view into a bitmap with shot and reducing each pixel to a letter
 * with name, so assertions compare letters or sets of letters rather than exact values. The flow
 * test opens the theme and frame panels from rv_mode, checks that cancel restores the preview and
 * confirm keeps it, then saves and compares the save screen's bitmap with the editor. The other
 * tests cover photos that finish loading after the editor is left, and the layout, drawing and
 * touch rules of CollageView and CollageUtils.
 */
package com.albeRen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.albeRen.edit.collage.CollageEditFragment
import com.albeRen.main.MainActivity
import com.albeRen.tools.collage.graphics.CollagePiece
import com.albeRen.tools.collage.ui.CollageView
import com.albeRen.tools.collage.utils.CollageUtils
import com.bumptech.glide.Glide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CollageEditTest {

    /**
     * Set at the start of each test that uses fragment(); lateinit throws if it is read first.
     */
    private lateinit var activity: MainActivity

    /**
     * Fragments are found by tag, so these tags must match the ones the app uses when switching;
     * !! fails the test at once if one is missing.
     */
    private fun fragment(tag: String): Fragment = activity.supportFragmentManager.findFragmentByTag(tag)!!
    /**
     * Draws the view into a fresh bitmap of its current size; the view must already be laid out,
     * since createBitmap throws for a width or height of 0.
     */
    private fun shot(v: View) = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

    /** The nearest of the sample colours, white or nothing (transparent). */
    private fun name(p: Int) = mapOf(Color.RED to "R", Color.GREEN to "G", Color.BLUE to "B", Color.WHITE to "W",
        Color.MAGENTA to "M", Color.CYAN to "C", Color.TRANSPARENT to "-").minByOrNull { (c, _) ->
        listOf(24, 16, 8, 0).sumOf { Math.abs((c shr it and 255) - (p shr it and 255)) }
    }!!.value

    /**
     * Clicks and drains the looper, so the redraw or fragment change caused by the click is in
     * place before the next shot.
     */
    private fun click(v: View) {
        v.performClick()
        TestSupport.idle()
    }

    /**
     * No scroll happens first, so only a position whose holder is already bound can be tapped;
     * otherwise the !! fails.
     */
    private fun tap(list: RecyclerView, position: Int) = click(list.findViewHolderForAdapterPosition(position)!!.itemView)

    @Test
    fun editsCollageThemeFrameAndSaves() {
        // The assertions below expect these three samples to show as red, green and blue.
        val files = TestSupport.sampleImages(3)
        activity = TestSupport.launch()
        val paths = ArrayList(files.map { it.path })
        // The editor reads its photos from the "photoPath" string list and is later found by the
        // tag "CollageEditFragment".
        activity.switchTo(CollageEditFragment(), Bundle().apply { putStringArrayList("photoPath", paths) })
        TestSupport.idle()
        val root = fragment("CollageEditFragment").requireView()
        val view = root.findViewById<View>(R.id.cv_photo)
        val w = view.width
        // Each call renders the view again, so a reading always reflects the current state.
        fun at(x: Int, y: Int) = name(shot(view).getPixel(x, y))
        // Takes the varargs two at a time as x, y; since equal letters collapse in the set,
        // getting all of R, G and B means each photo fills its own area.
        fun colors(vararg xy: Int) = (xy.indices step 2).map { at(xy[it], xy[it + 1]) }.toSet()
        // Pairs (w/6, w/2), (w/2, w/2), (5w/6, w/2): the centres of three columns along the middle
        // row, e.g. (50,150), (150,150), (250,150) for w = 300.
        val columns = intArrayOf(w / 6, w / 2, w / 2, w / 2, w * 5 / 6, w / 2)
        // Pairs (w/2, w/6), (w/2, w/2), (w/2, 5w/6): the centres of three rows down the middle
        // column.
        val rows = intArrayOf(w / 2, w / 6, w / 2, w / 2, w / 2, w * 5 / 6)
        val rgb = setOf("R", "G", "B")
        // A square view lets the same fractions of w serve as x and y.
        assertTrue(w > 200 && view.height == w)
        // One photo per area of three columns, with a 10 px gap at the edge.
        assertTrue(TestSupport.idle { colors(*columns) == rgb })
        // y = 3 lies inside the top gap, where nothing is drawn.
        assertEquals("-", at(w / 6, 3))

        // Position 0 of this list opens the theme panel and position 1 the frame panel.
        val modes = root.findViewById<RecyclerView>(R.id.rv_mode)
        fun theme(position: Int, button: Int) {
            tap(modes, 0)
            val panel = fragment("CollageThemeFragment").requireView()
            // Four themes for three photos, matching the count checked for type 0 in
            // layoutsPiecesAndTouch.
            assertEquals(4, panel.findViewById<RecyclerView>(R.id.rv_theme).adapter!!.itemCount)
            tap(panel.findViewById(R.id.rv_theme), position)
            // The preview is three rows at once.
            assertTrue(TestSupport.idle { colors(*rows) == rgb })
            // The panel's cancel or confirm button decides whether the previewed theme stays.
            click(panel.findViewById(button))
        }
        theme(1, R.id.tv_cancel)
        assertTrue(TestSupport.idle { colors(*columns) == rgb })
        theme(1, R.id.tv_confirm)
        assertTrue(TestSupport.idle { colors(*rows) == rgb })
        // Exactly one back-stack entry remains once the panel closes, so confirming does not leave
        // the panel stacked.
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)

        // No gap, and a corner rounded 40 px.
        fun framed() = assertEquals(listOf("-", at(w / 2, w / 6)), listOf(at(2, 2), at(2, w / 6)))
        fun frame(button: Int) {
            tap(modes, 1)
            val panel = fragment("CollageFrameFragment").requireView()
            // The frame panel opens with the space slider at 20.
            assertEquals(20, panel.findViewById<SeekBar>(R.id.sb_space).progress)
            // Setting progress from code still calls the seek bar's change listener (with fromUser
            // false), so the preview updates without a drag.
            panel.findViewById<SeekBar>(R.id.sb_space).progress = 0
            panel.findViewById<SeekBar>(R.id.sb_radian).progress = 20
            TestSupport.idle()
            framed()
            click(panel.findViewById(button))
        }
        frame(R.id.tv_cancel)
        // After cancel the gap is back: (2, w/6) is empty, and (12, 12), just past the 10 px gap
        // with square corners, shows the top photo.
        assertEquals(listOf("-", at(w / 2, w / 6)), listOf(at(2, w / 6), at(12, 12)))
        frame(R.id.tv_confirm)
        framed()
        // Kept as the reference for comparing with the saved image.
        val kept = shot(view)

        // The action-bar button opens the save screen with the rendered collage.
        click(activity.supportActionBar!!.customView.findViewById(R.id.tv_btn))
        val saved = (fragment("PhotoSaveFragment").requireView().findViewById<ImageView>(R.id.img_photo).drawable as BitmapDrawable).bitmap
        // The saved image is as wide as the fl_collage container, so the same x, y can be read in
        // both bitmaps.
        assertEquals(root.findViewById<View>(R.id.fl_collage).width, saved.width)
        for ((x, y) in listOf(2 to 2, 2 to w / 6, w / 2 to w / 6, w / 2 to w / 2, w / 2 to w * 5 / 6))
            // Pixels transparent in the editor must come out white in the saved image; every other
            // letter must match.
            assertEquals(name(kept.getPixel(x, y)).replace("-", "W"), name(saved.getPixel(x, y)))
    }

    @Test
    fun photosArrivingAfterTheEditorIsLeft() {
        val files = TestSupport.sampleImages(2)
        activity = TestSupport.launch()
        // Pausing Glide holds the photo loads, so they cannot finish before the editor is left.
        Glide.with(activity).pauseRequests()
        activity.switchTo(CollageEditFragment(), Bundle().apply { putStringArrayList("photoPath", ArrayList(files.map { it.path })) })
        TestSupport.idle()
        // The save screen is opened while the loads are still held.
        click(activity.supportActionBar!!.customView.findViewById(R.id.tv_btn))
        // The loads end while the save screen is shown; back in the editor the photos are there.
        Glide.with(activity).resumeRequests()
        // The loads run off the main thread, so a real sleep gives them time before the looper is
        // drained.
        Thread.sleep(1000)
        TestSupport.idle()
        // Back pops the save screen and returns to the editor that was left.
        activity.onBackPressed()
        val view = fragment("CollageEditFragment").requireView().findViewById<View>(R.id.cv_photo)
        // With two photos side by side, probes at a quarter and three quarters of the width, half
        // height, must show both colours.
        assertTrue(TestSupport.idle { listOf(1, 3).map { name(shot(view).getPixel(view.width * it / 4, view.height / 2)) }.toSet() == setOf("R", "G") })
    }

    @Test
    fun layoutsPiecesAndTouch() {
        // Layouts per photo count as CollageThemeFragment lists them; type 1 is the slanted pair for two.
        for ((type, count, themes) in listOf(Triple(0, 2, 2), Triple(0, 3, 4), Triple(0, 4, 4), Triple(0, 5, 3), Triple(1, 2, 2))) {
            // One layout per theme index for each type and photo count.
            val layouts = (0 until themes).map { CollageUtils.getCollageLayout(type, count, it) }
            assertTrue(layouts.all { it.areaCount == count })
            // corners(i, 1f, 1f) gives an area's corners in a unit box; counting distinct per-area
            // lists proves that no two themes share a geometry.
            assertEquals(themes, layouts.map { l -> (0 until count).map { l.corners(it, 1f, 1f).toList() } }.distinct().size)
        }

        // Two columns of 100x200; the left photo is red | blue with green edge columns.
        val photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        // 200x100: red over x 2..100, blue over 100..198, and the 2 px left at each side stays
        // green.
        Canvas(photo).apply {
            drawColor(Color.GREEN)
            drawRect(2f, 0f, 100f, 100f, Paint().apply { color = Color.RED })
            drawRect(100f, 0f, 198f, 100f, Paint().apply { color = Color.BLUE })
        }
        // Built outside any activity, so layout() is called by hand to give it a 200x200 size.
        val view = CollageView(RuntimeEnvironment.getApplication())
        view.setPuzzleLayout(CollageUtils.getCollageLayout(0, 2, 0))
        view.layout(0, 0, 200, 200)
        // Layout (0, 2, 0) has two areas, so the cyan third piece has none to go into.
        for (p in listOf(photo, solid(Color.MAGENTA), solid(Color.CYAN))) view.addPiece(p)
        fun at(x: Int, y: Int = 50) = name(shot(view).getPixel(x, y))
        // Cropped to cover, centred; the third photo finds no area.
        assertEquals(listOf("R", "B", "M"), listOf(at(40), at(60), at(150)))
        // Sampling every 5 px along the diagonal finds no cyan, so the extra piece is never drawn.
        assertTrue((0 until 200 step 5).none { at(it, it) == "C" })

        // Positions passed to the selection listener, in order.
        val picked = ArrayList<Int>()
        view.apply {
            piecePadding = 10f
            setNeedDrawLine(true)
            setNeedDrawOuterLine(true)
            setLineSize(4)
            setLineColor(Color.CYAN)
            setSelectedLineColor(Color.RED)
            setHandleBarColor(Color.BLUE)
            setTouchEnable(true)
            setOnPieceSelectedListener(object : CollageView.OnPieceSelectedListener {
                override fun onPieceSelected(piece: CollagePiece, position: Int) { picked.add(position) }
            })
        }
        // Each call sends one event whose down time is 0; y defaults to 100, half the height.
        fun touch(action: Int, x: Float, y: Float = 100f) = view.dispatchTouchEvent(
            MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
        // x 150 is in the right area, index 1.
        touch(MotionEvent.ACTION_DOWN, 150f)
        touch(MotionEvent.ACTION_UP, 150f)
        // Lines between areas and round the edge, the gap, the selected outline and its handle bar.
        assertEquals(listOf(1), picked)
        // At y 50: x 100 is the cyan line between areas, x 1 the outer line, x 105 inside the 10
        // px padding, x 110 the red outline of the selected piece and x 130 its magenta photo; at
        // y 100, mid-edge, x 110 hits the blue handle bar.
        assertEquals(listOf("C", "C", "-", "R", "B", "M"), listOf(at(100), at(1), at(105), at(110, 40), at(110, 100), at(130)))

        // Dragging moves the photo; released uncovered, it settles back to cover its area.
        touch(MotionEvent.ACTION_DOWN, 50f)
        // Down at x 50 picks the left piece; moving 20 px right puts at x 65 what was at x 45,
        // still red.
        touch(MotionEvent.ACTION_MOVE, 70f)
        assertEquals("R", at(65))
        // Moving to x 250 pulls the photo 200 px right, far enough to uncover part of its area.
        touch(MotionEvent.ACTION_MOVE, 250f)
        touch(MotionEvent.ACTION_UP, 250f)
        // The left piece, index 0, was picked after the earlier 1.
        assertEquals(listOf(1, 0), picked)
        // Right after release the area is not covered again yet.
        assertEquals("G", at(40))
        TestSupport.idle()
        // Only after idle() has run the settle do x 40 and x 80 both read red.
        assertEquals(listOf("R", "R"), listOf(at(40), at(80)))

        // After the switch to three areas, x 50 is empty: the pieces added for the old layout are
        // not drawn in it.
        view.setPuzzleLayout(CollageUtils.getCollageLayout(0, 3, 0))
        assertEquals("-", at(50))

        // A tap on the bottom right third of a layout for four, 320 px wide, selects it in place.
        view.setPuzzleLayout(CollageUtils.getCollageLayout(0, 4, 2))
        // Laid out again at 320 px, then four copies of the photo fill the four areas.
        view.layout(0, 0, 320, 320)
        repeat(4) { view.addPiece(photo) }
        val before = shot(view)
        // (260, 260) lies in the bottom-right area, index 3.
        touch(MotionEvent.ACTION_DOWN, 260f, 260f)
        touch(MotionEvent.ACTION_UP, 260f, 260f)
        TestSupport.idle()
        assertEquals(listOf(1, 0, 3), picked)
        // The pixel at (250, 290) is the same before and after the tap, so the selection did not
        // move or scale that photo.
        assertEquals(before.getPixel(250, 290), shot(view).getPixel(250, 290))
    }

    /**
     * 50x50 bitmaps of one colour, for pieces that only need to be told apart.
     */
    private fun solid(color: Int) = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
}
