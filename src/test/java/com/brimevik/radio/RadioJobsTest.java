/*
 * Runs one Robolectric test per feature of the Radio screen, driving it as the head unit would:
 * MCU frames and hardware keys through the harness's service, taps on views, broadcasts and audio
 * events. Checks look at the calls recorded on that service, written as strings such as
 * "sendRadioData E0 B1 00 02" or "sourceReq 0 255", and at views, broadcasts, started activities
 * and saved files. Each test gets a fresh harness, started in setUp and destroyed in tearDown.
 * h.sent() returns only the calls made since its last use, so tests call it once to drop earlier
 * calls before the step they check.
 */
package com.brimevik.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** One test for each job of the app, driven as the head unit drives it. */
@RunWith(RobolectricTestRunner.class)
public class RadioJobsTest {
    /**
     * Range frame sent first by the tests that type a frequency, tune with the wheel or restart;
     * takesTheRangeAndStepsFromTheMcu sends one of the same layout with its limits spelt out.
     */
    static final String RANGES = "22 22 2E 2A 30 0A 32 00 00 00 00 00 00 02 13 06 42 09 09";
    /**
     * Big-endian pairs after the 23 00 00 head; the asserts read 22 2E (8750) as 87.50, 26 52
     * (9810) as 98.10 and 2A 30 (10800) as 108.00.
     */
    static final String FM_PRESETS = "23 00 00 22 2E 23 28 26 52 27 D8 29 68 2A 30 00 00 22 6A 23 BE 25 3A 26 F2 28 46 29 FE"
            + " 00 00 22 C4 24 54 25 E4 27 74 29 04 2A 26";
    /** FM1, preset 1, 98.10 MHz, PS "RADIO 1 ". */
    static final String STATION = "20 00 01 26 52 00 00 00 00 52 41 44 49 4F 20 31 20";

