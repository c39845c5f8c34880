// Stands in for the camera (no camera device here): binds use cases to a lifecycle owner and
// unbinds them when it is destroyed. Both lenses exist; there is one torch.
package androidx.camera.core;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import androidx.core.graphics.ColorUtils;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CameraX {
    public enum LensFacing { FRONT, BACK }

    private static final Map<LifecycleOwner, List<UseCase>> bound = new HashMap<>();
    static volatile boolean torch;

    private CameraX() {}

    public static void bindToLifecycle(LifecycleOwner owner, UseCase... useCases) {
        List<UseCase> cases = bound.get(owner);
        if (cases == null) {
            bound.put(owner, cases = new ArrayList<>());
            owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) unbind(bound.remove(source));
            });
        }
        for (UseCase useCase : useCases) {
            cases.add(useCase);
            useCase.onBind();
        }
    }

    public static void unbindAll() {
        for (List<UseCase> cases : bound.values()) unbind(cases);
    }

    /** The camera id of the lens: "0" front, "1" back. */
    public static String getCameraWithLensFacing(LensFacing lensFacing) {
        return String.valueOf(lensFacing.ordinal());
    }

    /** A frame's colour: green from the back lens, blue from the front, lighter when lit. */
    static int frameColour(LensFacing lensFacing, boolean lit) {
        int colour = lensFacing == LensFacing.FRONT ? 0xFF1565C0 : 0xFF2E7D32;
        return lit ? ColorUtils.blendARGB(colour, Color.WHITE, 0.5f) : colour;
    }

    private static void unbind(List<UseCase> cases) {
        for (UseCase useCase : cases) useCase.onUnbind();
        cases.clear();
    }

    /** Results reach the listeners on the main thread. */
    static void post(Runnable result) {
        new Handler(Looper.getMainLooper()).post(result);
    }
}
