package com.brimevik.radio;

import static com.brimevik.radio.RadioJobsTest.RANGES;
import static com.brimevik.radio.RadioJobsTest.STATION;
import static com.brimevik.radio.RadioJobsTest.drag;
import static com.brimevik.radio.RadioJobsTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules and branches the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RadioRulesTest {
    static final String CURRENT_STATION_INFO = "com.brimevik.action.radio.CURRENT_STATION_INFO";
    static final int[] KEYS = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
            R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9};

    private final RadioHarness h = new RadioHarness();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        h.start();
        h.frame(RANGES);
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /** A station frame on the given band, e.g. station(3, "03 F0") for 1008 kHz on AM1. */
    private void station(int band, String freq) throws Exception {
        h.frame(String.format("20 %02X 01 %s 00 00 00 00", band, freq) + hex("", 8));
        h.sent();
    }

    /** Types the digits on the keypad and returns the keys left enabled after each one. */
    private List<String> type(String digits) {
        String[] enabled = new String[digits.length() + 1];
        enabled[0] = enabledKeys();
        for (int i = 0; i < digits.length(); i++) {
            h.click(KEYS[digits.charAt(i) - '0']);
            enabled[i + 1] = enabledKeys();
        }
        return Arrays.asList(enabled);
    }

    private String enabledKeys() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < KEYS.length; i++) {
            if (h.view(KEYS[i]).isEnabled()) {
                sb.append(i);
            }
        }
        return sb.toString();
    }

    @Test
    public void keypadOffersOnlyDigitsInTheFmRange() throws Exception {
        station(0, "26 52");
        h.click(R.id.bt_keyboard);
        assertEquals(Arrays.asList("189", "0", "012345678", ""), type("108"));
        assertEquals("108.00", h.text(R.id.tv_input));
        h.click(R.id.exit);
        h.click(R.id.bt_keyboard);
        assertEquals(Arrays.asList("189", "789", "56789"), type("87"));
        h.click(R.id.exit);
        h.click(R.id.bt_keyboard);
        // "981" is completed to "9810"; Del then takes the completed zero with the digit.
        assertEquals("", type("981").get(3));
        assertEquals("98.10", h.text(R.id.tv_input));
        h.click(R.id.bt_del);
        assertEquals("98", h.text(R.id.tv_input));
        assertEquals("0123456789", enabledKeys());
        h.click(R.id.ok);
        assertEquals(Arrays.asList("sendRadioData 81 00 00 26 48 00"), h.sent());
    }

    @Test
    public void keypadOffersOnlyDigitsInTheAmRangeAndSendsThemUnscaled() throws Exception {
        station(3, "02 13");
        h.click(R.id.bt_keyboard);
        assertEquals(Arrays.asList("156789", "3456789", "123456789"), type("53"));
        h.click(R.id.exit);
        h.click(R.id.bt_keyboard);
        assertEquals(Arrays.asList("156789", "0123456", "0", "012", ""), type("1602"));
        assertEquals("1602", h.text(R.id.tv_input));
        h.click(R.id.ok);
        assertEquals(Arrays.asList("sendRadioData 81 00 00 06 42 00"), h.sent());
    }

    @Test
    public void typedMegahertzAreScaledOnEveryFmBand() throws Exception {
        station(2, "26 52");
        h.click(R.id.bt_keyboard);
        type("98");
        h.click(R.id.ok);
        assertEquals(Arrays.asList("sendRadioData 81 00 00 26 48 00"), h.sent());
    }

    @Test
    public void stationFramesTellBandChangesAndShortFramesAreDropped() throws Exception {
        h.frame("20 00");
        assertTrue(RadioHarness.broadcasts(CURRENT_STATION_INFO).isEmpty());
        h.frame(STATION);
        Intent same = RadioHarness.broadcasts(CURRENT_STATION_INFO).get(0);
        assertFalse(same.getBooleanExtra("bandCh", true));
        assertFalse(same.hasExtra("freqRang"));
        station(3, "03 F0");
        Intent changed = RadioHarness.broadcasts(CURRENT_STATION_INFO).get(1);
        assertTrue(changed.getBooleanExtra("bandCh", false));
        assertEquals(1602 << 16 | 531, changed.getIntExtra("freqRang", 0));
        assertEquals("AM1", changed.getStringExtra("Band"));
        assertEquals("KHz", h.text(R.id.tv_freq_desc));
    }

    @Test
    public void bandButtonCyclesThroughTheFiveBands() throws Exception {
        String[] next = {"01", "02", "03", "04", "00"};
        for (int band = 0; band < 5; band++) {
            station(band, "02 13");
            h.click(R.id.bt_band);
            assertEquals(Collections.singletonList("sendRadioData 80 " + next[band] + " 00 00 00"), h.sent());
        }
    }

    @Test
    public void presetKeysPastTheSixthUseTheirOwnBlock() throws Exception {
        station(1, "26 52");
        RadioService service = h.radio.mcuCommHalService;
        service.radioLoad(5);
        service.radioLoad(6);
        service.radioSave(6);
        service.radioSaveIndex(7);
        service.radioSaveIndex(13);
        service.radioSaveIndex(20);
        assertEquals(Arrays.asList("sendRadioData E0 B5 01 02", "sendRadioData E0 C7 01 02",
                "sendRadioData E0 C3 00 02", "sendRadioData E0 AB 01 02", "sendRadioData E0 AB 02 02",
                "sendRadioData E0 AF 02 02"), h.sent());
        station(4, "02 13");
        service.radioSaveIndex(7);
        assertEquals(Arrays.asList("sendRadioData E0 AB 04 02"), h.sent());
    }

    @Test
    public void databaseRecordIsWrittenLittleEndianAndReadBack() throws Exception {
        DataBase db = new DataBase(app);
        db.setCurBand((byte) 4);
        db.setPreIdx((byte) 2);
        db.setLocDx((byte) 1);
        db.setFreqStep((byte) 9);
        db.setCurFreq((char) 1008);
        db.setMinFreq((char) 531);
        db.setMaxFreq((char) 1602);
        db.setBandPresetList(new char[] {531, 600, 700, 800, 900, 1008}, (byte) 4);
        db.writeData();

        byte[] raw = Files.readAllBytes(new File(app.getFilesDir(), "RadioData").toPath());
        assertEquals(82, raw.length);
        assertEquals(Arrays.toString(new byte[] {4, 2, 1, 9, (byte) 0xF0, 3, 0x13, 2, 0x42, 6, 0x13, 2}),
                Arrays.toString(Arrays.copyOf(raw, 12)));
        assertEquals(0xF0, raw[58 + 2 * 11] & 0xFF);

        DataBase back = new DataBase(app);
        back.readData();
        assertEquals(4, back.getCurBand());
        assertEquals(1008, back.getCurFreq());
        assertEquals(1602, back.getMaxFreq());
        assertEquals(9, back.getFreqStep());
        assertEquals(1008, back.getAmPresetlist()[11]);
        assertEquals(531, back.getAmPresetlist()[5]);
    }

    @Test
    public void frequenciesAreFormattedByTheCurrentBand() throws Exception {
        RadioService service = h.radio.mcuCommHalService;
        station(0, "26 52");
        assertEquals("98.10", service.GetFreqString(9810));
        // Empty presets: clamped to the band in one form, shown raw in the other.
        assertEquals("87.50", service.GetBandPresetFreqString(0, (byte) 0));
        assertEquals("0.00", service.GetCurrBandPresetFreqString(0));
        assertEquals("--", service.GetBandPresetFreqString(0, (byte) 7));
        station(3, "03 F0");
        assertEquals("1008", service.GetFreqString(1008));
        assertEquals("531", service.GetBandPresetFreqString(0, (byte) 3));
    }

    @Test
    public void wheelDragsByWholeTicksAndStopsAtTheBandLimits() throws Exception {
        station(3, "02 13");
        drag(h.view(R.id.tunewheel), 300, 240);
        drag(h.view(R.id.tunewheel), 30000, 0);
        drag(h.view(R.id.tunewheel), 0, 30000);
        assertEquals(Arrays.asList("sendRadioData 81 00 00 02 18 00", "sendRadioData 81 00 00 06 42 00",
                "sendRadioData 81 00 00 02 13 00"), h.sent());
        station(0, "26 52");
        drag(h.view(R.id.tunewheel), 0, 3000);
        assertEquals(Arrays.asList("sendRadioData 81 00 00 22 2E 00"), h.sent());
    }

    @Test
    public void digitImagesFollowTheLengthOfTheFrequency() throws Exception {
        station(3, "02 13");
        assertEquals("num_empty dom_empty num_5 num_3 num_1", h.digits());
        station(3, "06 42");
        assertEquals("num_empty_half dom_empty_half num_1 num_6 num_0 num_2", h.digits());
        station(0, "2A 30");
        assertEquals("num_1 num_0 num_8 dom num_0 num_0", h.digits());
    }

    @Test
    public void hardwareKeysAreDroppedOnceTheRadioGaveUpTheSource() throws Exception {
        app.sendBroadcast(new Intent(Radio.ACTION_QB_POWEROFF));
        RadioHarness.idle();
        h.sent();
        h.key(3);
        assertEquals(Collections.emptyList(), h.sent());
    }

    @Test
    public void updateTellsWhyNothingIsInstalled() throws Exception {
        h.longClick(R.id.bt_last);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("No update address is set", awaitToast());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            Settings.System.putString(app.getContentResolver(), UpdateManager.UPDATE_URL_SETTING,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.apk");
            ShadowToast.reset();
            h.longClick(R.id.bt_last);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("The update could not be downloaded", awaitToast());
        } finally {
            server.stop(0);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static String awaitToast() throws InterruptedException {
        for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            RadioHarness.idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
