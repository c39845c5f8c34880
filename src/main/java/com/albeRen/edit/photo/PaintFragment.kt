/*
 * Drives a paint panel made of a horizontal color row, a brush/eraser toggle and a stroke-size
 * SeekBar, each reporting changes to the host through PaintListener.setPaint. Cancel and confirm
 * call savePaintView and then close the screen. Colors are loaded from R.array.colors in onCreate,
 * and the views are wired in onActivityCreated after inflation, because every handler finds its
 * views with requireView. Two flags shared by the click handlers, isEraser and isAfterColor,
 * decide whether tapping the paint icon toggles the eraser or only switches back from the color
 * row. Stroke width is kept locally while the bar is dragged and is sent once the drag ends.
 */
package com.albeRen.edit.photo

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.albeRen.R
import com.albeRen.base.BaseFragment
import com.albeRen.tools.SpaceItemDecoration

class PaintFragment : BaseFragment() {

    /**
     * The current tool; it is sent as the third setPaint argument on every tool or size change.
     */
    private var isEraser: Boolean = false
    private lateinit var adapter: PaintColorAdapter
    private val list = ArrayList<Int>()
    /**
     * Set when the color row was opened last, so the next paint-icon tap shows the tool panel
     * without toggling the tool.
     */
    private var isAfterColor: Boolean = false
    /**
     * The last SeekBar value, never below 1; it stays 10 until the bar is first moved.
     */
    private var strokeWidth = 10f
    private lateinit var paintListener: PaintListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PaintListener) {
            paintListener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //初始化颜色数据
        list.addAll(resources.getIntArray(R.array.colors).toList())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_paint, container, false)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initList()
        setListen()
    }

    private fun initList() {
        adapter = PaintColorAdapter(list, object : PaintColorAdapter.PaintColorListener {
            override fun onItemClick(position: Int) {
                // Sends the tapped color int with a width of -1F and the eraser off.
                paintListener.setPaint(list[position], -1F, false)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rv_color).adapter = adapter
        // Lays the colors out horizontally; the decoration below spaces the items by 24dp
        // converted to pixels, for example 72 px at density 3.
        requireView().findViewById<RecyclerView>(R.id.rv_color).layoutManager =
            LinearLayoutManager(
                mActivity,
                RecyclerView.HORIZONTAL,
                false
            )
        //    设置item间距
        requireView().findViewById<RecyclerView>(R.id.rv_color).addItemDecoration(
            SpaceItemDecoration(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    24F,
                    resources.displayMetrics
                ).toInt()
            )
        )
        //设置RecyclerView中的条目个数是一定的 这样可以避免无用的布局再次计算,提高效率
        requireView().findViewById<RecyclerView>(R.id.rv_color).setHasFixedSize(true)
    }

    private fun setListen() {
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                paintListener.savePaintView(false)
                mActivity.onBackPressed()
            }
        })
        requireView().findViewById<ImageView>(R.id.img_paint).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.cl_paint).visibility =
                    View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.rv_color).visibility = View.GONE
                // Traced from the start: the first tap sets isEraser to true and shows the eraser
                // label. A tap on the color icon then sets isEraser false and isAfterColor true,
                // so the next tap here skips the toggle and shows the brush label.
                if (!isAfterColor) {
                    isEraser = !isEraser
                    paintListener.setPaint(1, -1F, isEraser)
                }
                //设置文字
                requireView().findViewById<TextView>(R.id.tv_paintState).text =
                    if (isEraser) "橡皮擦" else "畫筆"
                //设置文字图片
                resources.getDrawable(
                    if (isEraser) R.drawable.ic_eraser else R.drawable.ic_paint,
                    mActivity.theme
                )
                    .let {
                        // Bounds must be set here because setCompoundDrawables, unlike its
                        // WithIntrinsicBounds variant, draws with whatever bounds the drawable
                        // already has.
                        it.setBounds(
                            0,
                            0,
                            it.intrinsicWidth,
                            it.intrinsicHeight
                        )
                        //将图片放到TextView的上方
                        requireView().findViewById<TextView>(R.id.tv_paintState)
                            .setCompoundDrawables(null, it, null, null)
                    }
                // Cleared after every tap, so only the first tap after a color pick skips the
                // toggle.
                isAfterColor = false
            }
        })

        requireView().findViewById<ImageView>(R.id.img_color).setOnClickListener(object :
            View.OnClickListener {

            override
            fun onClick(v: View?) {
                // Opening the colors always leaves eraser mode and hides the tool panel in favor
                // of the color row.
                isEraser = false
                isAfterColor = true
                requireView().findViewById<ConstraintLayout>(R.id.cl_paint).visibility =
                    View.INVISIBLE
                requireView().findViewById<RecyclerView>(R.id.rv_color).visibility = View.VISIBLE
                paintListener.setPaint(1, -1F, isEraser)
            }
        })
        requireView().findViewById<TextView>(R.id.tv_confirm).setOnClickListener(object :
            View.OnClickListener {

            override
            fun onClick(v: View?) {
                paintListener.savePaintView(true)
                mActivity.onBackPressed()
            }
        })
        requireView().findViewById<TextView>(R.id.tv_paintState).setOnClickListener(object :
            View.OnClickListener {

            override
            fun onClick(v: View?) {
                // Tapping the label behaves exactly like tapping the paint icon, including the
                // toggle.
                requireView().findViewById<ImageView>(R.id.img_paint).performClick()
            }
        })
        requireView().findViewById<SeekBar>(R.id.sb_paintSize).setOnClickListener(object :
            View.OnClickListener {

            override
            fun onClick(v: View?) {
            }
        })
        requireView().findViewById<SeekBar>(R.id.sb_paintSize).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                // A progress of 0 is raised to 1F, and any other progress is used as is, for
                // example 25 becomes 25F.
                strokeWidth = if (progress < 1) 1F else progress.toFloat()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // The width is sent only on release, so one drag makes a single setPaint call rather
            // than one per step.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                paintListener.setPaint(
                    1,
                    strokeWidth, isEraser
                )
            }

        })
    }

    /**
     * The host receives color, width and tool together; callers pass -1F as the width when only
     * the color or the tool changes.
     */
    interface PaintListener {
        fun setPaint(color: Int, width: Float, isEraser: Boolean)
        fun savePaintView(isSave: Boolean)
    }

}
