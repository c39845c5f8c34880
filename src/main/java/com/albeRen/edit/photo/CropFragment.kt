/*
 * Shows a horizontal row of crop-ratio choices with cancel and confirm buttons, and forwards each
 * user choice to the hosting context through CropListener. onAttach keeps the host as the
 * listener, onCreate fills the item list, onCreateView inflates the layout, and onActivityCreated
 * wires up the RecyclerView and the buttons. The wiring has to come after inflation because it
 * finds every view with requireView. A tapped row's position is passed unchanged to setRatio, so
 * the position is also the ratio type. Both buttons report whether to keep the crop, then leave
 * through mActivity.onBackPressed.
 */
package com.albeRen.edit.photo

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.albeRen.R
import com.albeRen.base.BaseFragment

class CropFragment : BaseFragment() {

    /**
     * Six icon resources, one per ratio row; the adapter's row count comes from the size of this
     * list.
     */
    private val ratioDrawable =
        arrayListOf<Int>(
            android.R.drawable.ic_menu_gallery,
            android.R.drawable.ic_menu_gallery,
            android.R.drawable.ic_menu_gallery,
            android.R.drawable.ic_menu_gallery,
            android.R.drawable.ic_menu_gallery,
            android.R.drawable.ic_menu_gallery
        )

    private lateinit var cropListener: CropListener
    private val list = ArrayList<Int>()
    private lateinit var adapter: CropRatioAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host is stored as the listener only when it implements CropListener.
        if (context is CropListener) {
            cropListener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list.addAll(ratioDrawable)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_crop, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initList()
        setListen()
    }

    private fun initList() {
        // Each row click forwards its adapter position as is, so tapping the first row calls
        // setRatio(0).
        adapter = CropRatioAdapter(mActivity, list, object : CropRatioAdapter.CropRatioListener {
            override fun onItemClick(position: Int) {
                cropListener.setRatio(position)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rv_ratio).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_ratio).layoutManager =
            LinearLayoutManager(
                mActivity,
                RecyclerView.HORIZONTAL,
                false
            )
        //设置RecyclerView中的条目个数是一定的 这样可以避免无用的布局再次计算,提高效率
        requireView().findViewById<RecyclerView>(R.id.rv_ratio).setHasFixedSize(true)
    }

    private fun setListen() {
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Reports isSave as false before leaving; the confirm button below sends true
                // instead.
                cropListener.saveCropView(false)
                mActivity.onBackPressed()
            }
        })
        requireView().findViewById<TextView>(R.id.tv_confirm).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                cropListener.saveCropView(true)
                mActivity.onBackPressed()
            }
        })
    }

    interface CropListener {
        fun setRatio(type: Int)
        fun saveCropView(isSave: Boolean)
    }

}
