/*
 * Lists filter previews, each a thumbnail with its name, showing the selected entry in black and
 * the rest in gray. Selection starts at the first item. Tapping a different item moves the
 * highlight, passes that item's Filter to the listener and rebinds every row.
 */
package com.albeRen.main

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.albeRen.R
import com.zomato.photofilters.imageprocessors.Filter
import com.zomato.photofilters.utils.ThumbnailItem

class PhotoEditFilterAdapter(private val list: ArrayList<ThumbnailItem>, private val listener: FilterListener)
    : RecyclerView.Adapter<PhotoEditFilterAdapter.ViewHolder>() {

    interface FilterListener {
        fun onItemClick(filter: Filter)
    }

    /**
     * This is the index of the highlighted entry; 0 means the first filter starts selected.
     */
    private var selectedIndex = 0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_image_filter, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tv_category.text = list[position].filterName
        holder.img_photo.setImageBitmap(list[position].image)
        if (position == selectedIndex) holder.tv_category.setTextColor(Color.BLACK)
        else holder.tv_category.setTextColor(Color.parseColor("#AAAAAA"))
        // The position is captured at bind time; because notifyDataSetChanged rebinds every row,
        // each click listener is refreshed after a change.
        holder.itemView.setOnClickListener {
            // Tapping the item that is already selected causes neither a callback nor a redraw.
            if (selectedIndex == position) return@setOnClickListener
            selectedIndex = position
            listener.onItemClick(list[position].filter)
            notifyDataSetChanged()
        }
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tv_category = v.findViewById<TextView>(R.id.tv_category)!!
        val img_photo = v.findViewById<ImageView>(R.id.img_photo)!!
    }
}
