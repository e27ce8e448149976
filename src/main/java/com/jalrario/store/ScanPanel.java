/*
 * A camera panel view that shows a live back-camera preview, decodes barcodes from its frames with
 * ML Kit and reports each new value to a Listener. ensureBind gets the CameraX provider
 * asynchronously and binds a preview and an analysis use-case to a private lifecycle owner that
 * never stops. showPanel and hidePanel only fade the view and flip the shared `showing` flag,
 * which the analyzer checks so frames are dropped while hidden. hidePanel arms a two-minute timer
 * that runs sleepNow, which unbinds the camera; release also closes the scanner, executor and
 * tone. Zoom, focus and torch act on the bound Camera and do nothing while none is bound.
 */
package com.jalrario.store;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * ScanPanel — in-process QR/barcode scanner panel (CameraX preview + ML Kit decode).
 *
 * Feel:
 *  - Bottom-rounded panel with a slim header and a bottom control bar.
 *  - Pinch-to-zoom + tap-to-focus + (+)/(−) taps.
 *  - Torch toggle + flash animation on detect.
 *  - Haptic + soft beep on scans (ToneGenerator).
 *  - Auto-sleep 2 min after hiding → unbind camera.
 *
 * Lifecycle contract:
 *  - ensureBind() binds CameraX use-cases if not bound yet.
 *  - showPanel() makes visible + runs animation.
 *  - hidePanel() fades + stays bound (frames ignored while hidden) for a fast next-open.
 *  - sleepNow() unbinds the camera use-cases entirely → CPU idle.
 *  - In single mode a detect success hides the panel after a short delay.
 */
public class ScanPanel extends FrameLayout {

    /**
     * onPanelClosed comes only from hidePanel(true), which the close button and the single-mode
     * delay call; sleepNow and hidePanel(false) never fire it.
     */
    public interface Listener {
        /** Called once per successful decode, on the UI thread. */
        void onCode(String value, String format);
        /** Panel was closed by the close button or after a single-mode scan. */
        void onPanelClosed();
    }

    private static final int BG          = 0xFF0F172A;

    private static final long AUTO_SLEEP_MS = 120_000L;  // 2 min → unbind camera
    /**
     * Only a repeat of the same value is held back: if "A" is seen at t=0 and again at t=900 ms it
     * is skipped, at t=1200 ms it is reported again, while a different value "B" at t=100 ms is
     * reported at once.
     */
    private static final long COOLDOWN_MS   = 1100L;     // debounce duplicate barcodes

    // ──────────────────────────────────────────────────────────────────────
    // Views
    // ──────────────────────────────────────────────────────────────────────
    private final PreviewView  previewView;
    private final ScanOverlay  overlay;
    private final TextView     titleView;
    private final TextView     hintView;
    private final TextView     torchBtn;
    private final TextView     plusBtn;
    private final TextView     minusBtn;
    private final TextView     closeBtn;
    /**
     * Runs the auto-sleep timer and the single-mode hide delay; removeCallbacks works only because
     * the same autoSleep Runnable instance is posted each time.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Analysis runs on this one background thread, so frames are decoded one at a time off the UI
     * thread; it is shut down in release and never recreated.
     */
    private final ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();
    private final BarcodeScanner  barcodeScanner = BarcodeScanning.getClient();

    // ──────────────────────────────────────────────────────────────────────
    // CameraX state
    // ──────────────────────────────────────────────────────────────────────
    private ListenableFuture<ProcessCameraProvider> providerFuture;
    private ProcessCameraProvider provider;
    private androidx.camera.core.Camera camera;
    /**
     * Binding to this owner instead of the activity keeps the camera bound across activity pauses
     * until unbindAll is called.
     */
    private final WarmOwner warmOwner = new WarmOwner();
    private volatile boolean bound = false;           // use-cases bound?
    /**
     * Volatile because analyze reads it on the analysis thread while the UI thread changes it.
     */
    private volatile boolean showing = false;         // panel visible?
    private boolean singleMode = false;               // hide after 1 scan
    private boolean torchOn = false;

    // ──────────────────────────────────────────────────────────────────────
    // Feedback
    // ──────────────────────────────────────────────────────────────────────
    private ToneGenerator tone;

