// Stands in for the camera (no camera device here): a use case that CameraX binds and unbinds.
package androidx.camera.core;

public abstract class UseCase {
    void onBind() {}

    void onUnbind() {}
}
