package com.jalrario.store;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Plays the store's web front end and the user for MainActivity, under Robolectric. */
final class Host {

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final Plugin plugin = activity.getBridge().getPlugin("ZxScan");
    /** Each event of ZxScan as "name {data}", in order. */
    final List<String> events = new ArrayList<>();

    Host() {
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
        idle();
        return results;
    }

    /** The user answers the pending camera prompt. */
    void answerCameraPrompt(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (allow) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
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

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