    /**
     * Read and written only in the ML Kit success callback and showPanel, both on the main thread;
     * the empty value never matches a real code because empty raw values are skipped before the
     * comparison.
     */
    private String lastCode = "";
    private long   lastCodeAt = 0L;

    // ──────────────────────────────────────────────────────────────────────
    // Auto-sleep timer
    // ──────────────────────────────────────────────────────────────────────
    private final Runnable autoSleep = this::sleepNow;

    private Listener listener;

    public ScanPanel(@NonNull Context ctx, Listener listener) {
        super(ctx);
        this.listener = listener;
        // Multiplies dp sizes into pixels, e.g. 26 dp at density 2.75 gives a 71.5 px corner
        // radius.
        float d = ctx.getResources().getDisplayMetrics().density;

        // Rounded only on the bottom corners
        setClipToOutline(true);
        android.graphics.drawable.GradientDrawable sheet =
            new android.graphics.drawable.GradientDrawable();
        sheet.setColor(BG);
        float r = 26*d;
        // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so the first four zeros keep the top square.
        sheet.setCornerRadii(new float[]{0,0,0,0, r,r, r,r});
        setBackground(sheet);
        setOutlineProvider(new android.view.ViewOutlineProvider(){
            @Override public void getOutline(View view, android.graphics.Outline out){
                // The top edge lies r above the view, so only the bottom corners are clipped round.
                out.setRoundRect(0, (int) -r, view.getWidth(), view.getHeight(), r);
            }
        });

        // ── Preview (fills most of panel) ─────────────────────────────────
        previewView = new PreviewView(ctx);
        LayoutParams pLp = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        previewView.setLayoutParams(pLp);
        // COMPATIBLE = TextureView-backed preview
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        addView(previewView);

        // ── Overlay (corners + flash) ─────────────────────────────────────
        overlay = new ScanOverlay(ctx);
        overlay.setLayoutParams(new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(overlay);

        // ── Header (title + close) — slim, above preview ──────────────────
        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setBackgroundColor(Color.TRANSPARENT);
        int hP = (int)(10*d);
        head.setPadding(hP, (int)(6*d), hP, (int)(4*d));
        LayoutParams hLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
        head.setLayoutParams(hLp);

        titleView = new TextView(ctx);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        titleView.setTextSize(13f);
        titleView.setShadowLayer(6f, 0, 1.5f, 0xCC000000);
        titleView.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(
            0, LayoutParams.WRAP_CONTENT, 1f);
        titleView.setLayoutParams(tLp);
        head.addView(titleView);

        // Closing by button notifies the listener; the camera stays bound until the auto-sleep
        // timer or sleepNow.
        closeBtn = glyphButton(ctx, "✕", 13f);
        closeBtn.setBackground(circleBg(0x66000000));
        closeBtn.setOnClickListener(v -> hidePanel(true));
        int cs = (int)(34*d);
        LinearLayout.LayoutParams csLp = new LinearLayout.LayoutParams(cs, cs);
        head.addView(closeBtn, csLp);
        addView(head);

        // ── Bottom control bar: hint + zoom/torch ─────────────────────────
        LinearLayout bar = new LinearLayout(ctx);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setGravity(Gravity.CENTER_HORIZONTAL);
        bar.setBackgroundColor(Color.TRANSPARENT);
        int bP = (int)(10*d);
        bar.setPadding(bP, 0, bP, (int)(6*d));
        LayoutParams bLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        bar.setLayoutParams(bLp);

        hintView = new TextView(ctx);
        hintView.setTextColor(0xFFF1F5F9);
        hintView.setTextSize(10.5f);
        hintView.setGravity(Gravity.CENTER);
        hintView.setMaxLines(1);
        hintView.setShadowLayer(5f, 0, 1.5f, 0xCC000000);
        LinearLayout.LayoutParams hvLp = new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bar.addView(hintView, hvLp);

        // Bottom row: torch · − · + (zoom ±)
        LinearLayout btnRow = new LinearLayout(ctx);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        torchBtn = glyphButton(ctx, "🔦", 14f);
        minusBtn = glyphButton(ctx, "−", 18f);
        plusBtn  = glyphButton(ctx, "+", 18f);
        torchBtn.setOnClickListener(v -> toggleTorch());
        // Buttons step the ratio by 0.5 additively, and setZoom clamps it, e.g. at 1.0 with a
        // minimum of 1.0 the minus button has no effect.
        minusBtn.setOnClickListener(v -> bumpZoom(-0.5f));
        plusBtn.setOnClickListener (v -> bumpZoom( 0.5f));
        int bs = (int)(40*d), bm = (int)(5*d);
        torchBtn.setBackground(circleBg(0x66000000));
        minusBtn.setBackground(circleBg(0x66000000));
        plusBtn .setBackground(circleBg(0x66000000));
        LinearLayout.LayoutParams bbLp = new LinearLayout.LayoutParams(bs, bs);
        bbLp.setMargins(bm, 0, bm, 0);
        btnRow.addView(torchBtn, bbLp);
        btnRow.addView(minusBtn, new LinearLayout.LayoutParams(bbLp));
        btnRow.addView(plusBtn,  new LinearLayout.LayoutParams(bbLp));
        LinearLayout.LayoutParams brLp = new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
        bar.addView(btnRow, brLp);
        addView(bar);

        // ── Pinch zoom + tap to focus ─────────────────────────────────────
        ScaleGestureDetector scaleDetector = new ScaleGestureDetector(ctx,
            new ScaleGestureDetector.SimpleOnScaleGestureListener(){
                // Pinch zoom is multiplicative: a ratio of 2.0 and a scale factor of 1.1 request
                // 2.2, which setZoom then clamps to the camera's range.
                @Override public boolean onScale(ScaleGestureDetector det){
                    float cur = currentZoom();
                    setZoom(cur * det.getScaleFactor());
                    return true;
                }
            });
        GestureDetector tapDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener(){
            @Override public boolean onSingleTapConfirmed(MotionEvent e){
                // Tap to focus
                if (camera == null) return false;
                try {
                    // The PreviewView factory maps view coordinates to a camera metering point;
                    // focus and exposure lock for 3 s before CameraX cancels them, and any error
                    // is swallowed so a tap never crashes.
                    androidx.camera.core.MeteringPoint pt = previewView.getMeteringPointFactory()
                        .createPoint(e.getX(), e.getY());
                    androidx.camera.core.FocusMeteringAction action =
                        new androidx.camera.core.FocusMeteringAction.Builder(pt,
                            androidx.camera.core.FocusMeteringAction.FLAG_AF |
                            androidx.camera.core.FocusMeteringAction.FLAG_AE)
                            .setAutoCancelDuration(3, TimeUnit.SECONDS)
                            .build();
                    camera.getCameraControl().startFocusAndMetering(action);
                } catch (Exception ignore){}
                return true;
            }
        });
        // Both detectors are called before the results are combined, so the tap detector still
        // sees every event even when the scale detector consumes it.
        previewView.setOnTouchListener((v, e) -> {
            boolean a = scaleDetector.onTouchEvent(e);
            boolean b = tapDetector.onTouchEvent(e);
            return a || b;
        });

        // The panel starts hidden; showPanel makes it visible, and ensureBind must still be called
        // separately to start the camera.
        setVisibility(GONE);
    }

