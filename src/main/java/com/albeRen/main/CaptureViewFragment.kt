/*
 * Shows a square CameraX viewfinder and saves either a photo or a video into an AlbeRen folder
 * under DCIM, depending on the tab position passed to updateFragment. updateFragment chooses the
 * permissions and button icons, then either binds the camera (posted to the texture view) or asks
 * for permissions, and onRequestPermissionsResult binds once request 1 is granted.
 * bindCameraUseCases unbinds everything, builds a preview plus an image or video capture use case,
 * rewires the switch, capture and flash buttons to those new objects, and binds them to this
 * fragment's lifecycle. lensFacing, flashMode and isTorch outlive rebinds, while timer, isStart
 * and time hold the recording clock that VideoTimerTask advances.
 */
package com.albeRen.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.util.Rational
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.camera.core.CameraX
import androidx.camera.core.FlashMode
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureConfig
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import androidx.camera.core.VideoCapture
import androidx.camera.core.VideoCaptureConfig
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.albeRen.R
import com.albeRen.base.BaseFragment
import com.albeRen.edit.photo.PhotoEditFragment
import com.albeRen.tools.Method
import java.io.File
import java.util.Timer
import java.util.TimerTask

class CaptureViewFragment : BaseFragment(), LifecycleOwner {
    /**
     * Lens for the next binding; the switch button toggles it and puts the old value back when no
     * camera has the new facing.
     */
    private var lensFacing = CameraX.LensFacing.BACK
    /**
     * Assigned only in updateFragment, so updateFragment must run before checkPermissionsGranted
     * reads it.
     */
    private lateinit var requiredPermissions: Array<String>
    /**
     * 2 selects photo mode; any other value selects video mode in both updateFragment and
     * bindCameraUseCases.
     */
    private var tabPosition: Int = 2
    /**
     * Torch state for video mode, reapplied after every video bind so the torch matches the icon.
     */
    private var isTorch = false
    /**
     * Index into the order OFF, ON, AUTO; the flash button cycles it and photo binds read it.
     */
    private var flashMode = 0
    /**
     * Recording clock; a new daemon timer replaces it at each recording start.
     */
    internal var timer: Timer? = null
    /**
     * True while a recording is running; the capture button flips it after each press, so presses
     * alternate start and stop.
     */
    internal var isStart = false
    /**
     * Whole seconds since recording began, counted by VideoTimerTask and reset to 0 on stop.
     */
    internal var time = 0
    /**
     * Handles only request code 1, which updateFragment uses, and rechecks every required
     * permission instead of reading grantResults; binding is posted to the texture view so it runs
     * on the UI thread's queue.
     */
    @SuppressLint("RestrictedApi")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            if (checkPermissionsGranted()) {
                requireView().findViewById<TextureView>(R.id.textureView).post { bindCameraUseCases() }
            } else {
                Toast.makeText(mActivity, "權限尚未開啟", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Stops at the first permission not granted; an empty array gives true.
     */
    private fun checkPermissionsGranted(): Boolean {
        for (permission in requiredPermissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_capture_view, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Every time the provided texture view changes, recompute layout
        requireView().findViewById<TextureView>(R.id.textureView).addOnLayoutChangeListener {
                _,_,_,_,_,_,_,_,_ ->
            updateTransform()
        }
    }

    /**
     * The title follows the same rule as the mode: position 2 is photo, anything else is video.
     */
    private fun setActionBar() {
        mActivity.setTitle(if (tabPosition == 2) "拍攝" else "錄影")
    }

    /**
     * Rebuilds the whole camera setup from the current fields; because every button listener is
     * replaced here, each one always acts on the use cases of the latest bind.
     */
    @SuppressLint("RestrictedApi")
    private fun bindCameraUseCases() {
        CameraX.unbindAll()
        // Create configuration object for the viewfinder use case
        val previewConfig = PreviewConfig.Builder()
            .apply {
                setLensFacing(lensFacing)
                setTargetAspectRatio(Rational(1, 1))
                // A 640x640 target together with the 1:1 ratio keeps the preview square.
                setTargetResolution(Size(640, 640))
            }.build()
        // Build the viewfinder use case
        val preview = Preview(previewConfig)
        // Every time the viewfinder is updated, recompute layout
        preview.setOnPreviewOutputUpdateListener {
            val viewFinder = requireView().findViewById<TextureView>(R.id.textureView)
            // To update the SurfaceTexture, we have to remove it and re-add it
            val parent = viewFinder.parent as ViewGroup
            parent.removeView(viewFinder)
            parent.addView(viewFinder, 0)
            viewFinder.surfaceTexture = it.surfaceTexture
            updateTransform()
        }
        // Swaps between front and back, then rebinds with the new facing.
        requireView().findViewById<ImageButton>(R.id.ib_switch).setOnClickListener {
            val lensInUse = lensFacing
            lensFacing = if (CameraX.LensFacing.FRONT == lensFacing) {
                CameraX.LensFacing.BACK
            } else {
                CameraX.LensFacing.FRONT
            }
            // getCameraWithLensFacing throws when no camera has that facing; then no rebind
            // happens, the current binding stays active and the lens in use is kept.
            try {
                // Only bind use cases if we can query a camera with this orientation
                CameraX.getCameraWithLensFacing(lensFacing)
                // Recursion is bounded: each rebind only installs a new listener and does not call
                // this again.
                bindCameraUseCases()
            } catch (exc: Exception) {
                lensFacing = lensInUse
            }
        }
        if (tabPosition == 2) {
            val capture = ImageCaptureConfig.Builder().apply {
                setLensFacing(lensFacing)
                setTargetAspectRatio(Rational(1, 1))
                setCaptureMode(ImageCapture.CaptureMode.MIN_LATENCY)
            }.build()
            val imageCapture = ImageCapture(capture)
            // A rebind keeps the flash mode that the icon shows.
            imageCapture.flashMode = arrayOf(FlashMode.OFF, FlashMode.ON, FlashMode.AUTO)[flashMode]
            requireView().findViewById<ImageButton>(R.id.ib_capture).setOnClickListener {
                val dir = File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).toString() + "/AlbeRen")
                // mkdirs also creates any missing parent folders and returns false when the folder
                // already exists.
                dir.mkdirs()
                // File names are the millisecond time of the press, so two presses within the same
                // millisecond would share a name.
                val photoFile = File(dir.absolutePath, "${System.currentTimeMillis()}.jpg")
                imageCapture.takePicture(photoFile,
                    object : ImageCapture.OnImageSavedListener {
                        override fun onError(imageCaptureError: ImageCapture.ImageCaptureError, message: String, cause: Throwable?) {
                            Toast.makeText(mActivity, "圖片拍攝失敗，請重新拍攝", Toast.LENGTH_SHORT).show()
                            cause?.printStackTrace()
                            Method.logE("Photo Error", message)
                        }
                        // Runs after the JPEG is written: the media scan is started and not waited
                        // for, and the file is passed to PhotoEditFragment under the key
                        // "photoFile".
                        override fun onImageSaved(file: File) {
                                Toast.makeText(mActivity, "圖片拍攝成功", Toast.LENGTH_SHORT).show()
                                MediaScannerConnection.scanFile(
                                    mActivity, arrayOf(file.absolutePath), null
                                ) { path, _ -> Method.logE("Photo Scan Completed", path) }
                            val bundle = Bundle()
                            bundle.putSerializable("photoFile", file)
                            mActivity.switchTo(PhotoEditFragment(), bundle)
                        }
                    }
                )

            }
            requireView().findViewById<ImageButton>(R.id.ib_flash).setOnClickListener {
                // Cycles 0 to 1 to 2 and back, e.g. from 2 it becomes (2 + 1) % 3 = 0, which shows
                // the off icon and sets FlashMode.OFF.
                flashMode = (flashMode + 1) % 3
                when (flashMode) {
                    0 -> {
                        requireView().findViewById<ImageButton>(R.id.ib_flash).setImageResource(R.drawable.ic_flash_off)
                        imageCapture.flashMode = FlashMode.OFF
                    }
                    1 -> {
                        requireView().findViewById<ImageButton>(R.id.ib_flash).setImageResource(R.drawable.ic_flash_on)
                        imageCapture.flashMode = FlashMode.ON
                    }
                    2 -> {
                        requireView().findViewById<ImageButton>(R.id.ib_flash).setImageResource(R.drawable.ic_flash_auto)
                        imageCapture.flashMode = FlashMode.AUTO
                    }
                }
            }
            // Bind use cases to lifecycle
            CameraX.bindToLifecycle(this, preview, imageCapture)
        } else {
            val videoCaptureConfig = VideoCaptureConfig.Builder().apply {
                setLensFacing(lensFacing)
                // Uses the texture view's current display rotation, so the texture view must be
                // attached to a display when binding.
                setTargetRotation(requireView().findViewById<TextureView>(R.id.textureView).display.rotation)
            }.build()
            val videoCapture = VideoCapture(videoCaptureConfig)
            requireView().findViewById<ImageButton>(R.id.ib_capture).setOnClickListener {
                // Starting: any earlier timer is cancelled, then the new one first ticks after
                // 1000 ms and then every 1000 ms.
                if (!isStart) {
                    timer?.cancel()
                    timer = Timer(true)
                    timer?.schedule(VideoTimerTask(), 1000, 1000)
                    val dir = File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM).toString() + "/AlbeRen")
                    dir.mkdirs()
                    val videoFile = File(dir.absolutePath, "${System.currentTimeMillis()}.mp4")
                    videoCapture.startRecording(videoFile, object : VideoCapture.OnVideoSavedListener{
                        override fun onVideoSaved(file: File) {
                            Toast.makeText(mActivity, "影片錄製成功", Toast.LENGTH_SHORT).show()
                            MediaScannerConnection.scanFile(
                                mActivity, arrayOf(file.absolutePath), null
                            ) { path, _ -> Method.logE("Video Scan Completed", path) }
                        }
                        override fun onError(videoCaptureError: VideoCapture.VideoCaptureError, message: String, cause: Throwable?){
                            Toast.makeText(mActivity, "影片錄製失敗", Toast.LENGTH_SHORT).show()
                            cause?.printStackTrace()
                            Method.logE("Video Error", message)
                        }
                    })
                } else {
                    // Stopping: the clock and its label are reset before the recording is asked to
                    // stop; the saved or error callback comes afterwards.
                    timer?.cancel()
                    time = 0
                    requireView().findViewById<TextView>(R.id.tv_time).text = "00:00"
                    videoCapture.stopRecording()
                    Method.logE("停止錄製", ".")
                }
                isStart = !isStart
            }
            // Video mode has no flash mode, so this button toggles the preview torch and its icon
            // instead.
            requireView().findViewById<ImageButton>(R.id.ib_flash).setOnClickListener {
                if (isTorch){
                    requireView().findViewById<ImageButton>(R.id.ib_flash).setImageResource(R.drawable.ic_flash_off)
                    preview.enableTorch(false)
                } else {
                    requireView().findViewById<ImageButton>(R.id.ib_flash).setImageResource(R.drawable.ic_flash_on)
                    preview.enableTorch(true)
                }
                isTorch = !isTorch
            }
            // Bind use cases to lifecycle
            CameraX.bindToLifecycle(this, preview, videoCapture)
            // A rebind keeps the torch that the icon shows.
            preview.enableTorch(isTorch)
        }
    }

    /**
     * Counter-rotates the preview by the display rotation around the view's center, e.g. with
     * ROTATION_90 on a 1080x1080 view it rotates -90 degrees about (540, 540); an unknown rotation
     * value leaves the current transform untouched.
     */
    private fun updateTransform() {
        val matrix = Matrix()
        // Compute the center of the view finder
        val centerX = requireView().findViewById<TextureView>(R.id.textureView).width / 2f
        val centerY = requireView().findViewById<TextureView>(R.id.textureView).height / 2f
        // Correct preview output to account for display rotation
        val rotationDegrees = when(requireView().findViewById<TextureView>(R.id.textureView).display.rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> return
        }
        matrix.postRotate(-rotationDegrees.toFloat(), centerX, centerY)
        // Finally, apply transformations to our TextureView
        requireView().findViewById<TextureView>(R.id.textureView).setTransform(matrix)
    }

    /**
     * Stops any running recording clock so it no longer posts label updates.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
    }

    /**
     * Switching tabs resets the capture icon and the timer label's visibility, then rebinds right
     * away if permissions allow; otherwise it asks for them with request code 1.
     */
    fun updateFragment(position: Int) {
        tabPosition = position
        setActionBar()
        if (tabPosition == 2) {
            requireView().findViewById<TextView>(R.id.tv_time).visibility = View.GONE
            requireView().findViewById<ImageButton>(R.id.ib_capture).setImageResource(R.drawable.ic_camera_capture)
            requiredPermissions = arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        } else {
            requireView().findViewById<TextView>(R.id.tv_time).visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.ib_capture).setImageResource(R.drawable.ic_video_capture)
            // Video mode also needs RECORD_AUDIO on top of the photo permissions.
            requiredPermissions = arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
        if (checkPermissionsGranted()) {
            requireView().findViewById<TextureView>(R.id.textureView).post { bindCameraUseCases() }
        } else {
            requestPermissions(requiredPermissions, 1)
        }
    }
    @SuppressLint("DefaultLocale")
    inner class VideoTimerTask : TimerTask() {
        override fun run() {
            mActivity.runOnUiThread {
                time++
                if (time < 60 * 60) {
                    // Formats minutes and seconds, e.g. time 125 gives (125 - 5) / 60 = 2 and 5,
                    // shown as "02:05"; at 3600 the timer is cancelled and the label stays at
                    // "59:59".
                    requireView().findViewById<TextView>(R.id.tv_time).text = String.format(
                        "%02d:%02d", (time - time % 60) / 60, time % 60
                    )
                } else {
                    timer?.cancel()
                }
            }
        }
    }
}
