// Stand-in for CameraX (androidx.camera), the camera device: see lifecycle/ProcessCameraProvider.
package androidx.camera.core;

/** The camera that a provider bound. */
public final class Camera {

    private final CameraInfo info = new CameraInfo();
    private final CameraControl control = new CameraControl(info);

    public Camera() {}

    public CameraControl getCameraControl() { return control; }

    public CameraInfo getCameraInfo() { return info; }
}
