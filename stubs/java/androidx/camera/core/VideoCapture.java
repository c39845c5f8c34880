// Stands in for the camera (no camera device here): from start to stop, a plain JPEG frame
// (portrait at rotation 0/180, green from the back lens and blue from the front, lighter when lit
// by the torch) is appended to the file ten times a second.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.view.Surface;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public final class VideoCapture extends UseCase {
    public enum VideoCaptureError { FILE_IO_ERROR }

    public interface OnVideoSavedListener {
        void onVideoSaved(File file);

        void onError(VideoCaptureError error, String message, Throwable cause);
    }

    private final Bitmap frame;
    private final CameraX.LensFacing lensFacing;
    private Timer frames;
    private FileOutputStream out;
    private File file;
    private OnVideoSavedListener listener;

    public VideoCapture(VideoCaptureConfig config) {
        boolean portrait = config.rotation == Surface.ROTATION_0 || config.rotation == Surface.ROTATION_180;
        frame = Bitmap.createBitmap(portrait ? 240 : 320, portrait ? 320 : 240, Bitmap.Config.ARGB_8888);
        lensFacing = config.lensFacing;
    }

    public synchronized void startRecording(File file, OnVideoSavedListener listener) {
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            CameraX.post(() -> listener.onError(VideoCaptureError.FILE_IO_ERROR, "Cannot write " + file, e));
            return;
        }
        this.file = file;
        this.listener = listener;
        frames = new Timer(true);
        frames.schedule(new TimerTask() {
            @Override
            public void run() {
                writeFrame();
            }
        }, 0, 100);
    }

    private synchronized void writeFrame() {
        if (out == null) return;
        frame.eraseColor(CameraX.frameColour(lensFacing, CameraX.torch));
        frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
    }

    public synchronized void stopRecording() {
        if (out == null) return;
        frames.cancel();
        File saved = file;
        OnVideoSavedListener done = listener;
        try {
            out.close();
            CameraX.post(() -> done.onVideoSaved(saved));
        } catch (IOException e) {
            CameraX.post(() -> done.onError(VideoCaptureError.FILE_IO_ERROR, "Cannot write " + saved, e));
        }
        out = null;
    }

    /** Unbinding ends a recording. */
    @Override
    void onUnbind() {
        stopRecording();
    }
}
