/*
 * Shows a photo for editing and offers filters, cropping, freehand painting and text stickers over
 * it. The photo comes from a file passed in the arguments, is turned upright by its EXIF
 * orientation and is scaled to 1200x1200. originPhoto stays the unfiltered source, filterPhoto
 * holds the current filtered copy, and a crop is cut from whichever of the two is set. Tabs switch
 * between the filter strip and an edit row, whose crop and paint buttons load a tool fragment into
 * fl_tool; the public methods adjust the paint view and end a crop or paint session. The next
 * button renders fl_photo with all its layers to a bitmap, stores it in app-private storage and
 * passes the file name to PhotoSaveFragment.
 */
package com.albeRen.edit.photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.albeRen.R
import com.albeRen.base.BaseFragment
import com.albeRen.main.PhotoEditFilterAdapter
import com.albeRen.tools.SpaceItemDecoration
import com.albeRen.tools.ui.CustomCropView
import com.albeRen.tools.ui.CustomPaintView
import com.albeRen.tools.ui.StickerTextDialog
import com.albeRen.tools.ui.StickerTextView
import com.google.android.material.tabs.TabLayout
import com.zomato.photofilters.FilterPack
import com.zomato.photofilters.imageprocessors.Filter
import com.zomato.photofilters.utils.ThumbnailItem
import com.zomato.photofilters.utils.ThumbnailsManager

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

class PhotoEditFragment : BaseFragment() {

    /**
     * The one sticker in edit mode; setCurrentEdit switches the flag off on the old one before
     * switching it on for the new one, so at most one sticker is in edit mode.
     */
    private var selectedStickerView: StickerTextView? = null
    /**
     * Created once in setStickerDialog and reused for every sticker; while it is null,
     * showTextDialog does nothing.
     */
    private var stickerTextDialog: StickerTextDialog? = null

    /**
     * Set in initList, which must run before setThumbnail because setThumbnail notifies this
     * adapter.
     */
    private lateinit var adapter: PhotoEditFilterAdapter
    /**
     * Owned jointly with the adapter; setThumbnail clears and refills this same instance, so the
     * adapter never needs a new list.
     */
    private val list = arrayListOf<ThumbnailItem>()

    /**
     * Set only in onCreate, so the arguments must carry a File under "photoFile"; otherwise
     * onActivityCreated fails on first access.
     */
    private lateinit var photoFile: File

    private var originPhoto: Bitmap? = null
    /**
     * Recycled and replaced on every filter click; it stays null while the "Normal" filter is
     * shown.
     */
    private var filterPhoto: Bitmap? = null
    private var paintView: Bitmap? = null
    /**
     * Stickers in the order they were added, with onTop moving one to the end.
     */
    private val stickerViewList = arrayListOf<View>()
    /**
     * Each getter looks the view up again on every access, and requireView throws unless the
     * fragment's view exists.
     */
    private val fl_photo get() = requireView().findViewById<FrameLayout>(R.id.fl_photo)
    private val img_photo get() = requireView().findViewById<ImageView>(R.id.img_photo)
    private val view_paint get() = requireView().findViewById<CustomPaintView>(R.id.view_paint)
    private val view_crop get() = requireView().findViewById<CustomCropView>(R.id.view_crop)
    private val cl_sticker get() = requireView().findViewById<ConstraintLayout>(R.id.cl_sticker)
    private val tl_edit get() = requireView().findViewById<TabLayout>(R.id.tl_edit)
    private val rv_filter get() = requireView().findViewById<RecyclerView>(R.id.rv_filter)
    private val ll_edit get() = requireView().findViewById<LinearLayout>(R.id.ll_edit)
    private val tv_crop get() = requireView().findViewById<TextView>(R.id.tv_crop)
    private val tv_paint get() = requireView().findViewById<TextView>(R.id.tv_paint)
    private val tv_text get() = requireView().findViewById<TextView>(R.id.tv_text)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            photoFile = it.getSerializable("photoFile") as File
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Runs before the layout is inflated; the click listener reads fl_photo only later, when
        // it is tapped.
        setActionBar()
        return inflater.inflate(R.layout.fragment_photo_edit, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val exif = ExifInterface(photoFile.absolutePath)
        // A missing tag gives ORIENTATION_UNDEFINED, and any value other than the three rotations,
        // mirrored ones included, takes the else branch with no rotation.
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 ->
                getRotatedImage(90f)
            ExifInterface.ORIENTATION_ROTATE_180 ->
                getRotatedImage(180f)
            ExifInterface.ORIENTATION_ROTATE_270 ->
                getRotatedImage(270f)
            else ->
                getRotatedImage()
        }

