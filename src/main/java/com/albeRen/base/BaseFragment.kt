/*
 * Base for fragments; it stores the host activity as a BaseActivity in onCreate so subclasses can
 * call its helpers.
 */
package com.albeRen.base

import android.os.Bundle

import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment(){

    lateinit var mActivity: BaseActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        mActivity =  activity as BaseActivity
        super.onCreate(savedInstanceState)
    }

}
