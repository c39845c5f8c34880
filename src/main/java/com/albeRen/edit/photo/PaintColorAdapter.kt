/*
 * Shows one swatch per color int in the list and reports taps to PaintColorListener by position;
 * the caller maps that position back to the color. Rows are never redrawn after a tap, so the
 * selected swatch has no visible mark.
 */
package com.albeRen.edit.photo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.albeRen.R

class PaintColorAdapter(
    private val list: ArrayList<Int>,
    private val listener: PaintColorListener
) : RecyclerView.Adapter<PaintColorAdapter.ViewHolder>() {
    /**
     * Starts at 0, so a tap on the first swatch is ignored until another swatch has been tapped.
     */
    private var selectedIndex: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_paint_color, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each list entry is a color int and is used directly as the swatch background.
        holder.img_color.setBackgroundColor(list[position])
        holder.img_color.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (selectedIndex == position)
                    return
                selectedIndex = position
                listener.onItemClick(position)
            }
        })
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val img_color: ImageView = v.findViewById(R.id.img_color)
    }

    interface PaintColorListener {
        fun onItemClick(position: Int)
    }
}