    // ──────────────────────────────────────────────────────────────────────
    // Helpers
    // ──────────────────────────────────────────────────────────────────────
    private TextView glyphButton(Context ctx, String glyph, float textSp) {
        // Plain bold centred TextView used as a round icon button; its circle background is set by
        // the caller.
        TextView b = new TextView(ctx);
        b.setText(glyph);
        b.setTextColor(Color.WHITE);
        b.setTextSize(textSp);
        b.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        return b;
    }
    /**
     * Returns a new drawable each call, so each torch toggle gets a fresh background object rather
     * than mutating a shared one.
     */
    private android.graphics.drawable.GradientDrawable circleBg(int color) {
        android.graphics.drawable.GradientDrawable c =
            new android.graphics.drawable.GradientDrawable();
        c.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        c.setColor(color);
        return c;
    }

    // ──────────────────────────────────────────────────────────────────────
    // PUBLIC API
    // ──────────────────────────────────────────────────────────────────────

    /** Show panel with title and hint; in single mode it hides after one scan. */
    public void showPanel(boolean singleMode, String title, String hint) {
        // Only sets the mode, texts and visibility; it does not bind the camera, so frames arrive
        // only after ensureBind succeeds.
        this.singleMode = singleMode;
        // A null or empty title falls back to a fixed default string; a null hint becomes empty
        // text.
        titleView.setText(title==null || title.isEmpty() ? "مسح الباركود" : title);
        hintView.setText(hint==null ? "" : hint);
        overlay.reset();
        // Clearing the last code lets a value scanned in the previous session be reported again
        // immediately.
        lastCode = "";
        lastCodeAt = 0;
        // Cancel any pending auto-sleep
        main.removeCallbacks(autoSleep);
        // Torch button starts off
        setTorchVisual(false);
        // The panel fades in unless it is already shown, also when it is still visible in the
        // hide fade. Calling again while shown just updates the mode, title and hint.
        if (getVisibility() != VISIBLE || !showing){
            // Alpha is zeroed before becoming visible so the panel doesn't appear at full opacity
            // for a frame before the fade starts.
            setAlpha(0f);
            setVisibility(VISIBLE);
            animate().alpha(1f).setDuration(160).setInterpolator(new DecelerateInterpolator()).start();
        }
        // Set after the fade starts; from here the analyzer accepts frames if the camera is bound.
        showing = true;
    }

