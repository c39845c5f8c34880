/*
 * Runs the photo editor and its save screen inside MainActivity. openEditor writes a JPEG with an
 * EXIF rotation into the cache, passes it as "photoFile" and returns the tagged editor fragment.
 * The first test checks the upright 1200x1200 display, the filter thumbnails, that a filter
 * survives a crop and that the save preview shows the filtered look. The second saves to the DCIM
 * folder and walks the share list, first with no target apps and then with each one registered in
 * the package manager. Colours are compared loosely through isRed, isBlue and near because JPEG
 * compression shifts values.
 */
package com.albeRen

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.albeRen.edit.photo.PhotoEditFragment
import com.albeRen.main.MainActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoEditSaveTest {

    /**
     * Assigned by openEditor, which both tests call first.
     */
    private lateinit var activity: MainActivity

    private fun fragment(tag: String): Fragment = activity.supportFragmentManager.findFragmentByTag(tag)!!
    /**
     * The editor and the save screen both show their image in img_photo; the cast fails if
     * anything but a BitmapDrawable is set.
     */
    private fun shown(fragment: Fragment) =
        (fragment.requireView().findViewById<ImageView>(R.id.img_photo).drawable as BitmapDrawable).bitmap
    private fun actionBar(id: Int) = activity.supportActionBar!!.customView.findViewById<View>(id)
    /**
     * Thresholds instead of exact colours, since the photo went through JPEG.
     */
    private fun isRed(pixel: Int) = Color.red(pixel) > 200 && Color.blue(pixel) < 60
    private fun isBlue(pixel: Int) = Color.blue(pixel) > 200 && Color.red(pixel) < 60
    /**
     * Only red, green and blue are compared, each within 11: (200, 30, 40) is near (210, 25, 45)
     * but not (215, 30, 40); alpha in bits 24..31 is ignored.
     */
    private fun near(a: Int, b: Int) = listOf(16, 8, 0).all { Math.abs((a shr it and 255) - (b shr it and 255)) < 12 }

    /**
     * Scrolls first so the holder at position is bound; an off-screen position has no holder and
     * the !! fails.
     */
    private fun item(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        TestSupport.idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun tap(list: RecyclerView, position: Int) {
        item(list, position).performClick()
        TestSupport.idle()
    }

    /** A 400x200 photo stored sideways (left half red, right half blue) whose EXIF says turn it 90°, opened as the camera does. */
    private fun openEditor(): Fragment {
        activity = TestSupport.launch()
        // Laid out sideways: x 0..200 red, 200..400 blue, with EXIF then saying to turn it.
        val photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        Canvas(photo).apply {
            drawColor(Color.BLUE)
            drawRect(0f, 0f, 200f, 200f, Paint().apply { color = Color.RED })
        }
        val file = File(activity.cacheDir, "sideways.jpg")
        // Written as JPEG at quality 95; the orientation tag is added afterwards and written into
        // the file by saveAttributes.
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        ExifInterface(file).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        activity.switchTo(PhotoEditFragment(), Bundle().apply { putSerializable("photoFile", file) })
        TestSupport.idle()
        return fragment("PhotoEditFragment")
    }

    @Test
    fun editsPhotoWithFilters() {
        val editor = openEditor()
        // Upright: the red half is on top.
        val original = shown(editor)
        // Shown as 1200x1200 whatever the 400x200 source.
        assertEquals(1200 to 1200, original.width to original.height)
        // (900, 150) in the upper part must be red and (300, 1050) in the lower part blue.
        assertTrue(isRed(original.getPixel(900, 150)) && isBlue(original.getPixel(300, 1050)))

        val filters = editor.requireView().findViewById<RecyclerView>(R.id.rv_filter)
        val count = filters.adapter!!.itemCount
        // More than three filters, so positions 0 and 1 exist and the comparisons cover a real
        // set.
        assertTrue(count > 3)
        // Each row is scrolled into view before its label and thumbnail are read.
        val thumbs = (0 until count).map { position ->
            item(filters, position).let {
                it.findViewById<TextView>(R.id.tv_category).text.toString() to
                    (it.findViewById<ImageView>(R.id.img_photo).drawable as BitmapDrawable).bitmap
            }
        }
        assertEquals("Normal", thumbs[0].first)
        // No two filters share a label.
        assertEquals(count, thumbs.map { it.first }.distinct().size)
        // Every thumbnail outlives the shared one the editor recycles, and each filter shows its own look.
        assertTrue(thumbs.all { !it.second.isRecycled && it.second.width == 100 })
        // The Normal thumbnail keeps the photo: (50, 10) near its top is red.
        assertTrue(isRed(thumbs[0].second.getPixel(50, 10)))
        // sameAs compares size, config and pixels, so every other filter must change at least one
        // pixel.
        assertTrue(thumbs.drop(1).all { !it.second.sameAs(thumbs[0].second) })

        tap(filters, 1)
        assertFalse(shown(editor).sameAs(original))
        tap(filters, 0)
        // Going back to Normal gives exactly the original pixels again.
        assertTrue(shown(editor).sameAs(original))
        tap(filters, 1)
        val filtered = shown(editor)
        // A crop keeps the filter.
        editor.requireView().findViewById<TabLayout>(R.id.tl_edit).getTabAt(2)!!.select()
        editor.requireView().findViewById<View>(R.id.tv_crop).performClick()
        TestSupport.idle()
        fragment("CropFragment").requireView().findViewById<View>(R.id.tv_confirm).performClick()
        TestSupport.idle()
        // The same point still shows the filtered colour within the tolerance of near.
        assertTrue(near(filtered.getPixel(900, 150), shown(editor).getPixel(900, 150)))

        actionBar(R.id.tv_btn).performClick()
        TestSupport.idle()
        val preview = shown(fragment("PhotoSaveFragment"))
        // Three quarters across and an eighth down is the same relative spot as (900, 150) in a
        // 1200 image.
        val seen = preview.getPixel(preview.width * 3 / 4, preview.height / 8)
        assertTrue(near(filtered.getPixel(900, 150), seen) && !near(original.getPixel(900, 150), seen))
    }

    @Test
    fun savesAndSharesTheEditedPhoto() {
        openEditor()
        actionBar(R.id.tv_btn).performClick()
        TestSupport.idle()
        val preview = shown(fragment("PhotoSaveFragment"))

        // img_next2 saves; the check polls until any toast is shown.
        actionBar(R.id.img_next2).performClick()
        assertTrue(TestSupport.idle { ShadowToast.getTextOfLatestToast() != null })
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "AlbeRen")
            .listFiles()!!.single()
        assertEquals("已儲存至${saved.absolutePath}", ShadowToast.getTextOfLatestToast())
        val options = BitmapFactory.Options()
        // Same width as the preview, and outMimeType shows the file decodes as JPEG.
        assertTrue(BitmapFactory.decodeFile(saved.path, options).width == preview.width)
        assertEquals("image/jpeg", options.outMimeType)

        // Instagram not installed yet: a hint instead of a share.
        val app = RuntimeEnvironment.getApplication()
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for a started
        // intent that nothing handles, as on a device without the app.
        shadowOf(app).checkActivities(true)
        val platforms = fragment("PhotoSaveFragment").requireView().findViewById<RecyclerView>(R.id.rv_platform)
        tap(platforms, 0)
        assertEquals("尚未安裝此應用程式\n請安裝後再次分享", ShadowToast.getTextOfLatestToast())
        // Nothing was started.
        assertNull(shadowOf(activity).nextStartedActivity)

        // The four share targets, in the order of positions 0 to 3 in the list.
        val packages = listOf("com.instagram.android", "jp.naver.line.android", "com.facebook.katana", "com.facebook.orca")
        for (name in packages) {
            val component = ComponentName(name, "$name.Share")
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND, "image/*").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        // null is appended for position 4, whose share names no package.
        for ((position, name) in (packages + null).withIndex()) {
            tap(platforms, position)
            val sent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_SEND, sent.action)
            assertEquals("image/*", sent.type)
            assertEquals(name, sent.`package`)
            val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // The image goes out as a content URI of the app's provider, not as a file path.
            assertEquals("content" to "com.albeRen.provider", uri.scheme to uri.authority)
            // The streamed image decodes to exactly the preview's pixels.
            assertTrue(BitmapFactory.decodeStream(app.contentResolver.openInputStream(uri)).sameAs(preview))
        }

        // img_next3 leaves the save flow: the back stack is emptied and the page at the checked
        // title is shown.
        actionBar(R.id.img_next3).performClick()
        TestSupport.idle()
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertEquals("拼圖", TestSupport.title(activity))
    }
}
