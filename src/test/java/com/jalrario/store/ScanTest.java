/*
 * Runs ZxScan's scan call end to end: Host.call starts the scan activity, and Host.runScanner
 * plays the camera and the user before the pending result is read.
 */
package com.jalrario.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Test
    public void scanShowsThePromptAndResolvesTheCodeRead() {
        Host host = new Host();
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result list stays empty until runScanner hands the scan activity's result back; the
        // prompt text must show in that activity.
        List<JSObject> result = host.call("scan", "{\"prompt\":\"Scan the shelf label\"}");
        List<String> shown = host.runScanner(Host.barcodeFile("SKU-42"));
        assertTrue(shown.contains("Scan the shelf label"));
        assertEquals("{\"cancelled\":false,\"code\":\"SKU-42\",\"format\":\"QR_CODE\"}", result.get(0).toString());
    }

    @Test
    public void leavingTheScannerCancels() {
        Host host = new Host();
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<JSObject> result = host.call("scan", "{}");
        // With no image nothing is read, so after 3 s back is pressed and the call resolves
        // cancelled.
        host.runScanner(null);
        assertEquals("{\"cancelled\":true}", result.get(0).toString());
    }
}
