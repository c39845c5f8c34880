/*
 * Robolectric tests of MainActivity's tab bar and pager: selecting tabs and swiping must keep the
 * selected tab, the action-bar title and the pager's scroll in step. swipe feeds a down, five
 * moves and an up either straight to the pager or through the whole window, then waits with
 * TestSupport.idle. Tabs 2 (photo) and 3 (video) share one pager page, so a swipe there switches
 * tabs instead of scrolling. The pager's drag lock and swipe listener are also checked on that
 * page.
 */
package com.albeRen

import android.os.SystemClock
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import com.albeRen.main.MainActivity
import com.albeRen.tools.ui.CustomViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun tabs(activity: MainActivity) = activity.findViewById<TabLayout>(R.id.tl_function)
    private fun pager(activity: MainActivity) = activity.findViewById<ViewPager>(R.id.viewPager)

    /** A finger on the pager, or with [window] through the whole screen as a device delivers it. */
    private fun swipe(activity: MainActivity, fromX: Float, toX: Float, window: Boolean = false) {
        val pager = pager(activity)
        val target = if (window) activity.window.decorView else pager
        // With window, the pager's offset in the window is added so the decor view routes the
        // events down through the pager's parents; otherwise at stays 0, 0 and the pager gets its
        // own coordinates.
        val at = IntArray(2).also { if (window) pager.getLocationInWindow(it) }
        val down = SystemClock.uptimeMillis()
        val y = at[1] + pager.height / 2f
        target.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + fromX, y, 0))
        for (step in 1..5) {
            // Five even steps, 10 ms apart: from 0.9w to 0.1w with w = 1000 the moves go to 740,
            // 580, 420, 260 and 100.
            val x = at[0] + fromX + (toX - fromX) * step / 5
            target.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10L, MotionEvent.ACTION_MOVE, x, y, 0))
        }
        target.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, at[0] + toX, y, 0))
        TestSupport.idle()
    }

    @Test
    fun tabsShowTheirScreensAndTitles() {
        val activity = TestSupport.launch()
        assertEquals("拼圖", TestSupport.title(activity))
        val pager = pager(activity)
        // Tab 0 comes last, so the loop also checks the way back from the video tab to the first
        // page.
        for ((position, title) in listOf(1 to "人臉", 2 to "拍攝", 3 to "錄影", 0 to "拼圖")) {
            tabs(activity).getTabAt(position)!!.select()
            TestSupport.idle()
            assertEquals(title, TestSupport.title(activity))
            // The video tab keeps the capture page in view.
            assertEquals(minOf(position, 2) * pager.width, pager.scrollX)
        }
    }

    @Test
    fun swipesOnTheCapturePageSwitchBetweenPhotoAndVideo() {
        val activity = TestSupport.launch()
        tabs(activity).getTabAt(2)!!.select()
        TestSupport.idle()
        val pager = pager(activity)

        // A leftward swipe on the photo page selects the video tab without scrolling the pager;
        // the rightward one goes back.
        swipe(activity, pager.width * 0.9f, pager.width * 0.1f)
        assertEquals(3, tabs(activity).selectedTabPosition)
        assertEquals("錄影", TestSupport.title(activity))
        assertEquals(2 * pager.width, pager.scrollX)

        swipe(activity, pager.width * 0.1f, pager.width * 0.9f)
        assertEquals(2, tabs(activity).selectedTabPosition)
        assertEquals("拍攝", TestSupport.title(activity))
        assertEquals(2 * pager.width, pager.scrollX)
    }

    @Test
    fun swipeRulesOfThePager() {
        val activity = TestSupport.launch()
        tabs(activity).getTabAt(2)!!.select()
        TestSupport.idle()
        val pager = activity.findViewById<CustomViewPager>(R.id.viewPager)
        val w = pager.width.toFloat()
        // A swipe out past the video page locks dragging there; a tab back to photos unlocks it.
        swipe(activity, w * 0.9f, w * 0.1f)
        swipe(activity, w * 0.9f, w * 0.1f)
        tabs(activity).getTabAt(2)!!.select()
        TestSupport.idle()
        // Sent through the window, so the swipe must also pass the pager's parents to reach it.
        swipe(activity, w * 0.9f, w * 0.1f, window = true)
        assertEquals(3, tabs(activity).selectedTabPosition)

        // On the last page each swipe calls its listener once.
        val calls = ArrayList<String>()
        pager.setSwipeListener(object : CustomViewPager.SwipeListener {
            override fun onSwipeOutAtEnd() { calls.add("out") }
            override fun onSwipeBackToPrevious() { calls.add("back") }
        })
        swipe(activity, w * 0.9f, w * 0.1f)
        swipe(activity, w * 0.1f, w * 0.9f)
        assertEquals(listOf("out", "back"), calls)

        // A pager whose dragging is off stays on its page, swipe after swipe.
        tabs(activity).getTabAt(2)!!.select()
        TestSupport.idle()
        pager.enableDrag(false)
        repeat(2) { swipe(activity, w * 0.9f, w * 0.1f) }
        assertEquals(2, tabs(activity).selectedTabPosition)
    }
}
