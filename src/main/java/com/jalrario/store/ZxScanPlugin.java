/*
 * Exposes barcode scanning to the web layer as a Capacitor plugin, in two ways: an embedded
 * ScanPanel laid over the top of the activity's content view, and a full-screen scan started
 * through the zxing SCAN intent limited to this app's package. Camera permission is checked first;
 * when it is missing, the call and its panel options are stored in the pending fields, and the
 * permission launcher's callback either answers ensurePermission or continues into openPanel. The
 * panel is created once, then reused, and reports scans and closing through the embeddedCode and
 * embeddedClosed events. Panel commands from the web side are posted to the UI thread, and a
 * hidden panel is put to sleep when the host activity stops.
 */
package com.jalrario.store;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

// إضافة Capacitor للماسح.
@CapacitorPlugin(name = "ZxScan")
public class ZxScanPlugin extends Plugin {

    /**
     * Created by the first successful openPanel and reused afterwards; it stays null until then
     * and again after handleOnDestroy, and each embedded command resolves without doing anything
     * while it is null.
     */
    private ScanPanel panel;
    /**
     * Holds at most one waiting call, and storing a new one replaces the previous one.
     */
    private PluginCall pendingCall;
    /**
     * Panel options saved by embeddedOpen so that onPermissionResult can open the panel with them
     * once permission is granted.
     */
    private boolean pendingSingle = false;
    private String pendingTitle = "";
    private String pendingHint = "";
    /**
     * Stays null when the host activity is not a ComponentActivity; callers then resolve with a
     * failure result instead of prompting.
     */
    private ActivityResultLauncher<String> permLauncher;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    @Override
    public void load() {
        final Activity act = bridge.getActivity();
        if (act instanceof ComponentActivity) {
            // Registered once here, so later calls only need to launch it; the granted flag is
            // passed to onPermissionResult.
            permLauncher = ((ComponentActivity) act).registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> onPermissionResult(granted)
            );
        }
        // إسبات المعاينة حين يتوقّف النشاط (onStop) واللوحة غير ظاهرة.
        Context ctx = getContext().getApplicationContext();
        if (ctx instanceof Application) {
            ((Application) ctx).registerActivityLifecycleCallbacks(lifecycleCallbacks =
                new Application.ActivityLifecycleCallbacks() {
                    public void onActivityStopped(Activity a) {
                        // Reacts only to the bridge's own activity, and only while the panel
                        // exists but is hidden, so a visible panel is left running.
                        if (a == act && panel != null && !panel.isShowingPanel()) {
                            a.runOnUiThread(panel::sleepNow);
                        }
                    }
                    public void onActivityCreated(Activity a, Bundle b) {}
                    public void onActivityDestroyed(Activity a) {}
                    public void onActivityPaused(Activity a) {}
                    public void onActivityResumed(Activity a) {}
                    public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                    public void onActivityStarted(Activity a) {}
                }
            );
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Releases the panel and unregisters the callbacks added in load, using the same
        // Application check so that only a registered listener is removed.
        if (panel != null) panel.release();
        panel = null;
        Context ctx = getContext().getApplicationContext();
        if (ctx instanceof Application)
            ((Application) ctx).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    // طلب إذن الكاميرا لوحده.
    @PluginMethod
    public void ensurePermission(final PluginCall call) {
        AppCompatActivity act = bridge.getActivity();
        if (act == null) {
            JSObject r = new JSObject(); r.put("granted", false);
            call.resolve(r); return;
        }
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            JSObject r = new JSObject(); r.put("granted", true);
            call.resolve(r); return;
        }
        // Resetting the panel options and keeping this call lets onPermissionResult recognise it
        // by method name and resolve {granted} rather than open the panel.
        pendingCall = call;
        pendingSingle = false; pendingTitle = ""; pendingHint = "";
        if (permLauncher != null) permLauncher.launch(Manifest.permission.CAMERA);
        else { JSObject r = new JSObject(); r.put("granted", false); call.resolve(r); }
    }

