// Stand-in for CameraX (androidx.camera), the camera device: see lifecycle/ProcessCameraProvider.
package androidx.camera.core;

/** A point of the preview, as fractions of its width and height. */
public final class MeteringPoint {

    private final float x;
    private final float y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }

    public float getY() { return y; }
}
