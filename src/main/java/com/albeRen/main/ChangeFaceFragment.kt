/*
 * Lists the device's gallery images, newest first and without names ending in "gif", in a 4-column
 * grid, with a large preview of one image above it. updateFragment is the entry point: it checks
 * the storage permission and either starts loader 1 or asks for the permission, and the permission
 * result starts the same loader once granted. onLoadFinished copies the image paths into a list
 * that ImageAdapter and the scroll preloader also read, then previews the newest one. A tap in the
 * grid previews that image. onActivityCreated must run before the loader delivers, because
 * onLoadFinished uses the adapter built there.
 */
package com.albeRen.main

import android.Manifest
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.MediaStore
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.util.FixedPreloadSizeProvider
import com.albeRen.R
import com.albeRen.base.BaseFragment
import com.albeRen.tools.SpaceItemDecoration
import com.google.android.material.appbar.AppBarLayout

import java.util.Collections

class ChangeFaceFragment: BaseFragment(),
    LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Every entry must be granted before loader 1 is started; updateFragment requests the whole
     * array at once.
     */
    private val requiredPermissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Holds file paths from the DATA column in query order; the same instance is handed to
     * ImageAdapter and read by PreloadModelProvider, so refilling it changes what both show.
     */
    private val list = ArrayList<String>()

    /**
     * Set in initList; onLoadFinished calls notifyDataSetChanged on it, so a delivery before
     * onActivityCreated would throw.
     */
    private lateinit var adapter: ImageAdapter

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Code 1 is the one updateFragment passes to requestPermissions; any other code is
        // ignored.
        when(requestCode) {
            1 -> {
                if (this.checkPermissionsGranted()) {
                    // initLoader reuses an existing loader with id 1 if there is one, so repeated
                    // grants do not start a second query.
                    LoaderManager.getInstance(mActivity).initLoader(1, null, this)
                }
                else {
                    Toast.makeText(mActivity, "權限尚未開啟", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {}
        }
    }

    /**
     * Returns false at the first permission that is not granted, and true only when every entry
     * passes.
     */
    private fun checkPermissionsGranted(): Boolean {
        for (permission in this.requiredPermissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) return false
        }

        return true
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_change_face, container, false)
    }

    private fun setActionBar() {
        mActivity.setTitle("人臉")
    }



    /**
     * Selects the path and bucket name of external images whose display name does not match
     * "%gif", sorted by DATE_ADDED descending so row 0 is the newest image.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {

        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
        )
        val selection = MediaStore.Images.Media.DISPLAY_NAME + " NOT LIKE ?"
        val selectionArgs = arrayOf<String>("%gif")
        val sortOrder = MediaStore.Images.ImageColumns.DATE_ADDED + " DESC"

        return CursorLoader(mActivity, uri, projection, selection, selectionArgs, sortOrder)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {

        if (cursor != null) {
            // Throws if DATA is not among the returned columns; the projection in onCreateLoader
            // always requests it.
            val columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)

            // The loader re-delivers the full result set, so replace the previous entries
            list.clear()
            // A re-delivered cursor was already read to its end.
            cursor.moveToPosition(-1)
            while(cursor.moveToNext()) {
                list.add(cursor.getString(columnIndexData))
            }
        }
        // With a null cursor the list is not cleared, so earlier paths stay shown; the preview
        // defaults to position 0 and is skipped when empty, since list[0] would throw.
        if (list.isNotEmpty()) setPreviewImage()
        adapter.notifyDataSetChanged()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initList()
        setImagePreload()
        setListen()
    }

    private fun initList() {
        // Type 1 is single selection, in which ImageAdapter only calls onItemClick, so the two
        // empty callbacks are never reached.
        adapter = ImageAdapter(mActivity, list, 1, object : ImageAdapter.ImagePickerListener {
            override fun onItemClick(position: Int) {
                setPreviewImage(position)
            }

            override fun onItemSelected(position: Int) {
            }

            override fun onItemDeselected(position: Int) {
            }

        })

        requireView().findViewById<RecyclerView>(R.id.rv_image).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_image).layoutManager = GridLayoutManager(mActivity, 4)
        // Spacing of 1dp converted to whole pixels for the current density, including the outer
        // edges.
        requireView().findViewById<RecyclerView>(R.id.rv_image).addItemDecoration(SpaceItemDecoration(spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics).toInt(), includeEdge = true))
        requireView().findViewById<RecyclerView>(R.id.rv_image).setHasFixedSize(true)
        // Clears the Glide request of a recycled cell so its bitmap can be released and a late
        // load cannot land in the reused view.
        requireView().findViewById<RecyclerView>(R.id.rv_image).setRecyclerListener { holder ->
            Glide.with(mActivity).clear((holder as ImageAdapter.ViewHolder).img_photo)
        }
    }

    /**
     * Loads the path at position as a center-cropped bitmap, full size since CustomTarget is given
     * no size, then expands the app bar so the preview is visible.
     */
    private fun setPreviewImage(position: Int = 0) {
        Glide.with(mActivity)
            .asBitmap()
            .load(list[position])
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .placeholder(android.R.drawable.ic_menu_gallery)
            .error(android.R.drawable.ic_menu_report_image)
            .dontAnimate()
            .centerCrop()
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    requireView().findViewById<ImageView>(R.id.img_preview).setImageBitmap(resource)
                }

                // Nothing is reset on the preview when Glide clears this request.
                override fun onLoadCleared(placeholder: Drawable?) {
                }

            })

        requireView().findViewById<AppBarLayout>(R.id.abl_preview).setExpanded(true)
    }

    private fun setImagePreload() {
        // 280x280 matches the override used in getPreloadRequestBuilder and in
        // ImageAdapter.onBindViewHolder.
        val sizeProvider = FixedPreloadSizeProvider<String>(280, 280)
        val modelProvider = PreloadModelProvider()
        // Loads up to 24 items ahead of the scroll direction before their cells are bound.
        val preloader = RecyclerViewPreloader<String>(Glide.with(mActivity), modelProvider, sizeProvider, 24)
        requireView().findViewById<RecyclerView>(R.id.rv_image).addOnScrollListener(preloader)
    }

    private inner class PreloadModelProvider: ListPreloader.PreloadModelProvider<String> {

        /**
         * One model per position: the stored path, or nothing to preload when the path is empty.
         */
        override fun getPreloadItems(position: Int): MutableList<String> {

            val url = list[position]

            return if (url.isNotEmpty()) {
                Collections.singletonList(url)
            }
            else {
                Collections.emptyList()
            }
        }

        override fun getPreloadRequestBuilder(url: String): RequestBuilder<*>? {
            return Glide.with(mActivity)
                .load(url)
                .override(280, 280)
        }
    }

    private fun setListen() {
        // Tapping the preview expands the app bar again after the grid has collapsed it.
        requireView().findViewById<ImageView>(R.id.img_preview).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                requireView().findViewById<AppBarLayout>(R.id.abl_preview).setExpanded(true)
            }
        })
    }

    /**
     * Sets the title, then either starts loader 1 right away or requests the permissions with code
     * 1; the answer arrives in onRequestPermissionsResult.
     */
    fun updateFragment() {
        setActionBar()
        if (this.checkPermissionsGranted()) {
            LoaderManager.getInstance(mActivity).initLoader(1, null, this)
        }
        else {
            requestPermissions(this.requiredPermissions, 1)
        }
    }

    /**
     * Paths are copied into list during onLoadFinished, so nothing keeps the cursor and there is
     * nothing to drop here.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {}
}
