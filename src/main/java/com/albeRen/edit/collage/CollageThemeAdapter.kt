/*
 * Lists layout thumbnails and highlights the one at index theme by tinting it. A tap on another
 * item moves the selection, reports the new index to ThemeListener and rebinds every row so the
 * old highlight is cleared. A tap on the item already selected does nothing.
 */
package com.albeRen.edit.collage

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.albeRen.R

class CollageThemeAdapter(
    private val context: Context,
    private val list: ArrayList<Int>,
    private var theme: Int,
    private val listener: ThemeListener
) : RecyclerView.Adapter<CollageThemeAdapter.ViewHolder>() {

    interface ThemeListener {
        fun onItemClick(position: Int)
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val img_theme: ImageView = v.findViewById(R.id.img_theme)
    }

    /**
     * Holds the tinted drawable of the selected row and is replaced each time that row is bound.
     */
    private var image: Drawable? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_theme, parent, false)

        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (theme == position) {
            image = context.resources.getDrawable(list[position], context.theme)
            // mutate gives this drawable its own state so the colour filter does not spread to
            // other drawables loaded from the same resource. SRC_ATOP tints only the
            // non-transparent pixels.
            image?.mutate()?.setColorFilter(
                Color.parseColor("#2DBAC2"),
                PorterDuff.Mode.SRC_ATOP
            )
            holder.img_theme.setImageDrawable(image)
        } else {
            holder.img_theme.setImageResource(list[position])
        }
        holder.itemView.setOnClickListener {
            if (theme == position) {
                return@setOnClickListener
            }
            theme = position

            listener.onItemClick(position)
            // A full rebind redraws both the old and the new selection with the updated theme.
            notifyDataSetChanged()
        }
    }
}