    // حالة إذن الكاميرا بلا طلب.
    @PluginMethod
    public void cameraPermission(final PluginCall call) {
        AppCompatActivity act = bridge.getActivity();
        // Short-circuits, so a missing activity counts as denied without a permission check; the
        // result is therefore only ever "granted" or "denied".
        boolean granted = act != null && ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        JSObject r = new JSObject();
        r.put("state", granted ? "granted" : "denied");
        call.resolve(r);
    }

    // فتح إعدادات التطبيق.
    @PluginMethod
    public void openSettings(final PluginCall call) {
        try {
            Context ctx = getContext();
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", ctx.getPackageName(), null));
            // NEW_TASK lets startActivity work even when the context is not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception ignored) {}
        call.resolve();
    }

    private void onPermissionResult(boolean granted) {
        // The call is taken and the field cleared before anything else, so a later permission
        // result cannot resolve the same call a second time.
        PluginCall call = pendingCall; pendingCall = null;
        if (call == null) return;
        // A grant for ensurePermission resolves {granted: true}, a grant for embeddedOpen opens
        // the panel with the saved options, and a denial for either resolves ok and granted as
        // false.
        if (granted && "ensurePermission".equals(call.getMethodName())) {
            JSObject r = new JSObject(); r.put("granted", true);
            call.resolve(r);
        } else if (granted) {
            openPanel(call, pendingSingle, pendingTitle, pendingHint);
        } else {
            JSObject r = new JSObject();
            r.put("ok", false); r.put("granted", false);
            call.resolve(r);
        }
    }

    // ───────── اللوحة المضمّنة ─────────
    @PluginMethod
    public void embeddedOpen(final PluginCall call) {
        final Activity act = bridge.getActivity();
        if (act == null || act.isFinishing()) { call.resolve(failResult()); return; }
        // getBoolean may return null, and TRUE.equals treats a missing option as false.
        final boolean single = Boolean.TRUE.equals(call.getBoolean("single"));
        final String title = call.getString("title", "");
        final String hint = call.getString("hint", "");

        if (ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            openPanel(call, single, title, hint);
        } else {
            // تُحفظ الخيارات لتُفتح اللوحة بعد قبول الإذن.
            pendingCall = call;
            pendingSingle = single; pendingTitle = title; pendingHint = hint;
            if (permLauncher != null) permLauncher.launch(Manifest.permission.CAMERA);
            else call.resolve(failResult());
        }
    }

    private void openPanel(final PluginCall call, final boolean single,
                           final String title, final String hint) {
        final Activity act = bridge.getActivity();
        // Checked again because this can run after a permission prompt, when the activity may have
        // gone away.
        if (act == null || act.isFinishing()) { call.resolve(failResult()); return; }
        act.runOnUiThread(() -> {
            try {
                if (panel == null) {
                    panel = new ScanPanel(act, new ScanPanel.Listener() {
                        public void onCode(String code, String format) {
                            JSObject p = new JSObject();
                            p.put("code", code);
                            if (format != null) p.put("format", format);
                            notifyListeners("embeddedCode", p);
                        }
                        public void onPanelClosed() {
                            notifyListeners("embeddedClosed", new JSObject());
                        }
                    });
                    ViewGroup root = act.findViewById(android.R.id.content);
                    // The panel is 185 dp tall or 24% of the content height, whichever is larger;
                    // at density 3 with a 2000 px root that is max(555, 480) = 555 px, and an
                    // unmeasured root of height 0 gives 185 dp.
                    int h = Math.max((int) (185 * act.getResources().getDisplayMetrics().density),
                            (int) (root.getHeight() * 0.24f));
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, h, Gravity.TOP);
                    root.addView(panel, lp);
                }
                // Read before ensureBind so that "warm" tells the web side whether the camera was
                // already bound before this open.
                final boolean wasBound = panel.isBound();
                panel.showPanel(single, title, hint);
                // The first callback resolves success and the second resolves the shared failure
                // result.
                panel.ensureBind(
                    () -> {
                        JSObject r = new JSObject();
                        r.put("ok", true);
                        r.put("warm", wasBound);
                        call.resolve(r);
                    },
                    () -> call.resolve(failResult())
                );
            } catch (Exception e) {
                call.resolve(failResult());
            }
        });
    }

