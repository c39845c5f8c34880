/*
 * Builds a photo collage editor: it picks a CollageLayout for the photo paths in the arguments,
 * loads each photo with Glide as a piece of the square collage view, and lets text stickers and a
 * paint layer be added on top. A horizontal mode list opens a theme, frame or paint tool in the
 * tool container, or adds a sticker. Public setters here preview a theme, spacing, radian or brush
 * change, and the matching commit methods either keep it or roll back to the stored values.
 * theme[0], collageRecord, space and radian hold the committed state; theme[1], collageLayout and
 * the view's padding and radian hold the preview. The "下一步" button renders the collage container
 * to a bitmap, writes it to private storage and passes the file name on.
 */
package com.albeRen.edit.collage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.albeRen.R
import com.albeRen.base.BaseFragment
import com.albeRen.edit.photo.PaintFragment
import com.albeRen.edit.photo.PhotoSaveFragment
import com.albeRen.tools.Method
import com.albeRen.tools.collage.graphics.CollagePiece
import com.albeRen.tools.collage.theme.CollageLayout
import com.albeRen.tools.collage.ui.CollageView
import com.albeRen.tools.collage.ui.SquareCollageView
import com.albeRen.tools.collage.utils.CollageUtils
import com.albeRen.tools.ui.CustomPaintView
import com.albeRen.tools.ui.StickerTextDialog
import com.albeRen.tools.ui.StickerTextView

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 *  *  拼圖編輯
 */
class CollageEditFragment : BaseFragment() {
    /**
     * theme[0] is the committed theme index and theme[1] the one being previewed; both start at 0.
     */
    private lateinit var theme: IntArray

    /**
     * Layout last committed by changeCollageTheme(true), restored when a theme change is
     * cancelled.
     */
    private lateinit var collageRecord: CollageLayout

    /**
     * Bitmap from the paint view's last savePaintView call, set back into that view when non-null.
     */
    private var paintView: Bitmap? = null

    /**
     * Sticker now in edit mode; setCurrentEdit keeps at most one sticker in that state through
     * this field.
     */
    private var selectedStickerView: StickerTextView? = null

    private lateinit var adapter: CollageModeAdapter
    /**
     * Layout now shown in the collage view, which may be an uncommitted preview.
     */
    private lateinit var collageLayout: CollageLayout

    private lateinit var photoPath: ArrayList<String>

    /**
     * Committed piece padding and corner radian, put back on the view by saveCollageFrame(false).
     */
    private var space: Float = 0f
    private var radian: Float = 0f

    private var stickerTextDialog: StickerTextDialog? = null
    /**
     * Stickers in the order they were added; onTop moves one to the end.
     */
    private val stickerViewList = ArrayList<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        theme = IntArray(2)
        theme[0] = 0
        theme[1] = 0
        space = 10f
        radian = 0f
        arguments?.apply {
            // The "photoPath" argument must be supplied: without it photoPath stays unset and the
            // next line throws.
            photoPath = getStringArrayList("photoPath") as ArrayList<String>
        }

