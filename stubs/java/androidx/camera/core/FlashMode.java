// Stands in for the camera (no camera device here): flash modes of a still capture.
package androidx.camera.core;

public enum FlashMode { OFF, ON, AUTO }
