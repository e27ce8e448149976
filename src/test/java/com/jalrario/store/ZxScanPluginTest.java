package com.jalrario.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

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
        assertEquals("package:com.jalrario.store", started.getDataString());
        assertEquals(1, result.size());
    }
}
