/*
 * Binds each crop-ratio row to a label from the R.array.ratio string array and an icon from the
 * given list, both read at the same index, and tracks one selected row. Tapping a different row
 * updates selectedIndex, passes the position to the listener, then redraws every row so that only
 * the new selection shows black text.
 */
package com.albeRen.edit.photo

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.albeRen.R

class CropRatioAdapter(
    context: Context,
    private val list: ArrayList<Int>,
    private val listener: CropRatioListener
) : RecyclerView.Adapter<CropRatioAdapter.ViewHolder>() {
    private val ratio = ArrayList<String>()
    /**
     * Starts at 0, so the first row is shown as selected before any click.
     */
    private var selectedIndex: Int = 0

    init {
        ratio.addAll(context.resources.getStringArray(R.array.ratio))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_crop_ratio, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        // The count follows the icon list, and the label array is read at the same positions.
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tv_ratio.text = ratio[position]
        holder.img_style.setImageResource(list[position])
        if (position == selectedIndex) {
            holder.tv_ratio.setTextColor(Color.BLACK)
        } else {
            holder.tv_ratio.setTextColor(Color.parseColor("#AAAAAA"))
        }
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tapping the row that is already selected does nothing, so the listener fires
                // only when the selection changes.
                if (selectedIndex == position)
                    return
                selectedIndex = position
                listener.onItemClick(position)
                // The full refresh rebinds every row, moving the black text from the old selection
                // to the new one.
                notifyDataSetChanged()
            }
        })
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tv_ratio: TextView = v.findViewById(R.id.tv_ratio)
        val img_style: ImageView = v.findViewById(R.id.img_style)
    }

    interface CropRatioListener {
        fun onItemClick(position: Int)
    }
}
