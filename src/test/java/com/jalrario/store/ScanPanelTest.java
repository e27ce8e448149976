/*
 * Drives the embedded scan panel through ZxScan's embedded calls under Robolectric, with camera
 * permission granted in start() and camera.image naming a QR code. Each test opens the panel with
 * a call and lets time pass through Host. It then reads back the panel's views, the bound camera's
 * torch, zoom and focus, the plugin's events, and what the overlay draws on a recording Canvas.
 */
package com.jalrario.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.camera.core.FocusMeteringAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanPanelTest {

    private Host host;

    @Before
    public void start() {
        // cameraShows only sets the camera.image system property, so it runs before the Host, and
        // with it MainActivity, is built.
        Host.cameraShows("QR-1");
        host = new Host();
        // Granting up front lets embeddedOpen resolve at once; without it the call waits for the
        // camera prompt.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    @Config(qualifiers = "w400dp-h1200dp")
    public void embeddedOpenPinsThePanelAtTheTopAndWarmsOnReopen() {
        // A first open reports warm false, and the result is already there after the 20 ms that
        // Host.call passes.
        assertEquals("{\"ok\":true,\"warm\":false}", host.call("embeddedOpen", "{\"hint\":\"Point at a code\"}").get(0).toString());
        ScanPanel panel = host.panel();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) panel.getLayoutParams();
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        // The panel height is 24% of the content view's height, cut down to whole pixels, pinned
        // with TOP gravity.
        assertEquals((int) (content.getHeight() * 0.24f), lp.height);
        // On the 1200 dp tall screen those 24% come out above 185 dp, checked in pixels by scaling
        // 185 by the density.
        assertTrue(lp.height > 185 * host.activity.getResources().getDisplayMetrics().density);
        assertEquals(android.view.Gravity.TOP, lp.gravity);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(Host.texts(panel).containsAll(List.of("مسح الباركود", "Point at a code")));

        host.call("embeddedClose", "{}");
        // Reopening after a close reports warm true and takes the new title, but reuses the same
        // ScanPanel instead of adding a second one.
        assertEquals("{\"ok\":true,\"warm\":true}", host.call("embeddedOpen", "{\"title\":\"Shelf\"}").get(0).toString());
        assertSame(panel, host.panel());
        assertEquals(1, Host.all(content).stream().filter(v -> v instanceof ScanPanel).count());
        assertTrue(Host.texts(panel).contains("Shelf"));
        // 200 ms after the reopen the panel's alpha is back at 1.
        host.pass(200);
        assertEquals(1f, panel.getAlpha(), 0f);
    }

    @Test
    public void embeddedOpenFailsWithoutABackCamera() {
        // Host's constructor turned the camera feature on; with it off, embeddedOpen resolves ok
        // false and the panel it made stays unbound.
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertEquals("{\"ok\":false}", host.call("embeddedOpen", "{}").get(0).toString());
        assertFalse(host.panel().isBound());
    }

    @Test
    public void eachCodeIsReportedWithItsFormatFlashBeepAndVibration() {
        // A fresh Host is built after the property changes, since the one from start() was made
        // while it named only QR-1.
        Host.cameraShows("QR-1", "EAN_13:4006381333931", "CODE_128:JAL-1234");
        host = new Host();
        List<String> atEvent = new ArrayList<>();
        // Records the overlay's drawing at the moment each code event is sent, so the success
        // window can be seen while it shows.
        host.plugin.addListener("embeddedCode", data -> atEvent.addAll(draw(overlay())));
        host.call("embeddedOpen", "{}");
        host.awaitEvents(3);
        assertEquals(List.of("embeddedCode {\"code\":\"QR-1\",\"format\":\"QR_CODE\"}",
                "embeddedCode {\"code\":\"4006381333931\",\"format\":\"EAN_13\"}",
                "embeddedCode {\"code\":\"JAL-1234\",\"format\":\"CODE_128\"}"), host.events.subList(0, 3));
        assertTrue(atEvent.contains("window 7834d399"));
        // One tone per code reported, and the vibrator's last run lasted 45 ms.
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(45, shadowOf(host.activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void theSameCodeIsSkippedFor1100Ms() {
        List<Long> times = new ArrayList<>();
        // ScanPanel reads the wall clock, which Robolectric leaves real, as Host.pass does.
        host.plugin.addListener("embeddedCode", data -> times.add(System.currentTimeMillis()));
        host.call("embeddedOpen", "{}");
        host.awaitEvents(2);
        long gap = times.get(1) - times.get(0);
        assertTrue("gap " + gap, gap >= 1100 && gap < 2000);
    }

    @Test
    public void singleModeHidesAfterTheFirstCode() {
        List<Boolean> showingAtEvent = new ArrayList<>();
        host.plugin.addListener("embeddedCode", data -> showingAtEvent.add(host.panel().isShowingPanel()));
        host.call("embeddedOpen", "{\"single\":true}");
        host.awaitEvents(1);
        host.pass(250);
        assertEquals(List.of(true), showingAtEvent);
        assertTrue(host.panel().isShowingPanel());
        host.pass(1000);
        assertEquals(List.of("embeddedCode {\"code\":\"QR-1\",\"format\":\"QR_CODE\"}", "embeddedClosed {}"), host.events);
        assertEquals(View.INVISIBLE, host.panel().getVisibility());
    }

    @Test
    public void embeddedCloseHidesOrSleeps() {
        host.call("embeddedOpen", "{}");
        host.awaitEvents(1);
        // Closing without sleep hides the panel but keeps the camera bound. 1.5 s later, longer
        // than the 1100 ms repeat gap, there is still only the first event, so a hidden panel
        // sends no codes and the close sends no embeddedClosed.
        host.call("embeddedClose", "{\"sleep\":false}");
        host.pass(1500);
        assertEquals(View.INVISIBLE, host.panel().getVisibility());
        assertNotNull(Host.camera());
        assertEquals(1, host.events.size());
        // Two minutes of main-looper time unbind the camera and take the panel from INVISIBLE to
        // GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(Host.camera());
        assertEquals(View.GONE, host.panel().getVisibility());

        host.call("embeddedOpen", "{}");
        assertNotNull(Host.camera());
        // With sleep true the camera is unbound and the panel GONE at once.
        host.call("embeddedClose", "{\"sleep\":true}");
        assertNull(Host.camera());
        assertEquals(View.GONE, host.panel().getVisibility());
    }

    @Test
    public void embeddedTorchSwitchesTheTorchAndItsButton() {
        host.call("embeddedOpen", "{}");
        TextView torch = button("🔦");
        host.call("embeddedTorch", "{\"on\":true}");
        assertTrue(Host.camera().getCameraControl().isTorchOn());
        assertEquals(0xFF78350F, torch.getCurrentTextColor());
        host.call("embeddedTorch", "{\"on\":false}");
        assertFalse(Host.camera().getCameraControl().isTorchOn());
        assertEquals(0xFFFFFFFF, torch.getCurrentTextColor());
    }

    @Test
    public void embeddedZoomIsClampedToTheCamerasRange() {
        host.call("embeddedOpen", "{}");
        host.call("embeddedZoom", "{\"level\":2.5}");
        assertEquals(2.5f, zoom(), 0f);
        host.call("embeddedZoom", "{\"level\":12}");
        assertEquals(8f, zoom(), 0f);
        host.call("embeddedZoom", "{}");
        assertEquals(1f, zoom(), 0f);
    }

    @Test
    public void panelControls() {
        host.call("embeddedOpen", "{}");
        host.pass(100);
        button("+").performClick();
        button("+").performClick();
        button("−").performClick();
        // Two steps up and one down from zoom 1 end at 1.5.
        assertEquals(1.5f, zoom(), 0f);
        button("🔦").performClick();
        assertTrue(Host.camera().getCameraControl().isTorchOn());

        View preview = host.panel().getChildAt(0);
        // A tap at (40, 20) on the preview, the panel's first child, requests focus and exposure
        // at x = 40 / preview width. 400 ms pass before the request is read back.
        long t = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 20, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40, 20, 0));
        host.pass(400);
        FocusMeteringAction focus = Host.camera().getCameraControl().getFocusAndMetering();
        assertEquals(FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE, focus.getFlags());
        assertEquals(40f / preview.getWidth(), focus.getPoint().getX(), 1e-6);

        // Past the touch slop the fingers spread from 300 to 400 px: 1.5 × 4/3.
        pinch(preview, 100, 200);
        assertEquals(2f, zoom(), 0.01f);

        // Clearing the events leaves only what the close button sends: one embeddedClosed, with
        // the torch switched off.
        host.events.clear();
        button("✕").performClick();
        assertFalse(host.panel().isShowingPanel());
        assertFalse(Host.camera().getCameraControl().isTorchOn());
        assertEquals(List.of("embeddedClosed {}"), host.events);
    }

    @Test
    public void stoppingTheActivitySleepsAHiddenPanelAndDestroyReleasesIt() {
        host.call("embeddedOpen", "{}");
        // A stop while the panel shows keeps the camera bound; after a close, a stop plus an idle
        // looper unbinds it.
        host.controller.pause().stop();
        assertNotNull(Host.camera());
        host.controller.restart().resume();
        host.call("embeddedClose", "{}");
        host.controller.pause().stop();
        host.idle();
        assertNull(Host.camera());

        host.controller.restart().resume();
        host.call("embeddedOpen", "{}");
        // The panel is held so its visibility can still be read after destroy, which unbinds the
        // camera and leaves it GONE.
        ScanPanel panel = host.panel();
        host.controller.pause().stop().destroy();
        assertNull(Host.camera());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void overlayDrawsScrimBracketsLaserAndFlash() {
        host.call("embeddedOpen", "{}");
        ScanOverlay overlay = overlay();
        overlay.reset();
        List<String> drawn = draw(overlay);
        // After reset, four scrim rectangles in 3d000000 are drawn, with brackets and laser line
        // in fffde047.
        assertEquals(4, drawn.stream().filter("rect 3d000000"::equals).count());
        assertTrue(drawn.containsAll(List.of("brackets fffde047", "line fffde047")));
        // flashSuccess recolours the brackets, fills the window rectangle and stops drawing the
        // laser line.
        overlay.flashSuccess();
        drawn = draw(overlay);
        assertTrue(drawn.containsAll(List.of("brackets ff34d399", "window 7834d399")));
        assertFalse(drawn.contains("line fffde047"));
    }

    @Test
    public void callsBeforeAnyOpenResolveAndDoNothing() {
        // Before any open these calls resolve with an empty object, ignore their options and
        // create no panel.
        for (String method : new String[] {"embeddedClose", "embeddedTorch", "embeddedZoom"}) {
            assertEquals("{}", host.call(method, "{\"on\":true,\"level\":3}").get(0).toString());
        }
        assertNull(host.panel());
    }

    /**
     * The overlay is the panel's second child, above the preview at index 0.
     */
    private ScanOverlay overlay() { return (ScanOverlay) host.panel().getChildAt(1); }

    /**
     * contentEquals matches the whole text that the TextView holds, whatever CharSequence type it
     * is.
     */
    private TextView button(String glyph) {
        for (View v : Host.all(host.panel())) {
            if (v instanceof TextView && glyph.contentEquals(((TextView) v).getText())) return (TextView) v;
        }
        throw new AssertionError("no button " + glyph);
    }

    private static float zoom() { return Host.camera().getCameraInfo().getZoomState().getValue().getZoomRatio(); }

    /** Two fingers spread from span to twice span. */
    private void pinch(View view, float y, float span) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        float cx = view.getWidth() / 2f;
        float[] spans = {span, span, span * 1.5f, span * 2, span * 2};
        // The pointer index shifted into the action marks index 1 as the finger going down or up.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = cx - spans[i] / 2; b.x = cx + spans[i] / 2; a.y = b.y = y;
            // The first event carries only the first finger.
            int n = i == 0 ? 1 : 2;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], n, props,
                    new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** The colour of each shape that the overlay draws, by kind. */
    private static List<String> draw(ScanOverlay overlay) {
        List<String> drawn = new ArrayList<>();
        overlay.onDraw(new Canvas() {
            @Override public void drawRect(float l, float t, float r, float b, Paint p) { drawn.add("rect " + hex(p)); }
            @Override public void drawRect(RectF r, Paint p) { drawn.add("window " + hex(p)); }
            @Override public void drawPath(Path path, Paint p) { drawn.add("brackets " + hex(p)); }
            @Override public void drawLine(float x0, float y0, float x1, float y1, Paint p) { drawn.add("line " + hex(p)); }
        });
        return drawn;
    }

    /**
     * ARGB as eight lower-case hex digits: 0x3D000000 gives 3d000000.
     */
    private static String hex(Paint p) { return String.format("%08x", p.getColor()); }
}
