package com.albeRen

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.widget.TextView
import com.albeRen.main.MainActivity
import com.albeRen.stubs.MediaStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Starts the app as the host does, and waits for its background work. */
object TestSupport {

    private var screen: MainActivity? = null
    private val frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)

    val permissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
    )

    /** Writes [count] JPEGs of distinct colours into DCIM/Camera, each a second newer than the last. */
    fun sampleImages(count: Int, colors: IntArray = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA, Color.CYAN)): List<File> {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        dir.mkdirs()
        val start = System.currentTimeMillis() / 1000 * 1000 - 3_600_000
        return (0 until count).map { i ->
            val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).drawColor(colors[i % colors.size])
            val file = File(dir, "sample$i.jpg")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            file.setLastModified(start + i * 1000L)
            file
        }
    }

    /** Registers the media store stand-in, grants the permissions when [granted], and starts MainActivity. */
    fun launch(granted: Boolean = true): MainActivity {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        if (granted) app.grantPermissions(*permissions) else app.denyPermissions(*permissions)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen = activity
        idle()
        return activity
    }

    /** Answers the activity's last permission request as a user tapping allow or deny would. */
    fun answerPermissions(activity: MainActivity, allow: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        val result = if (allow) 0 else -1
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        idle()
    }

    /**
     * Runs the main looper a second of its clock at a time and draws the screen, as a device
     * would (scrolls and animations end), until [until] holds, letting background threads post
     * back; false after 5 s.
     */
    fun idle(until: () -> Boolean = { true }): Boolean {
        val end = System.currentTimeMillis() + 5000
        do {
            repeat(2) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                screen?.window?.decorView?.draw(Canvas(frame))
            }
            if (until()) return true
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        return false
    }

    fun title(activity: MainActivity): String =
        activity.supportActionBar!!.customView.findViewById<TextView>(R.id.tv_title).text.toString()
}
