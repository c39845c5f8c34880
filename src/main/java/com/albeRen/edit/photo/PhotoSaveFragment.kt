/*
 * Shows a photo kept in the app's private files directory, saves a copy to public DCIM storage,
 * and shares the photo through a horizontal list of targets. onCreate reads the file name from the
 * arguments and decodes the bitmap once. onActivityCreated then builds the share list and shows
 * that bitmap. The action-bar download button writes a copy from the same bitmap, while sharing
 * sends the original file.
 */
package com.albeRen.edit.photo

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.media.MediaScannerConnection
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.albeRen.R
import com.albeRen.base.BaseFragment
import com.albeRen.tools.Method
import com.albeRen.tools.SpaceItemDecoration

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

class PhotoSaveFragment : BaseFragment() {

    /**
     * File name inside filesDir, taken from the photoName argument. It stays null only when the
     * fragment has no arguments, and the path then contains the text null.
     */
    private var photoName: String? = null
    private lateinit var bitmap: Bitmap
    private lateinit var adapter: PhotoShareAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            photoName = it.getString("photoName", "")
        }

        // The bitmap is decoded here, before any view exists, so onActivityCreated and the
        // download button can use it without reading the file again.
        bitmap = BitmapFactory.decodeFile("${mActivity.filesDir}/$photoName", BitmapFactory.Options())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setActionBar()
        return inflater.inflate(R.layout.fragment_photo_save, container, false)
    }

    private fun setActionBar() {
        mActivity.setTitle("")
        mActivity.setBack(true)
        // Slot 1 of the action bar gets the download icon. The returned button may be null, and
        // then no listener is attached.
        val download = mActivity.setButton(1, R.drawable.actionbar_download)
        download?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Copies go to the public DCIM/AlbeRen folder. The result of mkdirs() is ignored,
                // so a folder that could not be made shows up as a FileNotFoundException when the
                // stream opens.
                val saveDirectory = File("${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)}/AlbeRen")
                saveDirectory.mkdirs()
                // The file is named by the current time in milliseconds, so saves made in
                // different milliseconds do not overwrite each other.
                val saveFile = File(saveDirectory.absolutePath, "${System.currentTimeMillis()}.jpg")
                try {
                    // The decoded bitmap is re-encoded as JPEG at quality 100 rather than copied
                    // byte for byte. use closes the stream even when compress throws.
                    FileOutputStream(saveFile).use { out ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        out.flush()
                    }
                    // Asks the media scanner to index the new file so it shows up in gallery apps.
                    // The callback is not assumed to run on the main thread, so the toast with the
                    // saved path is posted through runOnUiThread.
                    MediaScannerConnection.scanFile(mActivity, arrayOf(saveFile.absolutePath), null, object : MediaScannerConnection.OnScanCompletedListener{
                        override fun onScanCompleted(path: String?, uri: Uri?) {
                            mActivity.runOnUiThread(object : Runnable{
                                override fun run() {
                                    Toast.makeText(mActivity, "已儲存至${path}", Toast.LENGTH_SHORT).show()
                                }
                            })
                            Method.logE("Photo Scan Completed", path!!)
                        }
                    })
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e:Exception){
                    e.printStackTrace()
                }
            }
        })
        val home = mActivity.setButton(2, R.drawable.actionbar_home)
        home?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Home pops every entry off the back stack through the activity.
                mActivity.popBackAll()
            }
        })
    }

    /**
     * This runs after onCreateView, so requireView() returns the inflated layout for both the list
     * and the image.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initList()
        requireView().findViewById<ImageView>(R.id.img_photo).setImageBitmap(bitmap)
    }

    private fun initList() {
        adapter = PhotoShareAdapter(mActivity, object : PhotoShareAdapter.ShareListener {
            override fun onItemClick(position: Int) {
                // FileProvider turns the private file into a content URI so the receiving app can
                // read it. The authority is the package name plus .provider.
                val uri = FileProvider.getUriForFile(mActivity, mActivity.packageName+".provider", File("${mActivity.filesDir}/$photoName"))
                val share = Intent(Intent.ACTION_SEND).apply {
                    setType("image/*")
                    putExtra(Intent.EXTRA_STREAM, uri)

                    // Positions 0 to 3 pin the intent to one app's package. Any other position,
                    // such as the fifth item, leaves the intent open to every app that handles
                    // ACTION_SEND.
                    when (position) {
                        0 -> { //instagram
                            setPackage("com.instagram.android")
                        }
                        1 -> { //LINE
                            setPackage("jp.naver.line.android")
                        }
                        2 -> { //facebook
                            setPackage("com.facebook.katana")
                        }
                        3 -> { //messenger
                            setPackage("com.facebook.orca")
                        }
                    }
                }
                // When a pinned app is not installed, startActivity throws
                // ActivityNotFoundException and a toast is shown instead.
                try {
                    mActivity.startActivity(share)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(mActivity, "尚未安裝此應用程式\n請安裝後再次分享", Toast.LENGTH_SHORT).show()
                }
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rv_platform).adapter = adapter

        requireView().findViewById<RecyclerView>(R.id.rv_platform).layoutManager = LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false)
        // Both spacings are given in dp and converted to whole pixels. For example, at density 2.0
        // they become 40 and 28 px.
        requireView().findViewById<RecyclerView>(R.id.rv_platform).addItemDecoration(
            SpaceItemDecoration(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    20f,
                    resources.displayMetrics
                ).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    14f,
                    resources.displayMetrics
                ).toInt(),
            )
        )

        requireView().findViewById<RecyclerView>(R.id.rv_platform).setHasFixedSize(true)
    }

}
