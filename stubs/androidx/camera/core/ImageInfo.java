// Stand-in for CameraX (androidx.camera), the camera device: see lifecycle/ProcessCameraProvider.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
