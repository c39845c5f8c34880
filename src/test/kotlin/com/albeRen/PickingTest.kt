/*
 * Robolectric tests of picking images on MainActivity's grids. Each test writes coloured sample
 * JPEGs, launches the activity through TestSupport, and taps cells and the action-bar button. It
 * then checks selection marks, toasts, the editor's arguments and the preview. Each check follows
 * TestSupport.idle, which drains the main looper so that background image loads can post back.
 */
package com.albeRen

import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.loader.app.LoaderManager
import androidx.recyclerview.widget.RecyclerView
import com.albeRen.edit.collage.CollageEditFragment
import com.albeRen.main.ImageAdapter
import com.albeRen.main.MainActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PickingTest {

    /**
     * Takes the fragment at index page as that page's screen; requireView throws if its view does
     * not exist yet.
     */
    private fun grid(activity: MainActivity, page: Int): RecyclerView =
        activity.supportFragmentManager.fragments[page].requireView().findViewById(R.id.rv_image)

    /**
     * Throws if the grid has no laid-out holder at that position, so callers wait with
     * TestSupport.idle first.
     */
    private fun cell(activity: MainActivity, page: Int, position: Int) =
        grid(activity, page).findViewHolderForAdapterPosition(position) as ImageAdapter.ViewHolder

    /** The strongest channel of the image's centre: 0 red, 1 green, 2 blue. */
    private fun color(view: ImageView): Int {
        val bitmap = (view.drawable as BitmapDrawable).bitmap
        val pixel = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
        // A blue centre such as (0, 0, 254) gives 2; on a tie the lower channel wins, since
        // indexOf takes the first maximum.
        return listOf(Color.red(pixel), Color.green(pixel), Color.blue(pixel)).let { it.indexOf(it.max()) }
    }

    private fun nextStep(activity: MainActivity) {
        activity.supportActionBar!!.customView.findViewById<View>(R.id.tv_btn).performClick()
        TestSupport.idle()
    }

    @Test
    fun collagePickingOpensTheEditorWithThePathsInSelectionOrder() {
        val images = TestSupport.sampleImages(3)
        // A GIF copy of the red image, written now and so the newest file; the grid must still
        // count three, so it leaves the GIF out.
        File(images[0].parentFile, "moving.gif").writeBytes(images[0].readBytes())
        val activity = TestSupport.launch()
        assertTrue(TestSupport.idle { grid(activity, 0).adapter!!.itemCount == 3 })
        // Newest first: the blue image was written last.
        assertTrue(TestSupport.idle { cell(activity, 0, 0).img_photo.drawable is BitmapDrawable })
        assertEquals(2, color(cell(activity, 0, 0).img_photo))

        // The red image at the bottom (images[0], the oldest) is tapped before the blue one at the
        // top, and the editor must get the paths in that tap order.
        cell(activity, 0, 2).img_photo.performClick()
        cell(activity, 0, 0).img_photo.performClick()
        TestSupport.idle()
        assertEquals(View.VISIBLE, cell(activity, 0, 2).img_selected.visibility)
        assertEquals(View.VISIBLE, cell(activity, 0, 0).img_tick.visibility)
        assertEquals(View.GONE, cell(activity, 0, 1).img_selected.visibility)
        nextStep(activity)

        val editor = activity.supportFragmentManager.findFragmentByTag("CollageEditFragment")!!
        assertEquals(listOf(images[0].absolutePath, images[2].absolutePath),
            editor.requireArguments().getStringArrayList("photoPath"))
    }

    @Test
    fun collagePickingRefusesTooManyTooFewAndDeniedPermission() {
        TestSupport.sampleImages(6)
        val activity = TestSupport.launch()
        TestSupport.idle { grid(activity, 0).adapter!!.itemCount == 6 }
        cell(activity, 0, 0).img_photo.performClick()
        nextStep(activity)
        assertEquals("最少要選擇2張圖片", ShadowToast.getTextOfLatestToast())
        // With position 0 already picked, these five taps make six picks: the last is refused with
        // a toast and cell 5 stays unmarked.
        for (position in 1..5) cell(activity, 0, position).img_photo.performClick()
        TestSupport.idle()
        assertEquals("最多只能選擇5張圖片", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, cell(activity, 0, 5).img_selected.visibility)

        // A change in the media store reloads the grid: each image once.
        TestSupport.sampleImages(7)
        // sampleImages(7) rewrote sample0 to sample5 and added sample6; after the content change,
        // loader 0 queries again and the count must reach 7, not 13.
        LoaderManager.getInstance(activity).getLoader<Cursor>(0)!!.onContentChanged()
        assertTrue(TestSupport.idle { grid(activity, 0).adapter!!.itemCount != 6 })
        assertEquals(7, grid(activity, 0).adapter!!.itemCount)

        // Permissions are denied at launch and the request is then refused, which must give a
        // toast and an empty grid.
        val denied = TestSupport.launch(granted = false)
        TestSupport.answerPermissions(denied, allow = false)
        assertEquals("權限尚未開啟", ShadowToast.getTextOfLatestToast())
        assertEquals(0, grid(denied, 0).adapter!!.itemCount)
    }

    @Test
    fun galleryPreviewsTheNewestAndThenTheTappedImage() {
        TestSupport.sampleImages(3)
        val activity = TestSupport.launch()
        // Tab 1's preview is expected to open on the newest image (blue, 2) with its cell marked.
        activity.findViewById<TabLayout>(R.id.tl_function).getTabAt(1)!!.select()
        val preview = activity.supportFragmentManager.fragments[1].requireView().findViewById<ImageView>(R.id.img_preview)
        assertTrue(TestSupport.idle { preview.drawable is BitmapDrawable })
        assertEquals("人臉", TestSupport.title(activity))
        assertEquals(2, color(preview))
        assertEquals(View.VISIBLE, cell(activity, 1, 0).img_selected.visibility)

        cell(activity, 1, 2).img_photo.performClick()
        // The wait is on the colour, since the preview already holds a drawable from the blue
        // image.
        assertTrue(TestSupport.idle { color(preview) == 0 })
        assertEquals(View.GONE, cell(activity, 1, 0).img_selected.visibility)
        assertEquals(View.VISIBLE, cell(activity, 1, 2).img_selected.visibility)

        // Back on the tab, the grid still lists every image.
        for (tab in listOf(0, 1)) activity.findViewById<TabLayout>(R.id.tl_function).getTabAt(tab)!!.select()
        TestSupport.idle()
        assertEquals(3, grid(activity, 1).adapter!!.itemCount)
    }

    @Test
    fun aReusedCellShowsOnlyItsNewImage() {
        val files = TestSupport.sampleImages(2)
        val app = RuntimeEnvironment.getApplication()
        // Built without an activity and with idle listeners, so only binding and image loading
        // run.
        val adapter = ImageAdapter(app, ArrayList(files.map { it.path }), 0, object : ImageAdapter.ImagePickerListener {
            override fun onItemClick(position: Int) {}
            override fun onItemSelected(position: Int) {}
            override fun onItemDeselected(position: Int) {}
        })
        val (reused, other) = List(2) { adapter.onCreateViewHolder(FrameLayout(app), 0) }
        adapter.onBindViewHolder(reused, 1)
        assertTrue(TestSupport.idle { reused.img_photo.drawable is BitmapDrawable })
        // Bound to the red image and, before it arrives, to the green one again.
        adapter.onBindViewHolder(reused, 0)
        adapter.onBindViewHolder(reused, 1)
        adapter.onBindViewHolder(other, 0)
        assertTrue(TestSupport.idle { other.img_photo.drawable is BitmapDrawable })
        // Other shows red (0) while reused keeps green (1): the red bind made before its rebind to
        // green must not replace it.
        assertEquals(0 to 1, color(other.img_photo) to color(reused.img_photo))
    }
}
