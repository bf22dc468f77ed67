package com.brimevik.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private final RadioHarness h = new RadioHarness();

    @Before
    public void setUp() throws Exception {
        h.start();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void opensAndShowsTheCurrentStation() throws Exception {
        List<String> sent = h.sent();
        assertTrue(sent.toString(), sent.contains("registerRadioCb"));
        assertTrue(sent.contains("registerInputCb"));
        assertTrue(sent.contains("sourceReq 0 0"));

        h.frame("20 00 01 26 52 00 00 00 00 52 41 44 49 4F 20 31 20");
        assertEquals("num_empty_half num_9 num_8 dom num_1 num_0", h.digits());
        assertEquals("MHz", ((TextView) h.view(R.id.tv_freq_desc)).getText().toString());
        assertEquals("FM1", ((Button) h.view(R.id.bt_band)).getText().toString());
    }
}
