// Stand-in for CameraX (androidx.camera), the camera device: see lifecycle/ProcessCameraProvider.
package androidx.camera.core;

/** A use of the camera that a provider binds. */
public abstract class UseCase {}
