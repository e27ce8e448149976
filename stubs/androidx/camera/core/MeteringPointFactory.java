// Stand-in for CameraX (androidx.camera), the camera device: see lifecycle/ProcessCameraProvider.
package androidx.camera.core;

/** Makes metering points from view coordinates of a preview of the given size. */
public class MeteringPointFactory {

    private final float width;
    private final float height;

    public MeteringPointFactory(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint(width > 0 ? x / width : 0f, height > 0 ? y / height : 0f);
    }
}
