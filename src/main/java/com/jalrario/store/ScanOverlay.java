package com.jalrario.store;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Scan viewfinder overlay. Draws a dimmed scrim outside a clear rectangular
 * window, four rounded corner brackets, and an animated horizontal laser line
 * inside the window that sweeps up and down. flashSuccess() makes the window
 * flash green once to confirm a scan.
 */
public class ScanOverlay extends View {

    private static final int AMBER = 0xFFFDE047;     // bracket / laser accent
    private static final int GREEN = 0xFF34D399;     // success confirmation flash

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bracketPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint laserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF win = new RectF();
    private final Path cornerPath = new Path();

    private ValueAnimator laserAnim;
    private ValueAnimator flashAnim;
    private float laserFrac = 0f;     // 0..1 position within the inner window
    private float flashLevel = 0f;    // 0 = off, 1 = full green flash
    private boolean hasSize = false;

    public ScanOverlay(Context context) {
        super(context);
        dimPaint.setStyle(Paint.Style.FILL);
        dimPaint.setColor(0x3D000000);

        bracketPaint.setStyle(Paint.Style.STROKE);
        bracketPaint.setStrokeWidth(dp(4.5f));
        bracketPaint.setStrokeCap(Paint.Cap.ROUND);

        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeWidth(dp(3.5f));
        glowPaint.setColor(GREEN);

        laserPaint.setStyle(Paint.Style.STROKE);
        laserPaint.setStrokeWidth(dp(3f));
        laserPaint.setColor(AMBER);

        fillPaint.setStyle(Paint.Style.FILL);

        // Make sure onDraw() is called for this view.
        setWillNotDraw(false);

        startLaser();
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    private void startLaser() {
        laserAnim = ValueAnimator.ofFloat(0f, 1f);
        laserAnim.setDuration(1300);
        laserAnim.setRepeatCount(ValueAnimator.INFINITE);
        laserAnim.setRepeatMode(ValueAnimator.REVERSE);
        laserAnim.addUpdateListener(anim -> {
            laserFrac = (float) anim.getAnimatedValue();
            // The animator starts in the constructor, before layout. Redraws are skipped until
            // onSizeChanged has set the window.
            if (hasSize) invalidate();
        });
        laserAnim.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size leaves both win and hasSize unchanged.
        if (w <= 0 || h <= 0) return;
        // Window centered horizontally, slightly above the vertical center.
        float cx = w / 2f;
        // On a 1080x1920 view the window is 928.8 by 806.4 px, centered at y 902.4, so its top is
        // at 499.2.
        float cy = h * 0.47f;
        float winW = w * 0.86f;
        float winH = h * 0.42f;
        win.set(cx - winW / 2f, cy - winH / 2f, cx + winW / 2f, cy + winH / 2f);
        hasSize = true;
    }

    /** One-shot green flash over the scan window. */
    public void flashSuccess() {
        // Cancelling first keeps two animators from writing flashLevel at once. A repeat call
        // restarts the flash from full.
        if (flashAnim != null) flashAnim.cancel();
        flashAnim = ValueAnimator.ofFloat(1f, 0f);
        flashAnim.setDuration(420);
        flashAnim.addUpdateListener(anim -> {
            flashLevel = (float) anim.getAnimatedValue();
            invalidate();
        });
        flashAnim.start();
    }

    public void reset() {
        if (flashAnim != null) flashAnim.cancel();
        // cancel() can leave flashLevel mid-fade, so it is cleared here explicitly.
        flashLevel = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasSize) return;

        // 1. Dim scrim around the clear window.
        canvas.drawRect(0, 0, getWidth(), win.top, dimPaint);
        canvas.drawRect(0, win.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, win.top, win.left, win.bottom, dimPaint);
        canvas.drawRect(win.right, win.top, getWidth(), win.bottom, dimPaint);

        // This uses the same 0.02 cutoff as the flash branch below, so the brackets turn green
        // exactly when the fill and ring are drawn. At 0.02 the fill alpha would be only about 2.
        int activeColor = flashLevel > 0.02f ? GREEN : AMBER;
        bracketPaint.setColor(activeColor);

        // 2. Corner brackets.
        float seg = dp(24f);    // length of each bracket arm
        cornerPath.reset();
        // top-left
        cornerPath.moveTo(win.left, win.top + seg);
        // Each arm is a 10dp straight piece plus a 14dp curve. Windows narrower than 48dp would
        // make the arms overlap.
        cornerPath.lineTo(win.left, win.top + dp(14f));
        cornerPath.quadTo(win.left, win.top, win.left + dp(14f), win.top);
        cornerPath.lineTo(win.left + seg, win.top);
        // top-right
        cornerPath.moveTo(win.right - seg, win.top);
        cornerPath.lineTo(win.right - dp(14f), win.top);
        cornerPath.quadTo(win.right, win.top, win.right, win.top + dp(14f));
        cornerPath.lineTo(win.right, win.top + seg);
        // bottom-right
        cornerPath.moveTo(win.right, win.bottom - seg);
        cornerPath.lineTo(win.right, win.bottom - dp(14f));
        cornerPath.quadTo(win.right, win.bottom, win.right - dp(14f), win.bottom);
        cornerPath.lineTo(win.right - seg, win.bottom);
        // bottom-left
        cornerPath.moveTo(win.left + seg, win.bottom);
        cornerPath.lineTo(win.left + dp(14f), win.bottom);
        cornerPath.quadTo(win.left, win.bottom, win.left, win.bottom - dp(14f));
        cornerPath.lineTo(win.left, win.bottom - seg);

        canvas.drawPath(cornerPath, bracketPaint);

        if (flashLevel > 0.02f) {
            // Soft green fill across the whole window + a thicker ring.
            int a = (int) (flashLevel * 120);
            // Alpha runs from 120 at the start of the flash down to 0, so the fill never goes
            // fully opaque. GREEN's own alpha byte is masked off and replaced with this one.
            fillPaint.setColor((a << 24) | (GREEN & 0x00FFFFFF));
            canvas.drawRect(win, fillPaint);
            glowPaint.setAlpha((int) (flashLevel * 255));
            canvas.drawRect(win, glowPaint);
        } else {
            // 3. Animated laser sweep line with a soft wide glow behind it.
            float laserY = win.top + win.height() * (0.15f + laserFrac * 0.70f);
            // This copy per frame lets the glow take a 9dp width and alpha 60 without changing
            // laserPaint.
            Paint glow = new Paint(laserPaint);
            glow.setStrokeWidth(dp(9f));
            glow.setAlpha(60);
            canvas.drawLine(win.left + dp(6f), laserY, win.right - dp(6f), laserY, glow);
            laserPaint.setAlpha(255);
            canvas.drawLine(win.left + dp(10f), laserY, win.right - dp(10f), laserY, laserPaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The laser stopped at an earlier detach starts again.
        if (laserAnim != null && !laserAnim.isStarted()) laserAnim.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The laser repeats forever, so it must be stopped here.
        if (laserAnim != null) laserAnim.cancel();
        if (flashAnim != null) flashAnim.cancel();
        super.onDetachedFromWindow();
    }
}
