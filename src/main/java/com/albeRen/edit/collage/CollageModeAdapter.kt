/*
 * Shows the collage editing modes as rows of an icon and a label and forwards the tapped position
 * to a ModeListener. Labels come from the R.array.mode string array, loaded once at construction,
 * and icons come from a fixed five-entry drawable list. Both lists share the same index.
 */
package com.albeRen.edit.collage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.albeRen.R

class CollageModeAdapter(
    context: Context,
    private val listener: ModeListener
) : RecyclerView.Adapter<CollageModeAdapter.ViewHolder>() {
    /**
     * This list sets the item count, so the mode string array must hold at least as many entries,
     * or binding throws an index error.
     */
    private val modeDrawable = arrayListOf(
        R.drawable.ic_layout, R.drawable.ic_frame,
        R.drawable.ic_text, R.drawable.ic_paint, android.R.drawable.ic_menu_gallery
    )
    private val mode: ArrayList<String> = arrayListOf()

    init {
        mode.addAll(context.resources.getStringArray(R.array.mode))
    }

    interface ModeListener {
        fun onItemClick(position: Int)
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tv_mode: TextView = v.findViewById(R.id.tv_ratio)
        val img_mode: ImageView = v.findViewById(R.id.img_style)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollageModeAdapter.ViewHolder {
        // Reuses the crop ratio item layout, hence the tv_ratio and img_style ids in ViewHolder.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_crop_ratio, parent, false)

        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return modeDrawable.size
    }

    override fun onBindViewHolder(holder: CollageModeAdapter.ViewHolder, position: Int) {
        holder.tv_mode.text = mode[position]
        holder.img_mode.setImageResource(modeDrawable[position])
        holder.itemView.setOnClickListener {
            // Reports the position captured when this row was bound.
            listener.onItemClick(position)
        }
    }
}
