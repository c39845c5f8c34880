/*
 * Hosts a four-page pager kept in step with a tab bar, and relays settings between tool screens
 * and the editors beneath them. Selecting a tab sets the pager's fling distance, refreshes that
 * page's fragment and shows that page. Tool fragments (paint, crop, collage theme and frame)
 * report through listener methods, which pass each setting to the fragment second from the top of
 * the fragment manager's list. The save flags they report are stored here and handed to that
 * editor in onBackPressed, before the tool is popped. When the back stack empties, the current
 * tab's fragment is refreshed again.
 */
package com.albeRen.main

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.albeRen.R
import com.albeRen.base.BaseActivity
import com.albeRen.edit.collage.CollageEditFragment
import com.albeRen.edit.collage.CollageFrameFragment
import com.albeRen.edit.collage.CollageThemeFragment
import com.albeRen.edit.photo.CropFragment
import com.albeRen.edit.photo.PaintFragment
import com.albeRen.edit.photo.PhotoEditFragment
import com.albeRen.tools.ui.CustomViewPager
import com.google.android.material.tabs.TabLayout

class MainActivity : BaseActivity(),
    PaintFragment.PaintListener,
    CropFragment.CropListener,
    CollageThemeFragment.CollageThemeListener,
    CollageFrameFragment.CollageFrameListener {

    /**
     * Index order must match tab positions 0 to 3, because onTabPosition casts by index; the
     * fourth page is a plain Fragment.
     */
    private val fragments = arrayOf(
        PhotoCollageFragment(),
        ChangeFaceFragment(),
        CaptureViewFragment(),
        Fragment()
    )

    init {
        // Runs at construction, before onCreate, so the native image library is loaded before any
        // page or editor uses it.
        System.loadLibrary("NativeImageProcessor")
    }

    /**
     * Looks the view up on every access, so it only works after setContentView.
     */
    private val viewPager get() = findViewById<CustomViewPager>(R.id.viewPager)
    private val tl_function get() = findViewById<TabLayout>(R.id.tl_function)
    private lateinit var adapter: ViewPagerAdapter
    /**
     * Save flags written by the tool listeners and read only in onBackPressed; nothing here resets
     * them, so each keeps its last reported value.
     */
    private var isChangeCollage: Boolean = false
    private var isSaveFrame: Boolean = false
    private var isSaveCrop: Boolean = false
    private var isSavePaint: Boolean = false

    /**
     * Last selected tab, kept so the back stack listener can refresh the right page.
     */
    private var tabPosition = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        adapter = ViewPagerAdapter(fragments, supportFragmentManager)
        // With four pages, a limit of 3 keeps every page alive, so the fragments that
        // onTabPosition casts stay attached.
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = adapter
        viewPager.setSwipeListener(object : CustomViewPager.SwipeListener {
            override fun onSwipeOutAtEnd() {
                tl_function.getTabAt(3)?.select()
                viewPager.enableDrag(false)
            }

            override fun onSwipeBackToPrevious() {
                tl_function.getTabAt(2)?.select()
            }
        })
        // Page changes move the tab indicator, and tab selection sets currentItem below, so pager
        // and tabs stay in sync both ways.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tl_function))
        tl_function.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // On the last tab a much larger fling distance is needed before the pager switches pages
                try {
                    // Sets a private ViewPager field by reflection; if it is missing, the error is
                    // only printed and the pager keeps its default.
                    val field = ViewPager::class.java.getDeclaredField("mFlingDistance")
                    field.isAccessible = true
                    if (tab.position != 3)
                        // At density 2.0 this gives 150 px on other tabs and 12000 px on tab 3.
                        field.set(
                            viewPager,
                            (75 * resources.displayMetrics.density).toInt()
                        ) else
                        field.set(viewPager, (6000 * resources.displayMetrics.density).toInt())
                } catch (e: NoSuchFieldException) {
                    e.printStackTrace()
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }

                tabPosition = tab.position
                // Leaving the last tab unlocks the dragging that a swipe out at its end locked.
                if (tab.position != 3) viewPager.enableDrag(true)
                // The page fragment is refreshed before the pager moves to it.
                onTabPosition(tab.position)
                viewPager.currentItem = tab.position
            }
        })
        supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            // Fires when the last tool or editor entry is popped, so the visible page can show the
            // edits.
            override fun onBackStackChanged() {
                if (supportFragmentManager.backStackEntryCount < 1) {
                    onTabPosition(tabPosition)
                }
            }
        })
    }

    /**
     * Tabs 2 and 3 both refresh the CaptureViewFragment, which gets the position to tell them
     * apart; e.g. tab 3 calls fragments[2].updateFragment(3).
     */
    private fun onTabPosition(position: Int) {
        when (position) {
            0 -> (adapter.fragments[0] as PhotoCollageFragment).updateFragment()
            1 -> (adapter.fragments[1] as ChangeFaceFragment).updateFragment()
            else -> (adapter.fragments[2] as CaptureViewFragment).updateFragment(position)
        }
    }

    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            // The newest fragment is last in the list and the editor that opened it is assumed to
            // sit just below; the stored flag is passed before super pops the tool.
            when (supportFragmentManager.fragments[supportFragmentManager.fragments.size - 1]) {
                is PaintFragment -> {
                    // Paint works with either editor type; crop works only with the photo editor,
                    // and theme and frame only with the collage editor.
                    when (val editor = supportFragmentManager.fragments[supportFragmentManager.fragments.size - 2]) {
                        is PhotoEditFragment -> editor.savePaintView(isSavePaint)
                        is CollageEditFragment -> editor.savePaintView(isSavePaint)
                    }
                }
                is CropFragment -> {
                    when (val editor = supportFragmentManager.fragments[supportFragmentManager.fragments.size - 2]) {
                        is PhotoEditFragment -> editor.saveCropView(isSaveCrop)
                    }
                }
                is CollageThemeFragment -> {
                    when (val editor = supportFragmentManager.fragments[supportFragmentManager.fragments.size - 2]) {
                        is CollageEditFragment -> editor.changeCollageTheme(isChangeCollage)
                    }
                }
                is CollageFrameFragment -> {
                    when (val editor = supportFragmentManager.fragments[supportFragmentManager.fragments.size - 2]) {
                        is CollageEditFragment -> editor.saveCollageFrame(isSaveFrame)
                    }
                }
            }
            // Both branches end in the default back handling; the branches differ only in the
            // editor dispatch above.
            super.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    override fun setPaint(color: Int, width: Float, isEraser: Boolean) {
        // Forwards to the editor just below the paint tool; a color of 1 or a width of -1 leaves
        // that value unchanged, while the eraser state is always sent.
        when (val fragment = supportFragmentManager.fragments[supportFragmentManager.fragments.size - 2]) {
            is PhotoEditFragment -> {
                if (color != 1) fragment.setPaintColor(color)
                if (width != -1F) fragment.setPaintWidth(width)
                fragment.setEraser(isEraser)
            }
            is CollageEditFragment -> {
                if (color != 1) fragment.setPaintColor(color)
                if (width != -1F) fragment.setPaintWidth(width)
                fragment.setEraser(isEraser)
            }
        }

    }

    override fun savePaintView(isSave: Boolean) {
        // Only records the choice; it takes effect when back is pressed.
        isSavePaint = isSave
    }

    override fun setRatio(type: Int) {
        // Ignored unless that editor is a PhotoEditFragment.
        when (val fragment = supportFragmentManager.fragments[supportFragmentManager.fragments.size - 2]) {
            is PhotoEditFragment -> {
                fragment.setCropRatio(type)
            }
        }
    }

    override fun saveCropView(isSave: Boolean) {
        isSaveCrop = isSave
    }

    override fun setCollageTheme(theme: Int) {
        // The collage setters here only act when the fragment below is a CollageEditFragment.
        when (val fragment = supportFragmentManager.fragments[supportFragmentManager.fragments.size - 2]) {
            is CollageEditFragment -> {
                fragment.setCollageTheme(theme)
            }
        }
    }

    override fun changeCollageTheme(isChange: Boolean) {
        isChangeCollage = isChange
    }

    override fun setCollageSpace(space: Float) {
        when (val fragment = supportFragmentManager.fragments[supportFragmentManager.fragments.size - 2]) {
            is CollageEditFragment -> {
                fragment.setCollageSpace(space)
            }
        }
    }

    override fun setCollageRadian(radian: Float) {
        when (val fragment = supportFragmentManager.fragments[supportFragmentManager.fragments.size - 2]) {
            is CollageEditFragment -> {
                fragment.setCollageRadian(radian)
            }
        }
    }

    override fun saveCollageFrame(isSave: Boolean) {
        // Read in onBackPressed when the frame tool is on top.
        isSaveFrame = isSave
    }

}