        // The first layout uses type 0, the photo count and the committed theme; collageRecord
        // points to the same object, so a cancel before any commit returns to it.
        collageLayout = CollageUtils.getCollageLayout(0, photoPath.size, theme[0])
        collageRecord = collageLayout
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setActionBar()
        return inflater.inflate(R.layout.fragment_collage_edit, container, false)
    }

    private fun setActionBar() {
        mActivity.setTitle("")
        mActivity.setBack(true)
        mActivity.setButtonText("下一步")?.setOnClickListener {
            // The output bitmap takes the collage container's current size, so it must only be
            // clicked once the view is laid out.
            val bitmap = Bitmap.createBitmap(
                requireView().findViewById<FrameLayout>(R.id.fl_collage).width,
                requireView().findViewById<FrameLayout>(R.id.fl_collage).height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)

            val bg = requireView().findViewById<FrameLayout>(R.id.fl_collage).background

            // With no container background the canvas is filled white first, so areas the children
            // leave uncovered are not transparent in the saved image.
            if (bg != null) bg.draw(canvas) else
                canvas.drawColor(Color.WHITE)

            requireView().findViewById<FrameLayout>(R.id.fl_collage).draw(canvas)

            val collageBundle = Bundle()
            // Only the saved file name is passed on under "photoName", not the bitmap.
            collageBundle.putString("photoName", writeToInternalStorage(bitmap))
            mActivity.switchTo(PhotoSaveFragment(), collageBundle)
        }
    }

    /**
     * Compresses to PNG at quality 100 in memory, writes the bytes to a private app file named by
     * the current time in milliseconds, and returns that name; on IOException the trace is printed
     * and the name is still returned.
     */
    private fun writeToInternalStorage(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byteArray = stream.toByteArray()
        // The bitmap is recycled here, so the caller must not draw or read it after this call.
        bitmap.recycle()

        val name = System.currentTimeMillis().toString() + ".jpg"
        try {
            mActivity.openFileOutput(
                name, Context.MODE_PRIVATE
            ).use { it.write(byteArray) }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return name
    }

    /**
     * Order matters: the collage view needs its layout before loadImage adds pieces, and the list
     * and dialog need the inflated view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setCollageView()
        loadImage()
        initList()
        setStickerDialog()
    }

    private fun setCollageView() {
        requireView().findViewById<SquareCollageView>(R.id.cv_photo).apply {
            setPuzzleLayout(collageLayout)
            setTouchEnable(true)
            setNeedDrawLine(false)
            setNeedDrawOuterLine(false)
            setLineSize(4)
            setLineColor(Color.BLACK)
            setSelectedLineColor(Color.BLACK)
            setHandleBarColor(Color.BLACK)
            setAnimateDuration(300)
            setOnPieceSelectedListener(object : CollageView.OnPieceSelectedListener {
                override fun onPieceSelected(piece: CollagePiece, position: Int) {
                    Method.logE("Piece", "$position selected")
                }
            })
            // Starting padding comes from space, which is 10 after onCreate.
            piecePadding = space
        }
    }

    private fun loadImage() {
        // Loads no more photos than the layout has areas, e.g. 5 paths into a 4-area layout loads
        // the first 4.
        val num = if (photoPath.size > collageLayout.areaCount)
            collageLayout.areaCount else photoPath.size
        for (i in 0 until num) {
            // Each load completes on its own, so pieces are added in the order loads finish, which
            // may differ from path order.
            Glide.with(mActivity)
                .asBitmap()
                .load(photoPath[i])
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_report_image)
                .dontAnimate()
                .centerCrop()
                .into(object : CustomTarget<Bitmap>(1000, 1000) {
                    override fun onResourceReady(
                        resource: Bitmap, transition: Transition<in Bitmap>?
                    ) {
                        // A load that ends after the view is gone (下一步 or Back) is dropped.
                        view?.findViewById<SquareCollageView>(R.id.cv_photo)?.addPiece(
                            resource
                        )
                    }

                    // Nothing is released here because the bitmap has already been given to the
                    // collage view.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
    }

    private fun initList() {
        adapter = CollageModeAdapter(
            mActivity,
            object : CollageModeAdapter.ModeListener {
                // Mode positions: 0 opens the theme tool, 1 the frame tool, 2 adds a text sticker
                // and 3 starts painting.
                override fun onItemClick(position: Int) {
                    when (position) {
                        0 -> {
                            val bundle = Bundle()
                            bundle.putInt("imageSize", photoPath.size)
                            // Passes the previewed theme; after a commit or a cancel it equals the
                            // committed one.
                            bundle.putInt("theme", theme[1])
                            switchToolbar(CollageThemeFragment(), bundle)
                        }
                        1 -> {
                            val bundle = Bundle()
                            // The frame tool gets the view's current values, e.g. padding 10 and
                            // radian 0 on first open.
                            bundle.putFloat(
                                "space",
                                requireView().findViewById<SquareCollageView>(R.id.cv_photo).piecePadding
                            )
                            bundle.putFloat(
                                "radian",
                                requireView().findViewById<SquareCollageView>(R.id.cv_photo).pieceRadian
                            )
                            switchToolbar(CollageFrameFragment(), bundle)
                        }
                        2 -> {
                            addStickerText()
                        }
                        3 -> {
                            // Painting starts with the overlay shown, a width of 10 and red ink
                            // before the paint tool opens.
                            requireView().findViewById<CustomPaintView>(R.id.view_paint).visibility =
                                View.VISIBLE
                            requireView().findViewById<CustomPaintView>(R.id.view_paint).setWidth(10f)
                            requireView().findViewById<CustomPaintView>(R.id.view_paint).color =
                                Color.RED
                            requireView().findViewById<CustomPaintView>(R.id.view_paint).setPaintEnable(
                                true
                            )

                            switchToolbar(PaintFragment())
                        }
                    }
                }
            }
        )
        requireView().findViewById<RecyclerView>(R.id.rv_mode).apply {
            adapter = this@CollageEditFragment.adapter
            layoutManager =
                LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
            setHasFixedSize(true)
        }
    }

    /**
     * Replaces the tool container's content and adds the change to the back stack under the
     * fragment's simple class name, so Back pops the tool.
     */
    private fun switchToolbar(fragment: Fragment, b: Bundle? = null) {
        fragment.arguments = b
        val transaction = mActivity.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fl_tool, fragment, fragment::class.java.simpleName)
        transaction.addToBackStack(fragment::class.java.simpleName)
        transaction.commit()
    }

    private fun setStickerDialog() {
        // On completion the text goes to whichever sticker showTextDialog last set on the dialog.
        stickerTextDialog = StickerTextDialog(mActivity)
        stickerTextDialog?.let { textDialog ->
            textDialog.setStickerTextListener(object : StickerTextDialog.StickerTextListener {
                override fun onCompleted(stickerTextView: StickerTextView, text: String) {
                    stickerTextView.setText(text)
                }
            })
        }
    }

    private fun addStickerText() {
        // Each sticker fills cl_sticker, is added to stickerViewList, becomes the edited sticker,
        // and opens its text dialog at once.
        val stickerView = StickerTextView(mActivity, -1)
        stickerView.setImageResource(R.drawable.background_sticker)
        stickerView.setOperationListener(object : StickerTextView.OperationListener {
            override fun onDelete() {
                // Removes the sticker from both the list and the layout so the two stay in step.
                stickerViewList.remove(stickerView)
                requireView().findViewById<ConstraintLayout>(R.id.cl_sticker).removeView(
                    stickerView
                )
            }

            override fun onEdit(stickerTextView: StickerTextView) {
                setCurrentEdit(stickerTextView)
            }

            override fun onClick(stickerTextView: StickerTextView) {
                showTextDialog(stickerTextView)
            }

            override fun onTop(stickerTextView: StickerTextView) {
                val position = stickerViewList.indexOf(stickerTextView)
                // A sticker already last stays put; any other moves to the end. Only the list
                // order changes here.
                if (position == stickerViewList.size - 1) return
                stickerViewList.add(stickerViewList.removeAt(position))
            }
        })

        val params = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        requireView().findViewById<ConstraintLayout>(R.id.cl_sticker).addView(stickerView, params)
        stickerViewList.add(stickerView)
        setCurrentEdit(stickerView)
        showTextDialog(stickerView)
    }

    private fun setCurrentEdit(stickerTextView: StickerTextView) {
        // Clears edit mode on the previous sticker before enabling it on the new one; with none
        // selected the first call is skipped.
        selectedStickerView?.setEdit(false)
        selectedStickerView = stickerTextView
        selectedStickerView?.setEdit(true)
    }

    private fun showTextDialog(stickerTextView: StickerTextView) {
        stickerTextDialog?.let { dialog ->
            dialog.setStickerText(stickerTextView)
            dialog.show()
        }
    }

    /**
     *  設置拼圖主題
     */
    fun setCollageTheme(theme: Int) {
        // Only the preview index changes; theme[0] is untouched until changeCollageTheme(true).
        this.theme[1] = theme
        collageLayout = when (photoPath.size) {
            // For two photos, themes 0 and 1 use type 0, while 2 and up use type 1 shifted by 2,
            // e.g. theme 3 gives type 1, index 1; other photo counts use type 0 with the index as
            // given.
            2 -> {
                if (theme < 2) {
                    CollageUtils.getCollageLayout(0, photoPath.size, theme)
                } else {
                    CollageUtils.getCollageLayout(1, photoPath.size, theme - 2)
                }
            }
            else -> {
                CollageUtils.getCollageLayout(0, photoPath.size, theme)
            }
        }
        requireView().findViewById<SquareCollageView>(R.id.cv_photo).setPuzzleLayout(collageLayout)
        // Setting a new layout needs the photos loaded again from their paths to fill its areas.
        loadImage()
    }

    /**
     * true commits the previewed theme and layout; false restores the committed ones and reloads
     * the photos into them.
     */
    fun changeCollageTheme(isChange: Boolean) {
        if (isChange) {
            theme[0] = theme[1]
            collageRecord = collageLayout
        } else {
            theme[1] = theme[0]
            collageLayout = collageRecord
            requireView().findViewById<SquareCollageView>(R.id.cv_photo).setPuzzleLayout(collageLayout)
            loadImage()
        }
    }

    fun setCollageSpace(space: Float) {
        // The tool value is halved, e.g. 20 becomes a padding of 10; the frame tool is later given
        // this halved view value.
        requireView().findViewById<SquareCollageView>(R.id.cv_photo).piecePadding = space / 2
    }

    fun setCollageRadian(radian: Float) {
        // The tool value is doubled, e.g. 5 becomes a radian of 10.
        requireView().findViewById<SquareCollageView>(R.id.cv_photo).pieceRadian = radian * 2
    }

    /**
     * true stores the view's current padding and radian as committed; false puts the committed
     * values back on the view.
     */
    fun saveCollageFrame(isSave: Boolean) {
        if (isSave) {
            space = requireView().findViewById<SquareCollageView>(R.id.cv_photo).piecePadding
            radian = requireView().findViewById<SquareCollageView>(R.id.cv_photo).pieceRadian
        } else {
            requireView().findViewById<SquareCollageView>(R.id.cv_photo).piecePadding = space
            requireView().findViewById<SquareCollageView>(R.id.cv_photo).pieceRadian = radian
        }

    }

    fun setPaintColor(color: Int) {
        requireView().findViewById<CustomPaintView>(R.id.view_paint).color = color
    }

    fun setPaintWidth(width: Float) {
        requireView().findViewById<CustomPaintView>(R.id.view_paint).setWidth(width)
    }

    fun setEraser(isEraser: Boolean) {
        requireView().findViewById<CustomPaintView>(R.id.view_paint).eraser = isEraser
    }

    /**
     * The bitmap getPaintView returns for isSave is set back into the paint view when non-null,
     * and drawing is turned off in every case.
     */
    fun savePaintView(isSave: Boolean) {
        paintView = requireView().findViewById<CustomPaintView>(R.id.view_paint).getPaintView(isSave)
        paintView?.let { requireView().findViewById<CustomPaintView>(R.id.view_paint).setBitmap(it)
            requireView().findViewById<CustomPaintView>(R.id.view_paint).postInvalidate()
        }
        requireView().findViewById<CustomPaintView>(R.id.view_paint).setPaintEnable(false)
    }

}
