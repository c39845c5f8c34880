/*
 * Gives activities a custom action bar with a title, a back image, a text button and three image
 * buttons, and helpers that show, hide or fill each of them. onCreate installs the bar and wires
 * the back image. setTitle hides all buttons by default, so it should be called before setButton,
 * setButtonText or setBack. switchTo swaps fragments in R.id.fl_fragment and puts them on the back
 * stack, and popBackAll empties that stack.
 */
package com.albeRen.base

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.albeRen.R
import com.albeRen.tools.Method

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setCustomView(R.layout.actionbar)
            (customView?.parent as Toolbar).apply {
                // Removing the toolbar padding and content insets lets the custom view span the
                // full bar width.
                setPadding(0, 0, 0, 0)
                setContentInsetsAbsolute(0, 0)
            }
            // Tapping the back image acts like the system back key, so it pops the fragment back
            // stack first.
            customView?.findViewById<View>(R.id.img_back)?.apply {
                setOnClickListener {
                    onBackPressed()
                }
            }
        }
    }

    /**
     * Hides every control except the title, whose text stays as it was.
     */
    fun resetActionBar() {
        supportActionBar?.customView?.findViewById<View>(R.id.img_back)?.visibility = View.GONE
        supportActionBar?.customView?.findViewById<View>(R.id.tv_btn)?.visibility = View.GONE
        supportActionBar?.customView?.findViewById<View>(R.id.img_next)?.visibility = View.GONE
        supportActionBar?.customView?.findViewById<View>(R.id.img_next2)?.visibility = View.GONE
        supportActionBar?.customView?.findViewById<View>(R.id.img_next3)?.visibility = View.GONE
    }

    /**
     * With reset left true, buttons shown earlier are hidden again; pass false to keep them.
     */
    fun setTitle(title: String, reset: Boolean = true) {
        if (reset) resetActionBar()
        supportActionBar?.customView?.findViewById<TextView>(R.id.tv_title)?.apply {
            text = title
        }
    }


    fun setBack(visible:Boolean) {
        supportActionBar?.customView?.findViewById<View>(R.id.img_back)?.visibility =
            if(visible)View.VISIBLE else View.GONE
    }

    /**
     * Position 0 picks img_next, 1 picks img_next2, and any other value, such as 5, picks
     * img_next3. A resource of 0 hides that button; any other resource sets its image and shows
     * it.
     */
    fun setButton(position: Int, resource: Int)  = when (position) {
            0 -> supportActionBar?.customView?.findViewById<ImageView>(R.id.img_next)
            1 -> supportActionBar?.customView?.findViewById<ImageView>(R.id.img_next2)
            else ->  supportActionBar?.customView?.findViewById<ImageView>(R.id.img_next3)
        }.apply {
            when(resource){
                0 -> {
                    this?.visibility = View.GONE
                }
                else -> {
                    this?.setImageResource(resource)
                    this?.visibility = View.VISIBLE
                }
            }
    }

    /**
     * An empty string hides the text button instead of showing it blank.
     */
    fun setButtonText(text:String)  =
        supportActionBar?.customView?.findViewById<TextView>(R.id.tv_btn).apply {
            if(text.isNotEmpty()) {
                this?.text = text
                this?.visibility = View.VISIBLE
            }else{
                this?.visibility = View.GONE
            }
    }



    fun switchTo(fragment: Fragment, bundle : Bundle? = null, clearBackStack:Boolean = false){

        val fragmentManager: FragmentManager = supportFragmentManager

        // Fragments are tagged by class simple name, so a class already in the manager is not
        // added twice unless clearBackStack is true.
        if (clearBackStack || fragmentManager.findFragmentByTag(fragment.javaClass.simpleName) == null) {
            // With clearBackStack, the whole stack is popped first, so the new fragment becomes
            // the only entry.
            if(clearBackStack) popBackAll()

            Method.logE("switchTo",fragment.javaClass.simpleName)
            fragment.arguments = bundle
            val transaction = fragmentManager.beginTransaction()
            // The first two animations run on this change, and the last two run when it is popped.
            transaction.setCustomAnimations(
                R.anim.abc_fade_in, R.anim.abc_fade_out, R.anim.abc_grow_fade_in_from_bottom,
                R.anim.abc_shrink_fade_out_from_bottom)
            transaction.replace(R.id.fl_fragment, fragment, fragment.javaClass.simpleName)
            // The back stack entry uses the same tag, so pressing back restores the previous
            // fragment.
            transaction.addToBackStack(fragment.javaClass.simpleName)
            transaction.commit()
        }

    }


    fun popBackAll(){
        val fm = supportFragmentManager
        // Popping is skipped when the back stack has no entries.
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

}
