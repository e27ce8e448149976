/*
 * Checks ZxScanPlugin's permission and settings calls through Host, which starts MainActivity and
 * answers the camera prompt. Calls that need the prompt leave their result list empty until
 * answerCameraPrompt runs; the others resolve within Host.call's 20 ms.
 */
package com.jalrario.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZxScanPluginTest {

    @Test
    public void startCreatesAndLoadsZxScan() {
        Host host = new Host();
        assertTrue(host.plugin instanceof ZxScanPlugin);
        // load() registered its permission launcher: a request reaches the activity.
        host.call("ensurePermission", "{}");
        assertNotNull(shadowOf(host.activity).getLastRequestedPermission());
    }

    @Test
    public void cameraPermissionTellsStateWithoutAsking() {
        Host host = new Host();
        // Without a grant the state is denied, and the query never opens a prompt, since no
        // permission request is recorded.
        assertEquals("denied", host.call("cameraPermission", "{}").get(0).optString("state"));
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("granted", host.call("cameraPermission", "{}").get(0).optString("state"));
        assertEquals(null, shadowOf(host.activity).getLastRequestedPermission());
    }

    @Test
    public void openSettingsShowsThisAppsDetails() {
        Host host = new Host();
        List<JSObject> result = host.call("openSettings", "{}");
        Intent started = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The intent targets this app's own package URI, and the call resolves once without
        // waiting for the settings screen.
        assertEquals("package:com.jalrario.store", started.getDataString());
        assertEquals(1, result.size());
    }

    @Test
    public void ensurePermissionAsksAndOpensNothing() {
        Host host = new Host();
        List<JSObject> allowed = host.call("ensurePermission", "{}");
        host.answerCameraPrompt(true);
        assertEquals("{\"granted\":true}", allowed.get(0).toString());
        // A granted ensurePermission only reports granted and creates no panel. Once granted, a
        // second call resolves at once with no prompt.
        assertNull(host.panel());
        assertEquals("{\"granted\":true}", host.call("ensurePermission", "{}").get(0).toString());
    }

    @Test
    public void ensurePermissionDenied() {
        Host host = new Host();
        List<JSObject> denied = host.call("ensurePermission", "{}");
        host.answerCameraPrompt(false);
        // A denial resolves with ok false as well as granted false.
        assertEquals("{\"ok\":false,\"granted\":false}", denied.get(0).toString());
    }

    @Test
    public void embeddedOpenAsksFirstThenOpensWithItsOptions() {
        Host host = new Host();
        List<JSObject> opened = host.call("embeddedOpen", "{\"title\":\"Shelf\"}");
        // embeddedOpen has no result while the prompt is pending; allowing resolves it ok and
        // shows the panel with the given title.
        assertTrue(opened.isEmpty());
        host.answerCameraPrompt(true);
        assertEquals(true, opened.get(0).optBoolean("ok"));
        assertEquals(View.VISIBLE, host.panel().getVisibility());
        assertTrue(Host.texts(host.panel()).contains("Shelf"));
    }
}