    /**
     * Hide panel. notify=true fires Listener.onPanelClosed().
     * Camera stays bound for a fast next-open; auto-sleep unbinds it later.
     */
    public void hidePanel(boolean notify) {
        // Cleared first so the analyzer drops frames at once and a pending single-mode hide sees
        // the panel as already closed.
        showing = false;
        setTorchInternal(false);
        // The end action re-checks showing, so a showPanel during the 140 ms fade keeps the panel
        // visible; INVISIBLE keeps its layout space, unlike the GONE that sleepNow sets.
        animate().alpha(0f).setDuration(140).withEndAction(() -> {
            if (!showing) setVisibility(INVISIBLE);
        }).start();
        // Schedule auto-sleep unless closed again sooner
        main.removeCallbacks(autoSleep);
        // Removing before posting keeps at most one timer pending; repeated hides restart the 120
        // 000 ms countdown.
        main.postDelayed(autoSleep, AUTO_SLEEP_MS);
        if (notify && listener != null) listener.onPanelClosed();
    }

    /** Unbind all CameraX use-cases (preview + analyzer). Free CPU. */
    public void sleepNow() {
        // Cancelling here stops a still-pending timer from running sleepNow a second time after a
        // direct call.
        main.removeCallbacks(autoSleep);
        showing = false;
        setTorchInternal(false);
        if (bound && provider != null){
            // ProcessCameraProvider.unbindAll removes every use-case bound through the provider,
            // not only this panel's.
            try { provider.unbindAll(); } catch (Exception ignore){}
        }
        bound = false;
        // With camera null, torch, zoom and focus become no-ops and ensureBind takes the full
        // rebind path.
        camera = null;
        setVisibility(GONE);
    }

    /** True while the panel is shown. */
    public boolean isShowingPanel() { return showing; }

    /** True when CameraX use-cases are bound (preview live). */
    public boolean isBound() { return bound; }

    /**
     * Ensure camera use-cases are bound, then invoke onReady on the UI thread.
     *
     * Runs onReady immediately if already bound. onFallback is invoked if the
     * activity is finishing, the camera provider can't be obtained or the camera can't be bound.
     */
    public void ensureBind(Runnable onReady, Runnable onFallback) {
        // Fast path: an already bound camera runs onReady synchronously on the caller's thread.
        if (bound && camera != null) {
            if (onReady != null) onReady.run();
            return;
        }
        Context ctx = getContext();
        // A finishing activity gets the fallback instead of a camera bind.
        if (ctx instanceof Activity && ((Activity) ctx).isFinishing()){
            if (onFallback != null) onFallback.run();
            return;
        }
        // The provider future is created once and reused; a listener added after it completes is
        // still run, on the main executor.
        if (providerFuture == null)
            providerFuture = ProcessCameraProvider.getInstance(getContext());
        // Each call adds its own listener, so two calls before the provider arrives both bind;
        // bindUseCases unbinds first, so the later bind replaces the earlier one.
        providerFuture.addListener(() -> {
            try {
                provider = providerFuture.get();
                bindUseCases();
                // Set only after bindUseCases returned without throwing, so a failed bind leaves
                // bound false and runs onFallback.
                bound = true;
                if (onReady != null) onReady.run();
            } catch (Exception e){
                bound = false;
                if (onFallback != null) onFallback.run();
            }
        }, ContextCompat.getMainExecutor(getContext()));
    }

