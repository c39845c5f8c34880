/*
 * Supplies the row of share targets, each drawn as an icon above a label. A tap reports the item's
 * position to the ShareListener, which the fragment maps to a target app. Icons come from a fixed
 * list of five drawables, and labels come from the platform string array loaded once at
 * construction. The two are matched by index.
 */
package com.albeRen.edit.photo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.albeRen.R

class PhotoShareAdapter(private val context: Context, private val listener: ShareListener) : RecyclerView.Adapter<PhotoShareAdapter.ViewHolder>() {

    /**
     * This list sets the item count, so the platform array needs at least five entries or binding
     * throws. Its order must match the positions the listener handles.
     */
    private val platformDrawable = arrayListOf<Int>(R.drawable.ic_instagram, R.drawable.ic_line, R.drawable.ic_facebook, R.drawable.ic_messenger, R.drawable.ic_share)
    private val platform = ArrayList<String>()

    init {
        platform.addAll(context.resources.getStringArray(R.array.platform))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoShareAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_share, parent, false)
        return PhotoShareAdapter.ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return platformDrawable.size
    }

    override fun onBindViewHolder(holder: PhotoShareAdapter.ViewHolder, position: Int) {
        val drawable = context.resources
            .getDrawable(platformDrawable[position], context.theme)
        // setCompoundDrawables draws using the drawable's bounds, so they are set to its intrinsic
        // size. Without them the icon would have zero size.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        holder.tv_platform.setCompoundDrawables(null, drawable, null, null)
        holder.tv_platform.text = platform[position]

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Reports the position captured when this holder was bound.
                listener.onItemClick(position)
            }
        })
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tv_platform: TextView = v.findViewById<TextView>(R.id.tv_platform)
    }

    interface ShareListener{
        fun onItemClick(position: Int)
    }

}
