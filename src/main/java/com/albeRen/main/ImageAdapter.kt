/*
 * Binds each path in a shared list to a grid cell, loading it with Glide at 280x280, and shows two
 * overlay views on positions in selectedImages. A cell click follows the type: 0 toggles a
 * selection of at most five positions and reports onItemSelected or onItemDeselected, while 1
 * keeps exactly one selected position, moves it and reports onItemClick. The list is not copied,
 * so its owner must call notify methods after changing it.
 */
package com.albeRen.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.albeRen.R

/**
 * list is held by reference; type 0 means multiple selection and type 1 single selection, as
 * handled in the click listener.
 */
class ImageAdapter(private val context: Context, private val list: ArrayList<String>, private val type: Int, private val listener: ImagePickerListener): RecyclerView.Adapter<ImageAdapter.ViewHolder>() {

    /**
     * Positions, not paths; onBindViewHolder reads it to decide whether the overlays show.
     */
    private val selectedImages = ArrayList<Int>()

    /**
     * In single mode the selection always holds exactly one position, which lets the click handler
     * read selectedImages[0].
     */
    init { if (type == 1) selectedImages.add(0) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_image, parent, false)

        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Decoded at 280x280, the same size the fragment preloads. The load belongs to the cell's
        // view, so a new bind or the fragment's recycle listener clears the one before.
        Glide.with(context)
            .asBitmap()
            .load(list[position])
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .placeholder(android.R.drawable.ic_menu_gallery)
            .error(android.R.drawable.ic_menu_report_image)
            .dontAnimate()
            .centerCrop()
            .override(280, 280)
            .into(object : CustomViewTarget<ImageView, Bitmap>(holder.img_photo) {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    holder.img_photo.setImageBitmap(resource)
                }

                // Shows the placeholder when Glide clears the request on rebind or recycle, so an
                // old bitmap does not linger.
                override fun onResourceCleared(placeholder: Drawable?) {
                    holder.img_photo.setImageDrawable(placeholder)
                }

                // Left empty, so the error drawable set above is never put on the view and the
                // cell keeps what it showed.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                }

            })

        // Both overlays follow membership in selectedImages, which each notifyItemChanged
        // re-applies.
        if (selectedImages.contains(position)) {
            holder.img_selected.visibility = View.VISIBLE
            holder.img_tick.visibility = View.VISIBLE
        }
        else {
            holder.img_selected.visibility = View.GONE
            holder.img_tick.visibility = View.GONE
        }

        holder.img_photo.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {

                // type 0: multiple selection (up to 5), type 1: single selection
                when (type) {
                    // Example: with 2, 5, 7, 9 and 11 selected, tapping 3 only shows the toast,
                    // while tapping 5 removes it; the cell is redrawn either way.
                    0 -> {
                        if (selectedImages.contains(position)) {
                            selectedImages.remove(position)
                            listener.onItemDeselected(position)
                        }
                        else {
                            if (selectedImages.size < 5) {
                                selectedImages.add(position)
                                listener.onItemSelected(position)
                            }
                            else Toast.makeText(context, "最多只能選擇5張圖片", Toast.LENGTH_SHORT).show()
                        }

                        notifyItemChanged(position)
                    }

                    1 -> {
                        // Tapping the already-selected cell does nothing and does not call
                        // onItemClick again.
                        if (selectedImages.contains(position)) return

                        // Example: with the selection [0], tapping 6 redraws 0 without overlays,
                        // redraws 6 with them and calls onItemClick(6).
                        val removeIndex = selectedImages[0]
                        selectedImages.clear()
                        notifyItemChanged(removeIndex)

                        selectedImages.add(position)
                        notifyItemChanged(position)

                        listener.onItemClick(position)
                    }
                }

            }
        })
    }

    /**
     * Looks up the three views once per inflated cell, so binds do not search the layout.
     */
    class ViewHolder(v: View): RecyclerView.ViewHolder(v){
        val img_photo: ImageView = v.findViewById(R.id.img_photo)
        val img_selected: ImageView = v.findViewById(R.id.img_selected)
        val img_tick: ImageView = v.findViewById(R.id.img_tick)
    }

    /**
     * onItemClick fires only for type 1; onItemSelected and onItemDeselected fire only for type 0.
     */
    interface ImagePickerListener{
        fun onItemClick(position: Int)
        fun onItemSelected(position: Int)
        fun onItemDeselected(position: Int)
    }
}
