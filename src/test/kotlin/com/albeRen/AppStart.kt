package com.albeRen

import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start command (README): launches MainActivity through the real manifest and resources,
 * allows the permission it asks for, and shows what the screen holds. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        TestSupport.sampleImages(6)
        val activity = TestSupport.launch(granted = false)
        TestSupport.answerPermissions(activity, allow = true)
        TestSupport.idle { false }
        val tabs = activity.findViewById<TabLayout>(R.id.tl_function)
        println("Action bar title: " + TestSupport.title(activity))
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text.toString() })
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to " + file.absolutePath)
    }
}
