package com.jalrario.store;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The app as its users use it, the store's web front end played by a file of calls (README):
 * starts MainActivity, then reads the file named by -Dcalls a line at a time, "method {options}"
 * (a ZxScan call), "allow" or "deny" (the user's answer to the camera prompt), or "wait MS"
 * (time passing, with the camera running). It prints each result and each event as a JSON line.
 * For scan it plays Android and the camera: the scanner is shown the first -Dcamera.image file.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws IOException {
        Host host = new Host();
        String image = System.getProperty("camera.image", "").split(",")[0];
        List<String> methods = new ArrayList<>();
        List<List<JSObject>> results = new ArrayList<>();
        int printed = 0, eventsPrinted = 0;
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            if (words[0].equals("allow") || words[0].equals("deny")) {
                host.answerCameraPrompt(words[0].equals("allow"));
            } else if (words[0].equals("wait")) {
                host.pass(Long.parseLong(words[1]));
            } else {
                methods.add(words[0]);
                results.add(host.call(words[0], words.length > 1 ? words[1] : "{}"));
                if (words[0].equals("scan")) host.runScanner(image.isEmpty() ? null : image);
            }
            for (; eventsPrinted < host.events.size(); eventsPrinted++) {
                String[] event = host.events.get(eventsPrinted).split(" ", 2);
                System.out.println("{\"event\":\"" + event[0] + "\",\"data\":" + event[1] + "}");
            }
            for (; printed < results.size() && !results.get(printed).isEmpty(); printed++) {
                System.out.println("{\"call\":\"" + methods.get(printed) + "\",\"result\":" + results.get(printed).get(0) + "}");
            }
        }
    }
}
