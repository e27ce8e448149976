// Stand-in for CameraX (androidx.camera), the camera device: see lifecycle/ProcessCameraProvider.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The analysis use case. While bound it hands the analyzer one frame at a time, the next one
 * about a frame time after the last proxy is closed. The frames show the image files that the
 * system property camera.image names (comma-separated, one file a frame, in turn); with none
 * named they are blank. Each is a YUV_420_888 Image, its luma taken from the file's pixels.
 */
public final class ImageAnalysis extends UseCase {

    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private static final long FRAME_MS = 33;
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camera-frames");
        t.setDaemon(true);
        return t;
    });

    private Executor executor;
    private Analyzer analyzer;
    private volatile boolean running;
    private final List<Frame> frames = new ArrayList<>();
    private int next;

    private ImageAnalysis() {}

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Called by the provider on binding: reads the frames' files and starts sending frames. */
    public void start() {
        frames.clear();
        for (String name : System.getProperty("camera.image", "").split(",")) {
            if (!name.isBlank()) frames.add(Frame.read(new File(name.trim())));
        }
        if (frames.isEmpty()) frames.add(new Frame(640, 480, new byte[640 * 480]));
        running = true;
        CLOCK.execute(this::send);
    }

    /** Called by the provider on unbinding: no more frames. */
    public void stop() { running = false; }

    private void send() {
        if (!running || analyzer == null) return;
        Frame frame = frames.get(next++ % frames.size());
        ImageProxy proxy = new ImageProxy(frame.image(),
                () -> CLOCK.schedule(this::send, FRAME_MS, TimeUnit.MILLISECONDS));
        try {
            executor.execute(() -> analyzer.analyze(proxy));
        } catch (RejectedExecutionException e) {
            running = false;
        }
    }

    /** One image file as YUV planes: its luma, width by height, and neutral chroma. */
    private static final class Frame {
        final int width;
        final int height;
        final Image.Plane[] planes;

        Frame(int width, int height, byte[] luma) {
            this.width = width;
            this.height = height;
            int cw = (width + 1) / 2, ch = (height + 1) / 2;
            byte[] chroma = new byte[cw * ch];
            Arrays.fill(chroma, (byte) 128);
            planes = new Image.Plane[] {plane(luma, width), plane(chroma, cw), plane(chroma, cw)};
        }

        static Frame read(File file) {
            try {
                BufferedImage img = ImageIO.read(file);
                if (img == null) throw new IOException("not an image");
                int w = img.getWidth(), h = img.getHeight();
                byte[] y = new byte[w * h];
                for (int row = 0; row < h; row++) {
                    for (int col = 0; col < w; col++) {
                        int rgb = img.getRGB(col, row);
                        int lum = (299 * (rgb >> 16 & 0xFF) + 587 * (rgb >> 8 & 0xFF) + 114 * (rgb & 0xFF)) / 1000;
                        y[row * w + col] = (byte) lum;
                    }
                }
                return new Frame(w, h, y);
            } catch (IOException e) {
                throw new IllegalStateException("camera.image: cannot read " + file, e);
            }
        }

        Image image() {
            long timestamp = System.nanoTime();
            return new Image() {
                @Override public int getFormat() { return ImageFormat.YUV_420_888; }
                @Override public int getWidth() { return width; }
                @Override public int getHeight() { return height; }
                @Override public long getTimestamp() { return timestamp; }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                @Override public Plane[] getPlanes() { return planes; }
                @Override public void close() {}
            };
        }

        private static Image.Plane plane(byte[] data, int rowStride) {
            return new Image.Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data).asReadOnlyBuffer(); }
            };
        }
    }

    public static final class Builder {
        public Builder setResolutionSelector(ResolutionSelector selector) { return this; }

        public Builder setBackpressureStrategy(int strategy) { return this; }

        public ImageAnalysis build() { return new ImageAnalysis(); }
    }
}
