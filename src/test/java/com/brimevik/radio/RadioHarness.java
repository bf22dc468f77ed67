package com.brimevik.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevik.sourcemanager.ISourceManagerService;
import com.brimevik.sourcemanager.SourceManagerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part: hands the app the source-manager stand-in, starts Radio as Android does,
 * and passes MCU frames, hardware keys and taps to it.
 */
class RadioHarness {
    final SourceManagerStandIn service = new SourceManagerStandIn();
    ActivityController<Radio> controller;
    Radio radio;
    /** The calls the app made on the service while it started. */
    List<String> startup;
    private int seen;

    RadioHarness start() throws Exception {
        // Robolectric keeps loaded classes between runs: drop the app's singletons.
        setStatic(RadioService.class, "mRadioService", null);
        setStatic(SourceManager.class, "inCourentSource", false);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ISourceManagerService.class.getName()).setPackage("com.brimevik.sourcemanager"),
                new ComponentName("com.brimevik.sourcemanager", "SourceManagerService"), service);
        controller = Robolectric.buildActivity(Radio.class).setup();
        radio = controller.get();
        idle();
        startup = sent();
        return this;
    }

    void stop() {
        if (!radio.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One MCU frame given as hex bytes, e.g. "21 00 48 00 05 00". */
    void frame(String hex) throws RemoteException {
        service.mcuFrame(bytes(hex));
        idle();
    }

    void key(int code) throws RemoteException {
        service.hardwareKey(code);
        idle();
    }

    void click(int id) {
        radio.findViewById(id).performClick();
        idle();
    }

    void longClick(int id) {
        radio.findViewById(id).performLongClick();
        idle();
    }

    View view(int id) {
        return radio.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The calls the app made on the service since the last call of this method. */
    List<String> sent() {
        List<String> calls = new ArrayList<String>(service.calls.subList(seen, service.calls.size()));
        seen = service.calls.size();
        return calls;
    }

    /** The resource names of the frequency digit images, left to right. */
    String digits() {
        LinearLayout layout = (LinearLayout) view(R.id.curr_freq_layout);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            sb.append(i == 0 ? "" : " ").append(name(((ImageView) layout.getChildAt(i)).getDrawable()));
        }
        return sb.toString();
    }

    String name(Drawable d) {
        return d == null ? "none" : radio.getResources().getResourceEntryName(shadowOf(d).getCreatedFromResId());
    }

    /** The broadcasts sent so far with this action. */
    static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    static byte[] bytes(String hex) {
        String[] parts = hex.trim().split("\\s+");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
