package com.albeRen.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The last page is a placeholder with no width: selecting it leaves the page before it in view.
 */
class ViewPagerAdapter(val fragments: Array<Fragment>, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageWidth(position: Int): Float = if (position == fragments.size - 1) 0f else 1f
}
