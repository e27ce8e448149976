package com.jalrario.store;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.camera.CameraManager;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;

/** Plays the store's web front end and the user for MainActivity, under Robolectric. */
final class Host {

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final Plugin plugin = activity.getBridge().getPlugin("ZxScan");
    /** Each event of ZxScan as "name {data}", in order. */
    final List<String> events = new ArrayList<>();

    Host() {
        // Animations (the overlay's laser runs for ever) move with this clock, not ahead of it.
        ShadowChoreographer.setPaused(true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        for (String name : new String[] {"embeddedCode", "embeddedClosed"}) {
            plugin.addListener(name, data -> events.add(name + " " + data));
        }
    }

    /** A ZxScan call of the web side; the list gets its result when it resolves. */
    List<JSObject> call(String method, String options) {
        List<JSObject> results = new ArrayList<>();
        try {
            activity.getBridge().callPluginMethod("ZxScan", method,
                    new PluginCall(method, new JSObject(options), results::add));
        } catch (JSONException e) {
            throw new IllegalArgumentException(options, e);
        }
        pass(20);
        return results;
    }

    /** The user answers the pending camera prompt. */
    void answerCameraPrompt(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (allow) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        pass(20);
    }

    /** ms of the app's time pass, in 10 ms steps, each also a short real wait for the camera's threads. */
    void pass(long ms) {
        for (long t = 0; t < ms; t += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Plays Android, the user and the camera for ZxScan.scan: opens the scan activity that the app
     * started, shows its camera the image file (or nothing, for null) and hands its result back to
     * the app; when it reads no code in 3 s, the user leaves it with back. Returns what it showed.
     */
    List<String> runScanner(String imageFile) {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        String scannerName = activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowMediaPlayer.setMediaInfoProvider(beep -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Activity scanner;
        try {
            scanner = Robolectric.buildActivity(Class.forName(scannerName).asSubclass(Activity.class), new Intent(intent)).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        List<String> shown = texts(scanner.getWindow().getDecorView());
        pass(100);
        for (View v : all(scanner.getWindow().getDecorView())) {
            if (!(v instanceof SurfaceView)) continue;
            SurfaceHolder holder = ((SurfaceView) v).getHolder();
            for (SurfaceHolder.Callback cb : shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks()) {
                cb.surfaceCreated(holder);
                cb.surfaceChanged(holder, PixelFormat.OPAQUE, v.getWidth(), v.getHeight());
            }
        }
        BarcodeView view = scanner.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_surface);
        byte[] frame = null;
        for (int t = 0; t < 3000 && !scanner.isFinishing(); t += 20) {
            pass(20);
            CameraManager camera = view.getCameraInstance() == null ? null
                    : ReflectionHelpers.callInstanceMethod(view.getCameraInstance(), "getCameraManager");
            if (imageFile == null || camera == null || camera.getCamera() == null || camera.getNaturalPreviewSize() == null) continue;
            if (frame == null) frame = nv21(imageFile, camera.getNaturalPreviewSize());
            shadowOf(camera.getCamera()).invokePreviewCallback(frame);
        }
        if (!scanner.isFinishing()) scanner.onBackPressed();
        shadowOf(activity).receiveResult(intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        pass(20);
        return shown;
    }

    /** A camera frame, NV21, of the image scaled into the middle of the preview. */
    private static byte[] nv21(String imageFile, com.journeyapps.barcodescanner.Size size) {
        try {
            BufferedImage img = ImageIO.read(new File(imageFile));
            int w = size.width, h = size.height, side = Math.min(w, h) * 3 / 5;
            byte[] frame = new byte[w * h * 3 / 2];
            Arrays.fill(frame, (byte) 128);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int ix = (x - (w - side) / 2) * img.getWidth() / side, iy = (y - (h - side) / 2) * img.getHeight() / side;
                    boolean inside = ix >= 0 && iy >= 0 && ix < img.getWidth() && iy < img.getHeight();
                    frame[y * w + x] = (byte) (inside ? img.getRGB(ix, iy) & 0xFF : 255);
                }
            }
            return frame;
        } catch (IOException e) {
            throw new IllegalArgumentException(imageFile, e);
        }
    }

    /** Time passes until ZxScan has sent n events, for 10 s at most. */
    void awaitEvents(int n) {
        for (int t = 0; t < 10_000 && events.size() < n; t += 10) pass(10);
    }

    ScanPanel panel() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ScanPanel) return (ScanPanel) content.getChildAt(i);
        }
        return null;
    }

    /** The camera bound now, or null. */
    static androidx.camera.core.Camera camera() {
        try {
            return ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().getBoundCamera();
        } catch (ExecutionException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The camera's frames show these codes, one a frame, in turn. */
    static void cameraShows(String... codes) {
        List<String> files = new ArrayList<>();
        for (String code : codes) files.add(barcodeFile(code));
        System.setProperty("camera.image", String.join(",", files));
    }

    /** A PNG file of the code: "EAN_13:4006381333931", or a QR code of plain text. */
    static String barcodeFile(String code) {
        String[] parts = code.split(":", 2);
        BarcodeFormat format = parts.length == 2 ? BarcodeFormat.valueOf(parts[0]) : BarcodeFormat.QR_CODE;
        try {
            BitMatrix m = new MultiFormatWriter().encode(parts[parts.length - 1], format, 320,
                    format == BarcodeFormat.QR_CODE ? 320 : 120);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
            File file = File.createTempFile("code", ".png");
            file.deleteOnExit();
            ImageIO.write(img, "png", file);
            return file.getPath();
        } catch (WriterException | IOException e) {
            throw new IllegalArgumentException(code, e);
        }
    }

    /** The texts that root and the views in it show. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View v : all(root)) if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    /** root and every view in it. */
    static List<View> all(View v) {
        List<View> views = new ArrayList<>(List.of(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.addAll(all(((ViewGroup) v).getChildAt(i)));
        }
        return views;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
