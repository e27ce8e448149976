// Stand-in for CameraX (androidx.camera), the camera device: see lifecycle/ProcessCameraProvider.
package androidx.camera.core;

import android.media.Image;

import java.util.concurrent.atomic.AtomicBoolean;

/** One camera frame; the camera sends the next one after this is closed. */
public final class ImageProxy implements AutoCloseable {

    private final Image image;
    private final Runnable onClose;
    private final AtomicBoolean closed = new AtomicBoolean();

    ImageProxy(Image image, Runnable onClose) {
        this.image = image;
        this.onClose = onClose;
    }

    public Image getImage() { return image; }

    /** The stand-in's frames are upright. */
    public ImageInfo getImageInfo() { return () -> 0; }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) onClose.run();
    }
}
