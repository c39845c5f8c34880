/*
 * Lets the user adjust collage spacing and corner radian with two seek bars and reports each
 * change to the hosting activity, which must implement CollageFrameListener. Starting values come
 * from the fragment arguments in onCreate and are turned into seek bar positions once the view
 * exists. Every slider move then forwards the raw progress to the host. Cancel and confirm tell
 * the host whether to keep the frame, then run the activity's back handling.
 */
package com.albeRen.edit.collage

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import com.albeRen.R
import com.albeRen.base.BaseFragment

class CollageFrameFragment : BaseFragment() {

    /**
     * Set only when the host context implements the interface; otherwise it stays uninitialised,
     * and the first slider change or button tap throws.
     */
    private lateinit var collageFrameListener: CollageFrameListener
    private var space: Float = 0.0f
    private var radian: Float = 0.0f

    interface CollageFrameListener {
        fun setCollageSpace(space: Float)
        fun setCollageRadian(radian: Float)
        fun saveCollageFrame(isSave: Boolean)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CollageFrameListener) {
            collageFrameListener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Missing keys fall back to 0, so both sliders then start at progress 0.
            space = it.getFloat("space", 0.0f)
            radian = it.getFloat("radian", 0.0f)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_collage_frame, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Listeners are attached before the progress is set. So when a start value differs from
        // the current position, onProgressChanged runs, fills the label and reports that progress
        // to the host.
        setListen()
        // Space is doubled and radian halved before truncation: space 5.5 gives progress 11, and
        // radian 15 gives 7.5, which truncates to 7.
        requireView().findViewById<SeekBar>(R.id.sb_space).progress = ((space * 2).toInt())
        requireView().findViewById<SeekBar>(R.id.sb_radian).progress = ((radian / 2).toInt())
    }

    private fun setListen() {
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Passes false so the host knows the frame change was cancelled; confirm passes
                // true the same way.
                collageFrameListener.saveCollageFrame(false)
                mActivity.onBackPressed()
            }
        })

        requireView().findViewById<TextView>(R.id.tv_confirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                collageFrameListener.saveCollageFrame(true)
                mActivity.onBackPressed()
            }
        })

        requireView().findViewById<SeekBar>(R.id.sb_space).setOnClickListener { }

        requireView().findViewById<SeekBar>(R.id.sb_space).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                requireView().findViewById<TextView>(R.id.tv_space).text = progress.toString()
                // The label and the host both get the integer progress as it is, without the
                // doubling or halving used when restoring the start values.
                collageFrameListener.setCollageSpace(progress.toFloat())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}

        })

        requireView().findViewById<SeekBar>(R.id.sb_radian).setOnClickListener { }

        requireView().findViewById<SeekBar>(R.id.sb_radian).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                requireView().findViewById<TextView>(R.id.tv_radian).text = progress.toString()
                collageFrameListener.setCollageRadian(progress.toFloat())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}

        })
    }

}
