// Stand-in for CameraX (androidx.camera), the camera device: see lifecycle/ProcessCameraProvider.
package androidx.camera.core;

/** Torch, zoom and focus requests, kept so that they can be read back. */
public final class CameraControl {

    private final CameraInfo info;
    private boolean torch;
    private FocusMeteringAction focus;

    CameraControl(CameraInfo info) { this.info = info; }

    public void enableTorch(boolean on) { torch = on; }

    /** A ratio outside the camera's range is refused and leaves the zoom as it was. */
    public void setZoomRatio(float ratio) {
        ZoomState zs = info.zoomState.getValue();
        if (ratio < zs.getMinZoomRatio() || ratio > zs.getMaxZoomRatio()) return;
        info.zoomState.setValue(new ZoomState(ratio, zs.getMinZoomRatio(), zs.getMaxZoomRatio()));
    }

    public void startFocusAndMetering(FocusMeteringAction action) { focus = action; }

    /** Read-back of the stand-in: whether the torch is on. */
    public boolean isTorchOn() { return torch; }

    /** Read-back of the stand-in: the last focus and metering request, or null. */
    public FocusMeteringAction getFocusAndMetering() { return focus; }
}
