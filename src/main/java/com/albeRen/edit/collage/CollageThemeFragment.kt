/*
 * Offers the layout choices for a collage of a given image count and passes the user's pick to the
 * hosting activity, which must implement CollageThemeListener. onCreate reads the image count and
 * current layout index from the arguments and builds the matching thumbnail list.
 * onActivityCreated hands that list to CollageThemeAdapter in a horizontal RecyclerView, and each
 * tap calls setCollageTheme at once. Cancel and confirm then call changeCollageTheme with false or
 * true before running the activity's back handling.
 */
package com.albeRen.edit.collage

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.albeRen.R
import com.albeRen.base.BaseFragment
import com.albeRen.tools.SpaceItemDecoration

class CollageThemeFragment : BaseFragment() {

    /**
     * Index of the layout selected on entry, also used as the adapter's first highlight.
     */
    private var theme: Int = 0
    /**
     * Number of images in the collage; it decides which set of layout drawables is listed.
     */
    private var imageSize = 2
    /**
     * Holds the two-image layouts by default; onCreate keeps them only when imageSize is 2.
     */
    private var themeDrawable = arrayListOf(
        R.drawable.layout_one_for_two_images,
        R.drawable.layout_two_for_two_images, R.drawable.layout_three_for_two_images,
        R.drawable.layout_four_for_two_images
    )
    private lateinit var collageThemeListener: CollageThemeListener
    private lateinit var adapter: CollageThemeAdapter
    private val list = ArrayList<Int>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CollageThemeListener) {
            collageThemeListener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            imageSize = it.getInt("imageSize", 2)
            // Without a theme key getInt returns 0, so the first layout is highlighted.
            theme = it.getInt("theme")
        }

        // Any count other than 2 starts from an empty list, so counts outside 2 to 5, such as 1 or
        // 6, leave it empty and the adapter shows no items.
        if (imageSize != 2) {
            themeDrawable.clear()
        }
        when (imageSize) {
            3 -> themeDrawable.addAll(
                arrayListOf(
                    R.drawable.layout_one_for_three_images,
                    R.drawable.layout_two_for_three_images,
                    R.drawable.layout_three_for_three_images,
                    R.drawable.layout_four_for_three_images
                )
            )
            4 -> themeDrawable.addAll(
                arrayListOf(
                    R.drawable.layout_one_for_four_images,
                    R.drawable.layout_two_for_four_images,
                    R.drawable.layout_three_for_four_images,
                    R.drawable.layout_four_for_four_images
                )
            )
            // Five images have three layouts, so the valid indices here are 0 to 2, against 0 to 3
            // for the other counts.
            5 -> themeDrawable.addAll(
                arrayListOf(
                    R.drawable.layout_one_for_five_images,
                    R.drawable.layout_two_for_five_images,
                    R.drawable.layout_three_for_five_images
                )
            )
        }

        // The adapter reads this copy; it is filled once for each fragment instance.
        list.addAll(themeDrawable)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_collage_theme, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initList()
        setListen()
    }

    private fun initList() {

        adapter = CollageThemeAdapter(
            mActivity, list, theme,
            object : CollageThemeAdapter.ThemeListener {
                override fun onItemClick(position: Int) {
                    // Runs on every new pick, before the user confirms or cancels.
                    collageThemeListener.setCollageTheme(position)
                }
            })
        val mRecyclerView = requireView().findViewById<RecyclerView>(R.id.rv_theme)
        mRecyclerView.adapter = adapter
        mRecyclerView.layoutManager =
            LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)

        // Converts 10 dp and 2 dp to pixels for the item spacing; at density 2.0 they become 20
        // and 4 px, and toInt drops any fraction.
        val left = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 10f,
            resources.displayMetrics
        ).toInt()
        val top = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 2f,
            resources.displayMetrics
        ).toInt()

        mRecyclerView.addItemDecoration(SpaceItemDecoration(left, top))
        mRecyclerView.setHasFixedSize(true)
    }

    private fun setListen() {
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Passes false so the host knows the picks reported through setCollageTheme were
                // cancelled; confirm passes true.
                collageThemeListener.changeCollageTheme(false)
                mActivity.onBackPressed()
            }
        })

        requireView().findViewById<TextView>(R.id.tv_confirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                collageThemeListener.changeCollageTheme(true)
                mActivity.onBackPressed()
            }
        })
    }

    interface CollageThemeListener {
        fun setCollageTheme(theme: Int)
        fun changeCollageTheme(isChange: Boolean)
    }

}