        img_photo.setImageBitmap(originPhoto)

        // originPhoto must be loaded first: the filter clicks and the thumbnails both read it.
        initList()
        setThumbnail()
        setListen()
        setStickerDialog()
    }

    // Decodes the photo, rotates it by the given angle and scales it to 1200x1200.
    private fun getRotatedImage(deg: Float = 0f) {
        val options = BitmapFactory.Options()
        // A mutable decode is requested; the copies made below are new bitmaps either way.
        options.inMutable = true
        val bitmap = BitmapFactory.decodeFile(photoFile.absolutePath, options)

        // The scale ignores aspect ratio: a 4000x3000 photo tagged ROTATE_90 becomes 3000x4000
        // after rotation and is then squeezed to 1200x1200.
        if (deg == 0f) {
            originPhoto = Bitmap.createScaledBitmap(bitmap, 1200, 1200, true)
        } else {
            val matrix = Matrix()
            matrix.postRotate(deg)
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            originPhoto = Bitmap.createScaledBitmap(rotatedBitmap, 1200, 1200, true)
            // Only the intermediate rotated bitmap is freed here; the scaled result is a separate
            // bitmap.
            rotatedBitmap.recycle()
        }
        bitmap.recycle()
    }

    private fun setActionBar() {
        mActivity.setTitle("")
        mActivity.setBack(true)
        mActivity.setButtonText("下一步")?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val width = fl_photo.width
                val height = fl_photo.height
                // The capture is taken at the on-screen size of fl_photo, not at 1200x1200, so a
                // 1080x1080 frame yields a 1080x1080 image.
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                val bgDrawable = fl_photo.background
                if (bgDrawable != null)
                    bgDrawable.draw(canvas)
                else
                    canvas.drawColor(Color.WHITE)
                // Drawing the container also draws its children: the photo, the paint layer and
                // any stickers.
                fl_photo.draw(canvas)

                val bundle = Bundle()
                // The file name is returned even when the write fails, because
                // writeToInternalStorage only logs the IOException.
                bundle.putString("photoName", writeToInternalStorage(bitmap))

                mActivity.switchTo(PhotoSaveFragment(), bundle)
            }
        })
    }

    private fun writeToInternalStorage(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        // Quality 100 is only a hint and is ignored for lossless PNG output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byteArray = stream.toByteArray()
        // The bitmap passed in is recycled here, so callers must not use it afterwards.
        bitmap.recycle()

        val filename = System.currentTimeMillis().toString() + ".jpg"
        try {
            // use closes the stream even on error; MODE_PRIVATE replaces any file of the same
            // name.
            mActivity.openFileOutput(filename, Context.MODE_PRIVATE).use { it.write(byteArray) }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return filename
    }

    private fun initList() {
        adapter = PhotoEditFilterAdapter(list, object : PhotoEditFilterAdapter.FilterListener {
            override fun onItemClick(filter: Filter) {
                // The previous filtered copy is freed before the next one is made, so only one
                // copy is held at a time.
                filterPhoto?.recycle()
                filterPhoto = null
                // "Normal" matches the name given to the first thumbnail in setThumbnail and shows
                // originPhoto unchanged.
                if (filter.name != "Normal") {
                    // Filters run on a fresh copy, so originPhoto is never altered and filterPhoto
                    // is what saveCropView cuts from.
                    filterPhoto = originPhoto?.copy(Bitmap.Config.ARGB_8888, true)
                    img_photo.setImageBitmap(filter.processFilter(filterPhoto))
                } else
                    img_photo.setImageBitmap(originPhoto)
            }
        })
        rv_filter.adapter = adapter
        rv_filter.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
        // Both sizes are turned from dp into pixels; at a density of 2 the values passed are 48
        // and 2.
        rv_filter.addItemDecoration(SpaceItemDecoration(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics).toInt()))
        rv_filter.setHasFixedSize(true)
    }

    private fun setThumbnail() {
        // The manager's thumbs are cleared first, so a repeat call does not add the same filters
        // twice.
        ThumbnailsManager.clearThumbs()
        list.clear()
        // One 100x100 thumbnail is shared by every item and passed through each filter by
        // processThumbs.
        val thumb = originPhoto?.let { Bitmap.createScaledBitmap(it, 100, 100, true) }

        val thumbnail = ThumbnailItem()
        thumbnail.image = thumb
        thumbnail.filterName = "Normal"
        // The first item's filter gets the name "Normal", which is what makes onItemClick show the
        // original.
        thumbnail.filter.name = "Normal"
        ThumbnailsManager.addThumb(thumbnail)

        val filters = FilterPack.getFilterPack(activity)
        for (filter in filters) {
            val tn = ThumbnailItem()
            tn.image = thumb
            tn.filter = filter
            tn.filterName = filter.name
            ThumbnailsManager.addThumb(tn)
        }
        // The processed items replace the shared list's contents before the adapter is told to
        // redraw.
        list.addAll(ThumbnailsManager.processThumbs(activity))
        adapter.notifyDataSetChanged()
        thumb?.recycle()
    }

    private fun setListen() {
        tl_edit.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
                // Reselecting repeats the selection logic, so savePaintView and saveCropView can
                // restore the edit row even when tab 2 is already selected.
                onTabSelected(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // 0 shows the filter strip, 1 hides both panels, 2 shows the edit row; other
                // positions change nothing.
                when (tab.position) {
                    0 -> {
                        rv_filter.visibility = View.VISIBLE
                        ll_edit.visibility = View.GONE
                    }
                    1 -> {
                        rv_filter.visibility = View.GONE
                        ll_edit.visibility = View.GONE
                    }
                    2 -> {
                        rv_filter.visibility = View.GONE
                        ll_edit.visibility = View.VISIBLE
                        // Returning to the edit row stops strokes from reaching the paint layer.
                        view_paint.setPaintEnable(false)
                    }
                }
            }
        })

        tv_crop.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ll_edit.visibility = View.GONE
                view_paint.visibility = View.GONE
                view_crop.visibility = View.VISIBLE

                val rect = RectF()
                // The crop frame starts as the whole of img_photo, in view pixels.
                rect.set(0f, 0f, img_photo.width.toFloat(), img_photo.height.toFloat())
                view_crop.setCropRect(rect)

                switchToolbar(CropFragment())
            }
        })

        tv_paint.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ll_edit.visibility = View.GONE
                view_paint.visibility = View.VISIBLE
                // Each paint session restarts with width 10 and red, whatever was chosen before.
                view_paint.setWidth(10f)
                view_paint.setColor(Color.RED)
                view_paint.setPaintEnable(true)
                switchToolbar(PaintFragment())
            }
        })

        tv_text.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ll_edit.visibility = View.GONE
                addStickerText()
            }
        })
    }

    private fun setStickerDialog() {
        stickerTextDialog = StickerTextDialog(mActivity)
        stickerTextDialog?.setStickerTextListener(object : StickerTextDialog.StickerTextListener {
            override fun onCompleted(stickerTextView: StickerTextView, text: String) {
                // The dialog hands back the sticker it was opened for, so the text lands on that
                // sticker and not on the selected one.
                stickerTextView.setText(text)
            }
        })
    }

    private fun addStickerText() {
        // The -1 is passed through to StickerTextView as is.
        val stickerTextView = StickerTextView(mActivity, -1)
        stickerTextView.setImageResource(R.drawable.background_sticker)
        stickerTextView.setOperationListener(object: StickerTextView.OperationListener {
            override fun onDelete() {
                // Deleting removes the sticker from both the ordering list and the layout.
                stickerViewList.remove(stickerTextView)
                cl_sticker.removeView(stickerTextView)
            }

            override fun onEdit(stickerTextView: StickerTextView) {
                setCurrentEdit(stickerTextView)
            }

            override fun onClick(stickerTextView: StickerTextView) {
                showTextDialog(stickerTextView)
            }

            override fun onTop(stickerTextView: StickerTextView) {
                // Example: with [a, b, c], onTop(a) gives [b, c, a]; for c, already last, the list
                // is left alone. Only this list is reordered.
                val index = stickerViewList.indexOf(stickerTextView)
                if (index == stickerViewList.size - 1) return
                stickerViewList.add(stickerViewList.removeAt(index))
            }
        })

        // Each sticker fills the whole sticker layer and is added on top of the earlier ones.
        val params = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        cl_sticker.addView(stickerTextView, params)
        stickerViewList.add(stickerTextView)
        // A new sticker becomes the selected one and opens the text dialog at once.
        setCurrentEdit(stickerTextView)
        showTextDialog(stickerTextView)
    }

    private fun setCurrentEdit(stickerTextView: StickerTextView?) {
        // Passing null just clears the selection.
        selectedStickerView?.setEdit(false)
        selectedStickerView = stickerTextView
        selectedStickerView?.setEdit(true)
    }

    private fun showTextDialog(stickerTextView: StickerTextView) {
        stickerTextDialog?.apply {
            setStickerText(stickerTextView)
            show()
        }
    }

    private fun switchToolbar(fragment: Fragment) {
        val transaction = mActivity.supportFragmentManager.beginTransaction()
        // Both the tag and the back-stack entry use the tool's simple class name, so Back pops the
        // tool and restores the earlier one.
        transaction.replace(R.id.fl_tool, fragment, fragment.javaClass.simpleName)
        transaction.addToBackStack(fragment.javaClass.simpleName)
        transaction.commit()
    }

    fun setPaintColor(color: Int) {
        view_paint.setColor(color)
    }

    fun setPaintWidth(width: Float) {
        view_paint.setWidth(width)
    }

    fun setEraser(isEraser: Boolean) {
        view_paint.setEraser(isEraser)
    }

    fun savePaintView(isSave: Boolean) {
        // A null result keeps the current paint layer; otherwise the returned bitmap is set and
        // redrawn.
        paintView = view_paint.getPaintView(isSave)
        if (paintView != null) {
            view_paint.setBitmap(paintView)
            view_paint.postInvalidate()
        }
        // Selecting tab 2 runs onTabSelected, which shows the edit row and disables painting.
        tl_edit.getTabAt(2)?.select()
    }

    fun setCropRatio(type: Int) {
        val rect = RectF()
        rect.set(0f, 0f, img_photo.width.toFloat(), img_photo.height.toFloat())
        // Types 1 to 5 map to ratios, such as 2 to 4/3, about 1.333; any other type keeps -1 and
        // passes it to setRatioCropRect.
        var ratio = -1f
        when (type) {
            1 -> ratio = 1f
            2 -> ratio = 4f / 3f
            3 -> ratio = 3f / 4f
            4 -> ratio = 16f / 9f
            5 -> ratio = 9f / 16f
        }
        view_crop.setRatioCropRect(rect, ratio)
    }

    /**
     * With isSave false the crop is discarded and only the panels are restored.
     */
    fun saveCropView(isSave: Boolean) {
        if (isSave) {
            val rect = view_crop.getCropRect()
            // The frame is in img_photo's pixels, where originPhoto (1200x1200) fills the square
            // view, so it is scaled to originPhoto's before the cut. This requires originPhoto to
            // be loaded. The cut is taken from the filtered copy when a filter is applied. Only the
            // displayed image is replaced, and originPhoto itself is kept.
            Matrix().apply { setScale(originPhoto!!.width / img_photo.width.toFloat(),
                    originPhoto!!.height / img_photo.height.toFloat()) }.mapRect(rect)
            // Example: with a 600x600 view and a frame from 150 to 450 on both axes, the scale is
            // 2, so a 600x600 pixel area from 300,300 is cut out.
            val bitmap = Bitmap.createBitmap(filterPhoto ?: originPhoto!!, rect.left.toInt(), rect.top.toInt(),
                    rect.width().toInt(), rect.height().toInt())
            img_photo.setImageBitmap(bitmap)
        }
        // The crop frame is hidden and the paint layer, hidden when cropping began, is shown
        // again.
        view_crop.visibility = View.GONE
        view_paint.visibility = View.VISIBLE
        tl_edit.getTabAt(2)?.select()
    }
}
