// Stand-in for CameraX (androidx.camera), the camera device, which can't be had off a device.
// Binding gives a Camera whose torch, zoom (1 to 8, as LiveData) and focus requests are kept,
// and starts frames to the bound ImageAnalysis (frames of the files in the system property
// camera.image); unbinding stops them. The preview draws nothing. As in CameraX, a device without
// a back camera (PackageManager.FEATURE_CAMERA) refuses the binding.
package androidx.camera.lifecycle;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/** The process's one camera provider. */
public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<>();
    private Camera camera;
    private Context context;

    private ProcessCameraProvider() {}

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        INSTANCE.context = context.getApplicationContext();
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(INSTANCE);
        return future;
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            throw new IllegalArgumentException("No camera matches the selector");
        }
        if (camera == null) camera = new Camera();
        for (UseCase useCase : useCases) {
            bound.add(useCase);
            if (useCase instanceof ImageAnalysis) ((ImageAnalysis) useCase).start();
        }
        return camera;
    }

    public void unbindAll() {
        for (UseCase useCase : bound) {
            if (useCase instanceof ImageAnalysis) ((ImageAnalysis) useCase).stop();
        }
        bound.clear();
        camera = null;
    }

    /** Read-back of the stand-in: the camera bound now, or null. */
    public Camera getBoundCamera() { return camera; }
}
