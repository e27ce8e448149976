// Stand-in for CameraX (androidx.camera), the camera device: see lifecycle/ProcessCameraProvider.
package androidx.camera.core;

/** The preview use case. The stand-in draws no preview: its frames go to ImageAnalysis. */
public final class Preview extends UseCase {

    /** Where the preview is shown. */
    public interface SurfaceProvider {}

    private Preview() {}

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {}

    public static final class Builder {
        public Preview build() { return new Preview(); }
    }
}