    private void bindUseCases() {
        if (provider == null) return;
        Preview preview = new Preview.Builder().build();
        // Frames for display go to the PreviewView's surface; the analysis use-case gets its own
        // separate stream.
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Requests 1280x720 analysis frames, falling back to the closest higher size and then the
        // closest lower one if the camera lacks that size.
        ResolutionSelector sel = new ResolutionSelector.Builder()
            .setResolutionStrategy(new ResolutionStrategy(
                new android.util.Size(1280, 720),
                ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
            .build();
        ImageAnalysis analysis = new ImageAnalysis.Builder()
            .setResolutionSelector(sel)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build();
        analysis.setAnalyzer(analysisExecutor, this::analyze);

        try {
            // Unbinding first stops repeated binds from stacking use-cases; the owner is already
            // resumed, so binding starts the camera immediately.
            provider.unbindAll();
            camera = provider.bindToLifecycle(
                warmOwner,
                CameraSelector.DEFAULT_BACK_CAMERA,
                preview, analysis);
        } catch (Exception e){
            camera = null;
            bound = false;
            // ensureBind turns this into onFallback.
            throw e;
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // ML Kit analyzer
    // ──────────────────────────────────────────────────────────────────────
    private void analyze(@NonNull ImageProxy proxy){
        // Frames are closed on every path below; CameraX delivers no new frame until the current
        // ImageProxy is closed.
        if (proxy == null) { return; }
        try {
            android.media.Image img = proxy.getImage();
            // Frames that arrive while the panel is hidden are closed without decoding, which is
            // how a hidden panel stays bound but idle.
            if (img == null || !showing){ proxy.close(); return; }
            InputImage image = InputImage.fromMediaImage(img, proxy.getImageInfo().getRotationDegrees());
            // Decoding is asynchronous; the proxy is closed in the complete listener, after
            // success or failure, so the image stays valid while ML Kit reads it, and the
            // callbacks run on the main thread.
            barcodeScanner.process(image)
                .addOnSuccessListener(barcodes -> {
                    // Re-checks showing because the panel may have been hidden while this frame
                    // was decoding.
                    if (!showing || barcodes == null) return;
                    // At most one code per frame is reported: the loop breaks after the first
                    // value that is non-empty and not inside the cooldown.
                    for (Barcode b : barcodes){
                        String val = b.getRawValue();
                        if (val==null || val.isEmpty()) continue;
                        long now = System.currentTimeMillis();
                        if (val.equals(lastCode) && (now - lastCodeAt) < COOLDOWN_MS) continue;
                        lastCode = val; lastCodeAt = now;
                        feedback();
                        overlay.flashSuccess();
                        if (listener != null) listener.onCode(val, formatName(b.getFormat()));
                        // The 280 ms delay lets the flash and beep play; the showing check keeps a
                        // manual close during the delay from firing onPanelClosed twice.
                        if (singleMode) main.postDelayed(() -> { if (showing) hidePanel(true); }, 280);
                        break;
                    }
                })
                .addOnCompleteListener(t -> proxy.close());
        } catch (Exception e){
            try { proxy.close(); } catch (Exception ignore){}
        }
    }

    /**
     * Maps nine ML Kit formats to names; any other format, such as PDF417, is reported as
     * "UNKNOWN".
     */
    private String formatName(int fmt){
        switch (fmt){
            case Barcode.FORMAT_QR_CODE:   return "QR_CODE";
            case Barcode.FORMAT_EAN_13:    return "EAN_13";
            case Barcode.FORMAT_EAN_8:     return "EAN_8";
            case Barcode.FORMAT_UPC_A:     return "UPC_A";
            case Barcode.FORMAT_UPC_E:     return "UPC_E";
            case Barcode.FORMAT_CODE_128:  return "CODE_128";
            case Barcode.FORMAT_CODE_39:   return "CODE_39";
            case Barcode.FORMAT_ITF:       return "ITF";
            case Barcode.FORMAT_DATA_MATRIX: return "DATA_MATRIX";
            default: return "UNKNOWN";
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // Feedback
    // ──────────────────────────────────────────────────────────────────────
    private void feedback(){
        try {
            // Created lazily at volume 88 of 100 on the music stream and reused; a failure nulls
            // it so the next scan tries to create it again.
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 88);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 130);
        } catch (Exception e){ tone = null; }
        try {
            Vibrator v = ContextCompat.getSystemService(getContext(), Vibrator.class);
            if (v != null && v.hasVibrator()){
                // API 26 and above use VibrationEffect; older versions use the millisecond
                // overload, with a 45 ms pulse in both cases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    v.vibrate(VibrationEffect.createOneShot(45, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(45);
                }
            }
        } catch (Exception e){}
    }

    // ──────────────────────────────────────────────────────────────────────
    // Torch / zoom
    // ──────────────────────────────────────────────────────────────────────
    public void setTorch(boolean on) { setTorchInternal(on); }
    private void toggleTorch(){ setTorchInternal(!torchOn); }
    /**
     * The field and button colour change even with no camera bound; the hardware request is only
     * sent when a camera exists, and its result is not checked.
     */
    private void setTorchInternal(boolean on){
        torchOn = on;
        setTorchVisual(on);
        try {
            if (camera != null) camera.getCameraControl().enableTorch(on);
        } catch (Exception ignore){}
    }
    private void setTorchVisual(boolean on){
        torchBtn.setTextColor(on ? 0xFF78350F : Color.WHITE);
        torchBtn.setBackground(circleBg(on ? 0xFFFBBF24 : 0x66000000));
    }
    private float currentZoom(){
        try {
            // Reports 1.0 when there is no camera or CameraX has not yet published a zoom state.
            if (camera == null || camera.getCameraInfo().getZoomState().getValue() == null) return 1f;
            return camera.getCameraInfo().getZoomState().getValue().getZoomRatio();
        } catch (Exception e){ return 1f; }
    }
    private void setZoom(float ratio){
        try {
            if (camera == null) return;
            androidx.camera.core.ZoomState zs = camera.getCameraInfo().getZoomState().getValue();
            if (zs == null) return;
            float min = zs.getMinZoomRatio();
            float max = zs.getMaxZoomRatio();
            // Clamps to the camera's range, e.g. min 1.0 and max 8.0 turn a request of 9.3 into
            // 8.0 and 0.5 into 1.0.
            float r = Math.max(min, Math.min(max, ratio));
            camera.getCameraControl().setZoomRatio(r);
        } catch (Exception ignore){}
    }
    private void bumpZoom(float delta) { setZoom(currentZoom() + delta); }

    // ──────────────────────────────────────────────────────────────────────
    // External zoom control
    // ──────────────────────────────────────────────────────────────────────
    public void externalZoom(float ratio){ setZoom(ratio); }

    // ──────────────────────────────────────────────────────────────────────
    // Cleanup
    // ──────────────────────────────────────────────────────────────────────
    public void release(){
        // Unbinding first stops frames from reaching the analyzer before the scanner and executor
        // are closed; neither is recreated afterwards.
        sleepNow();
        try { barcodeScanner.close(); } catch (Exception ignore){}
        analysisExecutor.shutdown();
        if (tone != null) tone.release();
        tone = null;
    }

    // ──────────────────────────────────────────────────────────────────────
    // Always-resumed LifecycleOwner, so the camera binding doesn't follow the activity
    // ──────────────────────────────────────────────────────────────────────
    private static final class WarmOwner implements androidx.lifecycle.LifecycleOwner {
        private final androidx.lifecycle.LifecycleRegistry reg =
            new androidx.lifecycle.LifecycleRegistry(this);
        /**
         * The registry is moved to RESUMED once and never moved back, so CameraX always treats the
         * owner as active and bindings end only through unbindAll.
         */
        WarmOwner(){
            reg.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_CREATE);
            reg.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START);
            reg.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_RESUME);
        }
        @NonNull @Override public androidx.lifecycle.Lifecycle getLifecycle(){ return reg; }
    }
}
