package com.brimevik.radio;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app and runs a script against it, one command a line:
 * frame HEX..., key CODE, click VIEW_ID, longclick VIEW_ID. Not part of the test run:
 * mvn -q test -Dtest=RadioLauncher -Dscript=src/test/resources/example-session.txt
 */
@RunWith(RobolectricTestRunner.class)
public class RadioLauncher {
    private RadioHarness h;

    @Test
    public void run() throws Exception {
        h = new RadioHarness().start();
        print("start", h);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split("\\s+", 2);
            if (w[0].equals("frame")) {
                h.frame(w[1]);
            } else if (w[0].equals("key")) {
                h.key(Integer.parseInt(w[1]));
            } else if (w[0].equals("click")) {
                h.click(id(w[1]));
            } else if (w[0].equals("longclick")) {
                h.longClick(id(w[1]));
            } else {
                throw new IllegalArgumentException("unknown command: " + line);
            }
            print(line, h);
        }
        printScreen();
        h.stop();
    }

    private static void print(String line, RadioHarness h) {
        System.out.println("> " + line);
        for (String call : h.sent()) {
            System.out.println("    sent: " + call);
        }
    }

    private int id(String name) {
        int id = h.radio.getResources().getIdentifier(name, "id", h.radio.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no view " + name);
        }
        return id;
    }

    private String text(String name) {
        return h.text(id(name));
    }

    private String shown(String name) {
        return h.view(id(name)).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private void printScreen() {
        System.out.println("screen:");
        System.out.println("  band " + text("bt_band") + ", frequency " + h.digits() + " " + text("tv_freq_desc"));
        System.out.println("  PS '" + text("curr_freq_ps") + "', radio text '" + text("rds_text") + "'");
        System.out.println("  " + text("textLoc") + ", ST '" + text("textSt") + "', signal " + h.name(h.view(id("signal")).getBackground()));
        for (int i = 1; i <= 6; i++) {
            System.out.println("  preset " + i + ": " + text("preset" + i + "_freq") + " " + text("preset" + i + "_desc")
                    + (h.view(id("preset" + i + "_pd")).isSelected() ? " (selected)" : ""));
        }
        System.out.println("  keypad " + shown("key") + " input '" + text("tv_input") + "', settings " + shown("setlayout")
                + ", PTY list " + shown("pty_list_layout") + ", test mode " + shown("ll_testmode"));
    }
}
