/*
 * Drives the capture pages of MainActivity under Robolectric: each test launches the activity
 * through TestSupport, opens a capture tab by clicking its TabLayout position and inspects the
 * CaptureViewFragment's view. Position 2 is checked as the photo page and position 3 as the video
 * page. Both flows switch lens, tap the shutter and read back the one file written to the DCIM
 * folder held in `saved`. Every helper that clicks then calls TestSupport.idle, so queued work
 * runs before the next assertion. The permission test expects no preview surface and no file when
 * permissions are refused.
 */
package com.albeRen

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.view.TextureView
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.albeRen.edit.photo.PhotoEditFragment
import com.albeRen.main.CaptureViewFragment
import com.albeRen.main.MainActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CaptureTest {

    /**
     * All three tests read this folder; single() in the capture tests fails if more than one file
     * is in it, and the permission test accepts it absent or empty.
     */
    private val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "AlbeRen")

    /** Taps the tab and returns the capture page. */
    private fun openTab(activity: MainActivity, position: Int): View {
        // getTabAt gives null for a position past the last tab, and !! turns that into a failure;
        // idle() runs before the lookup so the tab switch has attached the CaptureViewFragment.
        activity.findViewById<TabLayout>(R.id.tl_function).getTabAt(position)!!.view.performClick()
        TestSupport.idle()
        return activity.supportFragmentManager.fragments.first { it is CaptureViewFragment }.requireView()
    }

    /**
     * Clicks a child of this page by id and drains the looper, so the assertions that follow see
     * the new state.
     */
    private fun View.tap(id: Int) {
        findViewById<View>(id).performClick()
        TestSupport.idle()
    }

    /**
     * Icons are compared by the resource id their drawable was created from, read through the
     * Robolectric drawable shadow, not by pixels.
     */
    private fun View.icon(id: Int) = shadowOf(findViewById<ImageButton>(id).drawable).createdFromResId

    @Test
    fun photoCaptureSavesAndOpensTheEditor() {
        val activity = TestSupport.launch()
        val page = openTab(activity, 2)
        assertEquals("拍攝", TestSupport.title(activity))
        assertNotNull(page.findViewById<TextureView>(R.id.textureView).surfaceTexture)
        assertEquals(View.GONE, page.findViewById<View>(R.id.tv_time).visibility)
        assertEquals(R.drawable.ic_camera_capture, page.icon(R.id.ib_capture))

        // Taps starting from the freshly opened page must give on, auto, off in exactly that
        // order.
        for (icon in listOf(R.drawable.ic_flash_on, R.drawable.ic_flash_auto, R.drawable.ic_flash_off)) {
            page.tap(R.id.ib_flash)
            assertEquals(icon, page.icon(R.id.ib_flash))
        }

        // The lens is switched before capturing so the pixel check at the end can tell which lens
        // produced the frame.
        page.tap(R.id.ib_switch)
        page.tap(R.id.ib_capture)
        // The predicate form of idle gives back a Boolean, so the assertion holds only once
        // PhotoEditFragment is the last fragment after the shutter tap.
        assertTrue(TestSupport.idle { activity.supportFragmentManager.fragments.last() is PhotoEditFragment })
        assertEquals("圖片拍攝成功", ShadowToast.getTextOfLatestToast())
        val photo = saved.listFiles()!!.single()
        // The name must be exactly thirteen digits followed by .jpg, nothing more.
        assertTrue(photo.name.matches(Regex("\\d{13}\\.jpg")))
        val editor = activity.supportFragmentManager.fragments.last()
        // The editor gets the saved file through its "photoFile" argument; File equality compares
        // paths.
        assertEquals(photo, editor.requireArguments().getSerializable("photoFile"))
        // The switched-to front lens gives a blue frame, the back lens a green one.
        val pixel = BitmapFactory.decodeFile(photo.absolutePath).getPixel(10, 10)
        assertTrue(Color.blue(pixel) > Color.green(pixel))
    }

    @Test
    fun videoRecordingCountsStopsAndSaves() {
        val activity = TestSupport.launch()
        val page = openTab(activity, 3)
        val time = page.findViewById<TextView>(R.id.tv_time)
        assertEquals("錄影", TestSupport.title(activity))
        assertEquals(R.drawable.ic_video_capture, page.icon(R.id.ib_capture))
        assertEquals(View.VISIBLE, time.visibility)

        page.tap(R.id.ib_switch)
        page.tap(R.id.ib_capture)
        // One tap starts recording and the timer is polled until it reads 00:02, so recording
        // lasts at least that long before the next tap stops it.
        assertTrue(TestSupport.idle { time.text == "00:02" })
        page.tap(R.id.ib_capture)
        assertEquals("00:00", time.text)
        // The save toast is polled rather than read at once, since it only has to appear some time
        // after the stop.
        assertTrue(TestSupport.idle { ShadowToast.getTextOfLatestToast() == "影片錄製成功" })
        val video = saved.listFiles()!!.single()
        // length() > 0 requires the recording to have content, not only a created file.
        assertTrue(video.name.matches(Regex("\\d{13}\\.mp4")) && video.length() > 0)
        // Recorded through the front lens it was switched to: blue frames.
        val pixel = BitmapFactory.decodeFile(video.absolutePath).getPixel(10, 10)
        assertTrue(Color.blue(pixel) > Color.green(pixel))

        // On the video page the flash goes on, then straight to off; there is no auto step as on
        // the photo page.
        page.tap(R.id.ib_flash)
        assertEquals(R.drawable.ic_flash_on, page.icon(R.id.ib_flash))
        page.tap(R.id.ib_flash)
        assertEquals(R.drawable.ic_flash_off, page.icon(R.id.ib_flash))
    }

    @Test
    fun deniedPermissionsBindNothing() {
        // granted = false starts without the permissions, and answerPermissions then refuses the
        // request the page makes.
        val activity = TestSupport.launch(granted = false)
        val page = openTab(activity, 2)
        TestSupport.answerPermissions(activity, allow = false)
        assertEquals("權限尚未開啟", ShadowToast.getTextOfLatestToast())
        // A null surface texture means no camera preview was bound.
        assertNull(page.findViewById<TextureView>(R.id.textureView).surfaceTexture)
        // The shutter tap must write nothing; listFiles() gives null when the folder was never
        // created, which isNullOrEmpty also accepts.
        page.tap(R.id.ib_capture)
        assertTrue(saved.listFiles().isNullOrEmpty())
    }
}
