// Stand-in for CameraX (androidx.camera), the camera device: see lifecycle/ProcessCameraProvider.
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector {

    private ResolutionSelector() {}

    public static final class Builder {
        public Builder setResolutionStrategy(ResolutionStrategy strategy) { return this; }

        public ResolutionSelector build() { return new ResolutionSelector(); }
    }
}
