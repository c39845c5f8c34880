/*
 * Shows the device's images in a four-column grid, lets the user pick several, and hands the
 * picked file paths to CollageEditFragment. onCreate starts the MediaStore cursor loader if read
 * permission is held; otherwise it requests permission and onRequestPermissionsResult starts the
 * loader once it is granted. onLoadFinished refills the shared path list, which both the
 * ImageAdapter and the Glide preloader index by position. Tapping a cell adds or removes its path
 * in selectedList, and the action bar button goes forward only when at least two paths are picked.
 */
package com.albeRen.main

import android.Manifest
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.bumptech.glide.util.FixedPreloadSizeProvider
import com.albeRen.R
import com.albeRen.base.BaseFragment
import com.albeRen.edit.collage.CollageEditFragment
import com.albeRen.tools.SpaceItemDecoration

import java.util.Collections

class PhotoCollageFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * checkPermissionsGranted requires every entry here to be granted, not just one.
     */
    private val requiredPermissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Paths are held newest first; the adapter and preloader hold this same instance, so it is
     * cleared and refilled in place rather than reassigned.
     */
    private val list = ArrayList<String>()
    /**
     * Paths are kept in tap order and passed on under the "photoPath" key.
     */
    private val selectedList = ArrayList<String>()
    private lateinit var adapter: ImageAdapter

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 1 is the request code used in onCreate; other results are ignored here.
        if (requestCode == 1) {
            if (checkPermissionsGranted()) {
                // Loader id 0 is shared with onCreate; initLoader reuses an existing loader with
                // that id rather than starting a second query.
                LoaderManager.getInstance(mActivity).initLoader(0, null, this)
            } else {
                Toast.makeText(mActivity, "權限尚未開啟", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun checkPermissionsGranted(): Boolean {
        return requiredPermissions.all { permission ->
            ContextCompat.checkSelfPermission(mActivity, permission) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (checkPermissionsGranted()) {
            LoaderManager.getInstance(mActivity).initLoader(0, null, this)
        } else {
            // The loader starts later, from onRequestPermissionsResult, only if the user grants
            // access.
            requestPermissions(requiredPermissions, 1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setActionBar()
        return inflater.inflate(R.layout.fragment_photo_collage, container, false)
    }
    /**
     * The title and button belong to the hosting activity, so they are set again by onCreateView
     * and updateFragment.
     */
    private fun setActionBar(){
        mActivity.setTitle("拼圖")
        mActivity.setButtonText("下一步")?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // With zero or one path selected, only a toast is shown and nothing is navigated.
                if (selectedList.size < 2) Toast.makeText(mActivity, "最少要選擇2張圖片", Toast.LENGTH_SHORT).show()
                else {
                    val bundle = Bundle()
                    bundle.putStringArrayList("photoPath", selectedList)
                    mActivity.switchTo(CollageEditFragment(), bundle)
                }
            }
        })
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        // The filter and ordering come from the selection, selectionArgs and sortOrder fields
        // declared further down.
        return CursorLoader(mActivity, uri, projection, selection, selectionArgs, sortOrder)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        // A null cursor leaves the list as it was, but the adapter is still notified.
        data?.let { cursor ->
            val columnDataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            // A reload delivers the full result set again, so it replaces the previous entries.
            list.clear()
            // A fresh cursor sits before the first row, so this loop reads each row once.
            while (cursor.moveToNext()) {
                list.add(cursor.getString(columnDataIndex))
            }
        }
        adapter.notifyDataSetChanged()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both steps call requireView, so they need onCreateView to have returned a view first.
        initList()
        setImagePreload()
    }

    private fun initList() {
        adapter = ImageAdapter(
                mActivity,
                list,
                0,
                object : ImageAdapter.ImagePickerListener {
                    override fun onItemClick(position: Int) {

                    }

                    override fun onItemDeselected(position: Int) {
                        // Selection is stored by path, so removal looks up the value rather than
                        // the index; remove drops only the first match.
                        selectedList.remove(list[position])
                    }

                    override fun onItemSelected(position: Int) {
                        selectedList.add(list[position])
                    }
                })
        requireView().findViewById<RecyclerView>(R.id.rv_image).apply {
            adapter = this@PhotoCollageFragment.adapter// 设置适配器
            layoutManager = GridLayoutManager(mActivity, 4) // 设置LayoutManager
            // This converts 1dp to pixels; for example, at a display density of 3.0 it gives 3 px.
            val spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, this@PhotoCollageFragment.resources.displayMetrics).toInt()
            addItemDecoration(SpaceItemDecoration(0, spacing, true))
            setHasFixedSize(true) // 固定大小
            // 回收时清除Glide加载
            setRecyclerListener { holder ->
                Glide.with(mActivity).clear((holder as ImageAdapter.ViewHolder).img_photo)
            }
        }
    }
    /**
     * The ? is bound to "%gif", so rows whose display name ends in gif are left out of the grid.
     */
    private val selection =
            "${MediaStore.Images.Media.DISPLAY_NAME} NOT LIKE ?"
    private val selectionArgs = arrayOf("%gif")
    private val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"

    private fun setImagePreload() {
        // The preload size must match the 280×280 override in getPreloadRequestBuilder, because
        // Glide keys its cache by size. The final argument, 24, caps how many items are preloaded
        // ahead of the scroll.
        val imagePreloader = RecyclerViewPreloader<String>(
                Glide.with(mActivity),
                PreloadModelProvider(),
                FixedPreloadSizeProvider(280,280),
                24
        )
        requireView().findViewById<RecyclerView>(R.id.rv_image).addOnScrollListener(imagePreloader)
    }

    private inner class PreloadModelProvider : ListPreloader.PreloadModelProvider<String> {
        override fun getPreloadItems(position: Int): MutableList<String> {
            val photoPath = list[position]
            // An empty path gives an empty list, so nothing is preloaded for that position.
            return if (photoPath.isNotEmpty()) Collections.singletonList(photoPath)
            else Collections.emptyList()
        }

        override fun getPreloadRequestBuilder(item: String): RequestBuilder<*>? {
            return Glide.with(mActivity)
                    .load(item)
                    .override(280, 280) // 设置预加载图片尺寸
        }
    }

    /**
     * No cursor reference is kept, because paths are copied out as strings in onLoadFinished.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
    }

    fun updateFragment(){
        setActionBar()
    }
}