    /**
     * JUnit builds a new test instance for each test method, so each test has its own harness and
     * service.
     */
    private final RadioHarness h = new RadioHarness();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        h.start();
    }

    /**
     * Stopping skips a radio the test already destroyed, as keepsTheStateForTheNextStart does.
     */
    @After
    public void tearDown() {
        h.stop();
    }

    /**
     * Pads ascii with spaces to length bytes, each written as " %02X" with a leading space so the
     * result can follow a frame head directly: hex("AB", 3) gives " 41 42 20".
     */
    static String hex(String ascii, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(String.format(" %02X", i < ascii.length() ? (int) ascii.charAt(i) : ' '));
        }
        return sb.toString();
    }

    /**
     * Takes the oldest unread started intent off the queue, or null when there is none, which the
     * update test's polling loop relies on.
     */
    private Intent lastStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensTheRadioScreen() {
        assertEquals(R.id.rl_foot, shadowOf(h.radio).getContentView().getId());
        List<String> sent = h.startup;
        // containsAll ignores order, so only the presence of the registrations and the source
        // request is checked; RESTORE_DATA must go out exactly once.
        assertTrue(sent.toString(), sent.containsAll(Arrays.asList(
                "registerRadioCb", "registerInputCb", "registerKey 0 03 04", "sourceReq 0 0")));
        assertEquals("com.brimevik.radio",
                RadioHarness.broadcasts(Radio.ACTION_Souce_Switch).get(0).getStringExtra("SourceID"));
        assertEquals(1, RadioHarness.broadcasts("com.brimevik.action.radio.RESTORE_DATA").size());
    }

    @Test
    public void opensOnTheBootBroadcast() {
        app.sendBroadcast(new Intent("Brimevik.action.BOOT_RADIO"));
        RadioHarness.idle();
        Intent started = lastStarted();
        assertEquals(Radio.class.getName(), started.getComponent().getClassName());
        // The boot broadcast starts Radio from outside an activity, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void showsTheCurrentStation() throws Exception {
        h.frame(STATION);
        // 98.10 gets a half-width blank where a hundreds digit would be, then the digits on either
        // side of the dot image.
        assertEquals("num_empty_half num_9 num_8 dom num_1 num_0", h.digits());
        assertEquals("MHz", h.text(R.id.tv_freq_desc));
        assertEquals("FM1", h.text(R.id.bt_band));
        assertEquals("RADIO 1", h.text(R.id.curr_freq_ps).trim());
        assertTrue(h.view(R.id.preset1_pd).isSelected());
        assertFalse(h.view(R.id.preset2_pd).isSelected());
        Intent info = RadioHarness.broadcasts("com.brimevik.action.radio.sendRadioInfo").get(0);
        assertEquals(9810, info.getIntExtra("currentFrequence", 0));
        assertEquals(1, info.getIntExtra("currentPreset", 0));
        byte[] saved = Files.readAllBytes(new File(app.getFilesDir(), "RadioData").toPath());
        assertEquals(82, saved.length);
        // The file keeps the frequency low byte first: the frame's 26 52 is stored as 52 at index
        // 4 and 26 at index 5.
        assertEquals(9810, (saved[4] & 0xFF) | (saved[5] & 0xFF) << 8);
    }

    @Test
    public void showsThePresetsOfTheBand() throws Exception {
        h.frame(FM_PRESETS);
        assertEquals("87.50", h.text(R.id.preset1_freq));
        assertEquals("98.10", h.text(R.id.preset3_freq));
        assertEquals("108.00", h.text(R.id.preset6_freq));
        assertEquals("MHz", h.text(R.id.preset6_desc));

        // A station frame on band 03 at 02 13 (531) moves the screen off FM, so the 24 frame below
        // fills the presets with AM values in KHz.
        h.frame("20 03 02 02 13 00 00 00 00" + hex("", 8));
        h.frame("24 00 00 02 13 02 3A 03 F0 04 1A 05 46 06 42 00 00 02 13 02 13 02 13 02 13 02 13 02 13");
        // 02 13 and 03 F0 in the 24 frame show as 531 and 1008, with no decimal point.
        assertEquals("531", h.text(R.id.preset1_freq));
        assertEquals("1008", h.text(R.id.preset3_freq));
        assertEquals("KHz", h.text(R.id.preset3_desc));
        // The other band's presets go out in their own unit.
        List<Intent> presets = RadioHarness.broadcasts("com.brimevik.action.radio.PRESET_INFO");
        assertEquals("87.50", presets.get(presets.size() - 1).getStringExtra("p11"));
    }

    @Test
    public void loadsAndSavesAPreset() {
        h.click(R.id.preset2_pd);
        // A click loads and a long click saves; each sends one E0 command and nothing else.
        assertEquals(Arrays.asList("sendRadioData E0 B1 00 02"), h.sent());
        h.longClick(R.id.preset3_pd);
        assertEquals(Arrays.asList("sendRadioData E0 AC 00 02"), h.sent());
        assertTrue(h.view(R.id.preset3_pd).getAnimation() instanceof RotateAnimation);
    }

    @Test
    public void seeksStepsAndStoresAutomatically() {
        h.click(R.id.step_up);
        h.click(R.id.step_down);
        h.click(R.id.bt_next);
        h.click(R.id.bt_last);
        h.click(R.id.bt_as);
        h.click(R.id.auto_seek);
        // Six taps give six commands in tap order; bt_as and auto_seek send the same E0 A7.
        assertEquals(Arrays.asList("sendRadioData E0 BB 00 02", "sendRadioData E0 BA 00 02",
                "sendRadioData E0 B8 00 02", "sendRadioData E0 B9 00 02",
                "sendRadioData E0 A7 00 02", "sendRadioData E0 A7 00 02"), h.sent());
    }

    @Test
    public void changesTheBand() {
        h.click(R.id.bt_band);
        // The same five-byte 80 01 command that hardware key -107 sends in followsTheHardwareKeys.
        assertEquals(Arrays.asList("sendRadioData 80 01 00 00 00"), h.sent());
    }

    @Test
    public void typesAFrequency() throws Exception {
        h.frame(RANGES);
        h.click(R.id.bt_keyboard);
        assertEquals(View.VISIBLE, h.view(R.id.key).getVisibility());
        h.click(R.id.key9);
        h.click(R.id.key8);
        h.click(R.id.key1);
        assertEquals("98.10", h.text(R.id.tv_input));
        h.click(R.id.ok);
        // OK sends the typed 98.10 as 26 52 (9810), the same layout the station frame uses, and
        // closes the keypad.
        assertEquals(Arrays.asList("sendRadioData 81 00 00 26 52 00"), h.sent());
        assertEquals(View.GONE, h.view(R.id.key).getVisibility());
    }

    /**
     * Down, move and up share one timestamp and y of 10, so only the change in x counts; the final
     * idle runs what the release posts.
     */
    static void drag(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 10, 0));
        RadioHarness.idle();
    }

    @Test
    public void tunesByDraggingTheWheel() throws Exception {
        h.frame(RANGES);
        h.frame(STATION);
        h.sent();
        drag(h.view(R.id.tunewheel), 300, 240);
        // 60 pixels leftwards from 98.10 gives 26 84, which is 9860, 50 units higher.
        assertEquals(Arrays.asList("sendRadioData 81 00 00 26 84 00"), h.sent());

        // A new station ends a small AM step animation that is still running.
        h.frame("20 03 01 03 E8 00 00 00 00" + hex("", 8));
        h.frame("20 03 01 03 ED 00 00 00 00" + hex("", 8));
        h.frame(STATION);
        // Real time for the animation to run out; the repeated drag must still start from 98.10
        // and give 26 84.
        Thread.sleep(200);
        h.sent();
        drag(h.view(R.id.tunewheel), 300, 240);
        assertEquals(Arrays.asList("sendRadioData 81 00 00 26 84 00"), h.sent());
    }

    @Test
    public void switchesLocAndDx() {
        h.click(R.id.bt_dx);
        h.click(R.id.mode);
        // Two controls send the same E0 B7 command, bt_dx with 00 and mode with 01.
        assertEquals(Arrays.asList("sendRadioData E0 B7 00 02", "sendRadioData E0 B7 01 02"), h.sent());
    }

    @Test
    public void showsTheStatus() throws Exception {
        // Status frame 21 00 48 gives LOC, ST and Start; 21 93 00 turns these to DX and Stop.
        h.frame("21 00 48 00 05 00");
        assertEquals("LOC", h.text(R.id.textLoc));
        assertEquals("LOC", h.text(R.id.mode));
        assertEquals("ST", h.text(R.id.textSt));
        assertEquals("Start", h.text(R.id.auto_seek));
        h.frame("21 93 00 00 05 00");
        assertEquals("DX", h.text(R.id.textLoc));
        assertEquals("Stop", h.text(R.id.auto_seek));
    }

    @Test
    public void takesTheRangeAndStepsFromTheMcu() throws Exception {
        // FM 88.00 .. 107.00
        h.frame("22 22 60 29 CC 0A 32 00 00 00 00 00 00 02 13 06 42 09 09");
        h.frame(STATION);
        h.click(R.id.bt_keyboard);
        h.click(R.id.key1);
        h.click(R.id.key0);
        // After 1 and 0, a 7 gives 107, within the 107.00 top, while 8 would give 108, past it.
        assertTrue(h.view(R.id.key7).isEnabled());
        assertFalse(h.view(R.id.key8).isEnabled());
        h.click(R.id.exit);
        h.sent();
        // 3000 pixels leftwards overshoots the range, and the command stops at 29 CC, the 10700
        // top of the frame above.
        drag(h.view(R.id.tunewheel), 3000, 0);
        assertEquals(Arrays.asList("sendRadioData 81 00 00 29 CC 00"), h.sent());
    }

    @Test
    public void opensTheSettingsAndSwitchesRds() {
        h.click(R.id.bt_settings);
        assertEquals(View.VISIBLE, h.view(R.id.setlayout).getVisibility());
        h.click(R.id.bt_af);
        h.click(R.id.bt_pty);
        h.click(R.id.bt_reg);
        h.click(R.id.bt_traffic);
        // Each RDS switch sends its own E0 command with 01, in tap order.
        assertEquals(Arrays.asList("sendRadioData E0 BC 01 02", "sendRadioData E0 BE 01 02",
                "sendRadioData E0 BF 01 02", "sendRadioData E0 BD 01 02"), h.sent());
        h.click(R.id.set_exit);
        assertEquals(View.GONE, h.view(R.id.setlayout).getVisibility());
    }

    @Test
    public void picksAProgrammeTypeFromTheList() {
        h.click(R.id.pty_list);
        assertEquals(View.VISIBLE, h.view(R.id.pty_list_layout).getVisibility());
        ListView list = (ListView) h.view(R.id.lv_pty_list);
        list.performItemClick(null, 3, 3);
        // List position 3 goes out as 82 04, and the adapter marks position 3 as selected.
        assertEquals(Arrays.asList("sendRadioData 82 04 00 00"), h.sent());
        assertEquals("Sports", list.getAdapter().getItem(3));
        assertEquals(3, ((ListAdapter) list.getAdapter()).getSelect());
        h.click(R.id.list_exit);
        // The list hides as INVISIBLE, while the keypad and settings panel go GONE.
        assertEquals(View.INVISIBLE, h.view(R.id.pty_list_layout).getVisibility());
    }

    @Test
    public void showsRdsFromTheMcu() throws Exception {
        h.frame(STATION);
        h.frame("27" + hex("KISS FM", 8));
        assertEquals("KISS FM", h.text(R.id.curr_freq_ps).trim());
        h.frame("28 05 03");
        // A 28 frame moves the list's selection as well, here to position 2.
        assertEquals(2, ((ListAdapter) ((ListView) h.view(R.id.lv_pty_list)).getAdapter()).getSelect());
        h.frame("29 00" + hex("NEWS AT NINE", 64));
        // The assert does not trim, so the display drops the spaces padding the text to 64 bytes.
        assertEquals("NEWS AT NINE", h.text(R.id.rds_text));
        // Six names of 8 bytes fill the 48, "ONE" plus five spaces then "TWO", and each lands on
        // its preset label.
        h.frame("2D 00" + hex("ONE     TWO", 48));
        assertEquals("ONE", h.text(R.id.preset1_freq).trim());
        assertEquals("TWO", h.text(R.id.preset2_freq).trim());
        app.sendBroadcast(new Intent("com.brimevik.action.radio.RDS_PSLIST").putExtra("rdspslist", "ONE"));
        RadioHarness.idle();
        // An RDS_PSLIST broadcast holding only ONE leaves the second label at TWO.
        assertEquals("TWO", h.text(R.id.preset2_freq).trim());
        h.frame("31 05 00");
        assertEquals("signal_4", h.name(h.view(R.id.signal).getBackground()));
    }

    @Test
    public void runsTheTestMode() throws Exception {
        h.longClick(R.id.bt_dx);
        assertEquals(View.VISIBLE, h.view(R.id.ll_testmode).getVisibility());
        // A long press on DX, not a click, opens the panel and sends E0 C3 01.
        assertEquals(Arrays.asList("sendRadioData E0 C3 01 02"), h.sent());
        assertEquals("1/10: FM LOC", h.text(R.id.textTestItemName));
        h.click(R.id.btnTestItemAdd);
        h.click(R.id.btnTestValueAdd);
        assertEquals("2/10: AM LOC", h.text(R.id.textTestItemName));
        assertEquals("1", h.text(R.id.textTestValue));
        // The 85 command carries all ten values, index 1 being AM LOC, the second item; the same
        // bytes are saved in TestModeData.
        assertEquals(Arrays.asList("sendRadioData 85 00 01 00 00 00 00 00 00 00 00"), h.sent());
        assertEquals(1, Files.readAllBytes(new File(app.getFilesDir(), "TestModeData").toPath())[1]);
        h.click(R.id.btnTestDefault);
        assertEquals(Arrays.asList("sendRadioData E0 C3 02 02"), h.sent());

        app.sendBroadcast(new Intent("com.brimevik.action.radio.TESTMODE_INFO")
                .putExtra("TestModeInfo", new byte[] {0, (byte) 200, 0, 0, 0, 0, 0, 0, 0, 0}));
        RadioHarness.idle();
        // (byte) 200 is -56 in Java, so showing 200 means the value is read unsigned, here for the
        // current item AM LOC.
        assertEquals("200", h.text(R.id.textTestValue));

        h.click(R.id.btnTestExit);
        assertEquals(Arrays.asList("sendRadioData E0 C3 00 02"), h.sent());
        assertEquals(View.GONE, h.view(R.id.ll_testmode).getVisibility());
    }

    @Test
    public void followsTheHardwareKeys() throws Exception {
        h.frame(STATION);
        h.sent();
        h.key(3);
        h.key(4);
        h.key(38);
        h.key(21);
        h.key(20);
        h.key(18);
        h.key(19);
        h.key(-107);
        // Seven key codes map one to one onto E0 commands in key order, and -107 sends the band
        // command.
        assertEquals(Arrays.asList("sendRadioData E0 BA 00 02", "sendRadioData E0 BB 00 02",
                "sendRadioData E0 B2 00 02", "sendRadioData E0 B8 00 02", "sendRadioData E0 B9 00 02",
                "sendRadioData E0 B5 00 02", "sendRadioData E0 B1 00 02", "sendRadioData 80 01 00 00 00"), h.sent());
        h.key(56);
        assertEquals("com.brimevik.EQ.EQ", lastStarted().getComponent().getClassName());
    }

    @Test
    public void setsTheMusicVolume() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // onKeyDown must return true and raise STREAM_MUSIC by one, 5 to 6; two downs then give 4.
        assertTrue(h.radio.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        h.radio.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        h.radio.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void followsTheAudioFocus() throws Exception {
        ShadowAudioManager am = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // Polls up to 100 × 20 ms, 2 s, since the focus request may not have been made yet when
        // setUp returns.
        for (int i = 0; i < 100 && am.getLastAudioFocusRequest() == null; i++) {
            Thread.sleep(20);
        }
        AudioManager.OnAudioFocusChangeListener listener = am.getLastAudioFocusRequest().listener;
        h.sent();
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Loss sends sourceReq 0 2 and a regain sends 0 0.
        assertEquals(Arrays.asList("sourceReq 0 2", "sourceReq 0 0"), h.sent());
    }

    @Test
    public void givesWayToAnotherSource() {
        // A switch to the radio's own id keeps it open; any other id finishes it and releases the
        // source with 255.
        app.sendBroadcast(new Intent(Radio.ACTION_Souce_Switch).putExtra("SourceID", "com.brimevik.radio"));
        RadioHarness.idle();
        assertFalse(h.radio.isFinishing());
        app.sendBroadcast(new Intent(Radio.ACTION_Souce_Switch).putExtra("SourceID", "com.brimevik.music"));
        RadioHarness.idle();
        assertTrue(h.radio.isFinishing());
        assertTrue(h.sent().contains("sourceReq 0 255"));
    }

    @Test
    public void closesOnRadioEnd() {
        app.sendBroadcast(new Intent(Radio.RADIO_END));
        RadioHarness.idle();
        assertTrue(h.radio.isFinishing());
    }

    @Test
    public void closesOnBack() {
        h.click(R.id.bt_back);
        assertTrue(h.radio.isFinishing());
        // The on-screen back also broadcasts pip.app.end once, besides releasing the source.
        assertEquals(1, RadioHarness.broadcasts("pip.app.end").size());
        assertTrue(h.sent().contains("sourceReq 0 255"));
    }

    @Test
    public void closesOnTheBackKey() {
        h.radio.onBackPressed();
        assertTrue(h.radio.isFinishing());
        // The back key makes exactly one call, the 255 release.
        assertEquals(Arrays.asList("sourceReq 0 255"), h.sent());
    }

    @Test
    public void followsQuickBoot() {
        app.sendBroadcast(new Intent(Radio.ACTION_QB_POWEROFF));
        RadioHarness.idle();
        // Power-off sends 255 then 2; each power-on sends 0 0, so a repeated one is not skipped.
        assertEquals(Arrays.asList("sourceReq 0 255", "sourceReq 0 2"), h.sent());
        app.sendBroadcast(new Intent(Radio.ACTION_QB_POWERON));
        RadioHarness.idle();
        app.sendBroadcast(new Intent(Radio.ACTION_QB_POWERON));
        RadioHarness.idle();
        assertEquals(Arrays.asList("sourceReq 0 0", "sourceReq 0 0"), h.sent());
    }

    @Test
    public void asksForPictureInPictureOnADoubleTap() {
        // One ACTION_UP event, dispatched twice at time 0, counts as a double tap; the first alone
        // broadcasts nothing.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0);
        h.radio.onTouchEvent(up);
        assertTrue(RadioHarness.broadcasts("pip.app.fullscreen").isEmpty());
        h.radio.onTouchEvent(up);
        Intent pip = RadioHarness.broadcasts("pip.app.fullscreen").get(0);
        assertEquals(h.radio.getTaskId(), pip.getIntExtra("AppTaskID", -1));
        assertEquals(2, pip.getIntExtra("index", -1));
    }

    @Test
    public void opensTheEqualizerAndHome() {
        h.click(R.id.bt_eq);
        Intent eq = lastStarted();
        assertEquals("com.android.settings", eq.getComponent().getPackageName());
        assertEquals("com.brimevik.EQ.EQ", eq.getComponent().getClassName());
        h.click(R.id.bt_home);
        assertTrue(shadowOf(h.radio).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void showsTheTime() throws Exception {
        // Waits past a second of real time, then runs pending main-looper work so a clock update
        // can run; the pattern accepts 24-hour or 12-hour text.
        Thread.sleep(1200);
        RadioHarness.idle();
        assertTrue(h.text(R.id.tv_time), h.text(R.id.tv_time).matches("\\d\\d:\\d\\d( [AP]M)?"));
    }

    @Test
    public void keepsTheStateForTheNextStart() throws Exception {
        h.frame(RANGES);
        // Station frame on band 01 at 27 D8, which is 10200.
        h.frame("20 01 02 27 D8 00 00 00 00" + hex("", 8));
        h.stop();

        RadioHarness again = new RadioHarness().start();
        try {
            // After the first radio is destroyed, a new one must come back at 102.00 on band 1.
            assertEquals("num_1 num_0 num_2 dom num_0 num_0", again.digits());
            assertEquals(1, again.radio.getBandIdx());
        } finally {
            again.stop();
        }
    }

    @Test
    public void downloadsAndInstallsAnUpdate() throws Exception {
        final byte[] apk = new byte[10000];
        Arrays.fill(apk, (byte) 7);
        // Port 0 lets the system pick a free port, read back to build the address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        try {
            Settings.System.putString(app.getContentResolver(), UpdateManager.UPDATE_URL_SETTING,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/radio.apk");
            // A long press on bt_last opens the update question, and its positive button starts
            // the download.
            h.longClick(R.id.bt_last);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Intent install = null;
            // Polls up to 250 × 20 ms, 5 s, idling the main looper each time so the download
            // thread's handler messages run and the install intent appears.
            for (int i = 0; i < 250 && install == null; i++) {
                Thread.sleep(20);
                RadioHarness.idle();
                install = lastStarted();
            }
            assertNotNull(install);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The file named in the install intent must hold exactly the 10000 served bytes.
            assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath())));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void asksForTheDataWhenTheServiceIsReady() {
        List<String> sent = h.startup;
        assertTrue(sent.toString(), sent.contains("sendRadioData 86 00 00"));
        // Startup also sends the 86 request and an 85 command with ten zero values, one per
        // test-mode item.
        assertTrue(sent.contains("sendRadioData 85 00 00 00 00 00 00 00 00 00 00"));
        h.controller.pause().resume();
        RadioHarness.idle();
        // Pausing and resuming sends the 86 request again.
        assertTrue(h.sent().contains("sendRadioData 86 00 00"));
    }
}