    @PluginMethod
    public void embeddedClose(final PluginCall call) {
        final boolean sleep = Boolean.TRUE.equals(call.getBoolean("sleep"));
        // Copied to a local so that the posted lambda works on the panel that existed when the
        // call arrived.
        final ScanPanel panel = this.panel;
        if (panel == null) { call.resolve(); return; }
        final Activity act = bridge.getActivity();
        if (act == null) { call.resolve(); return; }
        act.runOnUiThread(() -> {
            // The sleep flag chooses between putting the panel to sleep and just hiding it.
            if (sleep) panel.sleepNow();
            else panel.hidePanel(false);
            call.resolve();
        });
    }

    @PluginMethod
    public void embeddedTorch(final PluginCall call) {
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on"));
        final ScanPanel panel = this.panel;
        if (panel == null) { call.resolve(); return; }
        final Activity act = bridge.getActivity();
        if (act == null) { call.resolve(); return; }
        act.runOnUiThread(() -> { panel.setTorch(on); call.resolve(); });
    }

    // ضبط زوم المعاينة من الواجهة.
    @PluginMethod
    public void embeddedZoom(final PluginCall call) {
        Double lvl = call.getDouble("level");
        // A missing level falls back to 1.
        final float level = lvl != null ? lvl.floatValue() : 1f;
        final ScanPanel panel = this.panel;
        if (panel == null) { call.resolve(); return; }
        final Activity act = bridge.getActivity();
        if (act == null) { call.resolve(); return; }
        act.runOnUiThread(() -> { panel.externalZoom(level); call.resolve(); });
    }

    // ───────── مسح أصلي ─────────
    @PluginMethod
    public void scan(final PluginCall call) {
        Activity act = bridge.getActivity();
        if (act == null) {
            JSObject r = new JSObject(); r.put("cancelled", true);
            call.resolve(r); return;
        }
        try {
            String prompt = call.getString("prompt", "");
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            // Limits the SCAN intent to activities in this app's own package; if starting it
            // throws, the catch resolves the call as cancelled.
            intent.setPackage(getContext().getPackageName());
            if (prompt != null && !prompt.isEmpty()) intent.putExtra("PROMPT_MESSAGE", prompt);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // "scanResult" names the @ActivityCallback method below, which receives this call
            // together with the activity's result.
            startActivityForResult(call, intent, "scanResult");
        } catch (Exception e) {
            JSObject r = new JSObject(); r.put("cancelled", true);
            call.resolve(r);
        }
    }

    @ActivityCallback
    private void scanResult(final PluginCall call, final ActivityResult result) {
        final JSObject ret = new JSObject();
        if (call == null) return;
        // Only RESULT_OK with a data intent counts as a scan, and the code and format extras are
        // copied as they are, even when absent; anything else resolves as cancelled.
        if (result != null && result.getResultCode() == Activity.RESULT_OK
                && result.getData() != null) {
            ret.put("cancelled", false);
            ret.put("code", result.getData().getStringExtra("SCAN_RESULT"));
            ret.put("format", result.getData().getStringExtra("SCAN_RESULT_FORMAT"));
        } else {
            ret.put("cancelled", true);
        }
        call.resolve(ret);
    }

    /**
     * Shared failure payload {ok: false} used by the embedded panel paths.
     */
    private JSObject failResult() {
        JSObject r = new JSObject(); r.put("ok", false); return r;
    }
}
