/*
 * Turns radio broadcasts into updates on the Radio screen. onReceive branches on the intent
 * action, reads that action's extras (falling back to defaults where the code gives one) and
 * passes the values to the Radio activity or writes them to views it finds by id. Create the
 * receiver with a context, call setActivity, then call registerAction once for each action. Every
 * branch except BOOT_COMPLETED casts the stored activity to Radio. Between broadcasts the receiver
 * keeps two things: the FirstReceive flag and the context of the most recent broadcast.
 */
package com.brimevik.radio;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

/**
 * A plain BroadcastReceiver: the code never unregisters it, and it holds a direct reference to the
 * Radio activity.
 */
public final class MyBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "RadioBroadcast";
    private static final boolean DEBUG = true;
    /**
     * Starts true and is cleared by the first CURRENT_STATION_INFO, which forces that broadcast
     * down the band-change path. Each receiver instance does this once.
     */
    private boolean FirstReceive = true;

    /**
     * Must be a Radio instance and must be set before any broadcast other than BOOT_COMPLETED
     * arrives; otherwise the Radio method calls in onReceive throw.
     */
    private Activity activity;

    NotificationManager mn = null;
    Notification notification = null;
    /**
     * Starts as the constructor's context and is replaced on every onReceive. Later registerAction
     * calls and resource lookups therefore use the most recent broadcast's context.
     */
    Context mContext = null;
    MyBroadcastReceiver receiver;

    /**
     * receiver is just this, kept so registerAction can pass it to registerReceiver.
     */
    public MyBroadcastReceiver(Context c) {
        mContext = c;
        receiver = this;
    }

    /**
     * Builds a filter holding only the given action. Call it once per action the screen needs,
     * such as PRESET_INFO or SIGNAL.
     */
    public void registerAction(String action) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        mContext.registerReceiver(receiver, filter);
    }

    /**
     * Compares the action with equals, so an intent with a null action throws here. Once one
     * branch has run, no other branch runs.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        String action = intent.getAction();

        if (DEBUG) Log.d(TAG, "onReceive=" + action);
        if (action.equals("com.brimevik.action.radio.PRESET_INFO")) {
            if (DEBUG) Log.d(TAG, "onReceive--->PRESET_INFO");
            int presetIdx;
            String desc;
            // Eighteen slots hold three groups of six presets. The FM branch fills all of them;
            // the AM branch fills only the first twelve.
            String arrPreset[] = new String[18];
            presetIdx = intent.getIntExtra("presetIdx", 0);
            desc = intent.getStringExtra("desc");
            // The band comes from the activity, not the intent, so the branch chosen depends on
            // what Radio currently shows.
            byte bandIdx = ((Radio) activity).getBandIdx();

            // Any band below AM1 counts as FM. Extra pGS maps to index (G-1)*6 + (S-1); for
            // example, p23 goes to index 8.
            if (bandIdx < RadioService.radioBand_AM1) {
                arrPreset[0] = intent.getStringExtra("p11");
                arrPreset[1] = intent.getStringExtra("p12");
                arrPreset[2] = intent.getStringExtra("p13");
                arrPreset[3] = intent.getStringExtra("p14");
                arrPreset[4] = intent.getStringExtra("p15");
                arrPreset[5] = intent.getStringExtra("p16");

                arrPreset[6] = intent.getStringExtra("p21");
                arrPreset[7] = intent.getStringExtra("p22");
                arrPreset[8] = intent.getStringExtra("p23");
                arrPreset[9] = intent.getStringExtra("p24");
                arrPreset[10] = intent.getStringExtra("p25");
                arrPreset[11] = intent.getStringExtra("p26");

                arrPreset[12] = intent.getStringExtra("p31");
                arrPreset[13] = intent.getStringExtra("p32");
                arrPreset[14] = intent.getStringExtra("p33");
                arrPreset[15] = intent.getStringExtra("p34");
                arrPreset[16] = intent.getStringExtra("p35");
                arrPreset[17] = intent.getStringExtra("p36");
            } else {
                // AM uses groups 4 and 5: p4S goes to index S-1 and p5S to index S+5. Indexes 12
                // to 17 stay null and are still passed to UpdatePresetList.
                arrPreset[0] = intent.getStringExtra("p41");
                arrPreset[1] = intent.getStringExtra("p42");
                arrPreset[2] = intent.getStringExtra("p43");
                arrPreset[3] = intent.getStringExtra("p44");
                arrPreset[4] = intent.getStringExtra("p45");
                arrPreset[5] = intent.getStringExtra("p46");

                arrPreset[6] = intent.getStringExtra("p51");
                arrPreset[7] = intent.getStringExtra("p52");
                arrPreset[8] = intent.getStringExtra("p53");
                arrPreset[9] = intent.getStringExtra("p54");
                arrPreset[10] = intent.getStringExtra("p55");
                arrPreset[11] = intent.getStringExtra("p56");
            }

            if (DEBUG) Log.d(TAG, "20190530 band=" + bandIdx);
            if (DEBUG) Log.d(TAG, "20190530 arrPreset[0]=" + arrPreset[0]);
            if (DEBUG) Log.d(TAG, "20190530 arrPreset[1]=" + arrPreset[1]);
            if (DEBUG) Log.d(TAG, "20190530 arrPreset[2]=" + arrPreset[2]);
            if (DEBUG) Log.d(TAG, "20190530 arrPreset[3]=" + arrPreset[3]);
            if (DEBUG) Log.d(TAG, "20190530 arrPreset[4]=" + arrPreset[4]);
            if (DEBUG) Log.d(TAG, "20190530 arrPreset[5]=" + arrPreset[5]);

            if (DEBUG) Log.d(TAG, "20190530 arrPreset[6]=" + arrPreset[6]);
            if (DEBUG) Log.d(TAG, "20190530 arrPreset[7]=" + arrPreset[7]);
            if (DEBUG) Log.d(TAG, "20190530 arrPreset[8]=" + arrPreset[8]);
            if (DEBUG) Log.d(TAG, "20190530 arrPreset[9]=" + arrPreset[9]);
            if (DEBUG) Log.d(TAG, "20190530 arrPreset[10]=" + arrPreset[10]);
            if (DEBUG) Log.d(TAG, "20190530 arrPreset[11]=" + arrPreset[11]);

            if (DEBUG) Log.d(TAG, "20190530 arrPreset[12]=" + arrPreset[12]);
            if (DEBUG) Log.d(TAG, "20190530 arrPreset[13]=" + arrPreset[13]);
            if (DEBUG) Log.d(TAG, "20190530 arrPreset[14]=" + arrPreset[14]);
            if (DEBUG) Log.d(TAG, "20190530 arrPreset[15]=" + arrPreset[15]);
            if (DEBUG) Log.d(TAG, "20190530 arrPreset[16]=" + arrPreset[16]);
            if (DEBUG) Log.d(TAG, "20190530 arrPreset[17]=" + arrPreset[17]);

            ((Radio) activity).UpdatePresetList(arrPreset, desc);
        } else if (action.equals("com.brimevik.action.radio.CURRENT_STATION_INFO")) {
            if (DEBUG) Log.d(TAG, "onReceive--->CURRENT_STATION_INFO");
            TextView tv_freq_desc = (TextView) activity.findViewById(R.id.tv_freq_desc);
            int presetIdx = ((Radio) activity).getPresetIdx();
            byte bandIdx = ((Radio) activity).getBandIdx();
            // Any band value other than the five named ones keeps this MHz default.
            String freq_desc_text = "MHz";
            if (bandIdx == RadioService.radioBand_FM1) {
                freq_desc_text = "MHz";
            } else if (bandIdx == RadioService.radioBand_FM2) {
                freq_desc_text = "MHz";
            } else if (bandIdx == RadioService.radioBand_FM3) {
                freq_desc_text = "MHz";
            } else if (bandIdx == RadioService.radioBand_AM1) {
                freq_desc_text = "KHz";
            } else if (bandIdx == RadioService.radioBand_AM2) {
                freq_desc_text = "KHz";
            }
            tv_freq_desc.setText(freq_desc_text);
            ((Radio) activity).showHideRDS(Radio.getSupportRDS());
            // Any band above FM3, which includes both AM bands, clears the textSt view.
            if (RadioService.radioBand_FM3 < bandIdx) {
                TextView tv = (TextView) activity.findViewById(R.id.textSt);
                tv.setText("");
            }
            ((Radio) activity).SetPresetHighLight();
            ((Radio) activity).SetBandButton();

            if (DEBUG)
                Log.d(TAG, "==================================================");
            // An intent without currFreq is treated as 8750.
            int currFreq = intent.getIntExtra("currFreq", 8750);
            boolean isBandChange = intent.getBooleanExtra("bandCh", false);
            // Forces the first station update to carry a frequency range, even if the sender did
            // not set bandCh.
            if (FirstReceive) {
                isBandChange = true;
                FirstReceive = false;
            }
            if (isBandChange) {
                // low 16 bits: minimum frequency, high 16 bits: maximum frequency
                int freqRange = intent.getIntExtra("freqRang", 0x2a30222e);
                int freqStep = intent.getIntExtra("freqStep", 10);
                if (DEBUG)
                    Log.d(TAG, "updateCurrFreq=" + currFreq + " isBandChange=" + isBandChange + " freqRange=" + freqRange + " freqStep=" + freqStep);
                ((Radio) activity).updateCurrFreq(currFreq, isBandChange,
                        (freqRange & 0xffff),
                        ((freqRange >> 16) & 0xffff), freqStep);
            }

            // This call runs on every update, and also after the range call when the band changed,
            // so the name reaches Radio even when the range is unchanged.
            String psName = intent.getStringExtra("PsName");
            ((Radio) activity).updateCurrFreq(currFreq, isBandChange, psName);

            // Forwards the band and preset index read from the activity, together with the
            // frequency from the intent.
            SendInfoApption.instance.sendTunerInfo(bandIdx, currFreq, presetIdx);
        } else if (action.equals("com.brimevik.action.radio.STATUS_INFO")) {
            TextView loc_dx = (TextView) activity.findViewById(R.id.textLoc);
            Button dx = (Button) activity.findViewById(R.id.mode);
            Button auto_seek = (Button) activity.findViewById(R.id.auto_seek);

            String locDx = intent.getStringExtra("locDx");
            boolean isAS = intent.getBooleanExtra("ASStatus", false);
            // The button shows the stop label while auto-seek runs and the start label otherwise.
            // When ASStatus is missing, the start label is shown.
            if (isAS) {
                auto_seek.setText(mContext.getResources().getString(R.string.stop));
            } else {
                auto_seek.setText(mContext.getResources().getString(R.string.start));
            }
            // The same locDx text goes both to the textLoc label and to the mode button.
            loc_dx.setText(locDx);
            dx.setText(locDx);

            TextView tv = (TextView) activity.findViewById(R.id.textSt);
            tv.setText(intent.getStringExtra("ST"));

            boolean isPS = intent.getBooleanExtra("isPSing", false);

            // Each of the three flags defaults to false when its extra is absent. They are passed
            // to Radio after the views are updated.
            boolean isBandScan = intent.getBooleanExtra("isBandScan", false);
            ((Radio) activity).setASStatus(isAS);
            ((Radio) activity).setPSStatus(isPS);
            ((Radio) activity).setBandScanStatus(isBandScan);
        } else if (action.equals("com.brimevik.action.radio.FREQ_RANGE_INFO")) {
            // Each limit falls back to its own default on its own, so a sender can override only
            // some of the FM and AM values.
            int fm_min_freq = intent.getIntExtra("minFreqFM", 8750);
            int fm_max_freq = intent.getIntExtra("maxFreqFM", 10800);
            int fm_step = intent.getIntExtra("stepFM", 10);

            int am_min_freq = intent.getIntExtra("minFreqAM", 531);
            int am_max_freq = intent.getIntExtra("maxFreqAM", 1602);
            int am_step = intent.getIntExtra("stepAM", 9);

            ((Radio) activity).setTuneWheelInfo(fm_min_freq, fm_max_freq, fm_step, am_min_freq, am_max_freq, am_step);
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (DEBUG) Log.d(TAG, "android.intent.action.BOOT_COMPLETED");
            // Does not touch the activity field, so it works before setActivity. It launches
            // whatever activity matches the action string Radio.
            Intent radioIntent = new Intent("Radio");
            context.startActivity(radioIntent);
        } else if (action.equals("com.brimevik.action.radio.RESTORE_DATA")) {
            if (DEBUG)
                Log.d(TAG, "onReceive--->RESTORE_DATA");
            // Works like a band-change station update: the range and step are always applied, and
            // then the name.
            int currFreq = intent.getIntExtra("currFreq", 8750);
            int freqRange = intent.getIntExtra("freqRang", 0x2a30222e);
            int freqStep = intent.getIntExtra("freqStep", 10);
            // This branch reads key psName with a lower-case p, while CURRENT_STATION_INFO reads
            // PsName.
            String psName = intent.getStringExtra("psName");

            ((Radio) activity).updateCurrFreq(currFreq, true,
                    (freqRange & 0xffff),
                    ((freqRange >> 16) & 0xffff), freqStep);
            ((Radio) activity).updateCurrFreq(currFreq, true, psName);
        } else if (action.equals("com.brimevik.action.radio.TESTMODE_INFO")) {
            if (DEBUG)
                Log.d(TAG, "onReceive--->TESTMODE_INFO");
            // The byte array is handed to updateInfoList unchanged; this branch does not parse it.
            byte[] TMInfo = intent.getByteArrayExtra("TestModeInfo");
            ((Radio) activity).updateInfoList(TMInfo);
        } else if (action.equals("com.brimevik.action.radio.SERVICE_OK")) {
            ((Radio) activity).postOnStarMessageToMcu();
        } else if (action.equals("com.brimevik.action.radio.SET_TUNER_FREQ")) {
            // A missing currFreq falls back to 8750, the same default the station branches use.
            int freq = intent.getIntExtra("currFreq", 8750);
            ((Radio) activity).setFreq(freq);
        } else if (action.equals("com.brimevik.action.radio.RDS_INFO")) {
            // Both RDS bytes default to zero when absent and are passed together.
            byte RDSInfo1 = intent.getByteExtra("RDSInfo1", (byte) 0);
            byte RDSInfo2 = intent.getByteExtra("RDSInfo2", (byte) 0);
            ((Radio) activity).updateRDSInfo(RDSInfo1, RDSInfo2);
        } else if (action.equals("com.brimevik.action.radio.RDS_PSLIST")) {
            // Another payload counts as no list.
            Object rdsListInfo = intent.getSerializableExtra("rdspslist");
            ((Radio) activity).UpdateRDSList(
                    rdsListInfo instanceof RDSListInfo ? (RDSListInfo) rdsListInfo : null);
        } else if (action.equals("com.brimevik.action.radio.RDS_CURPSNAME")) {
            String curPsName = intent.getStringExtra("PsName");
            ((Radio) activity).setCurPsName(curPsName);
        } else if (action.equals("com.brimevik.action.radio.RDS_PTY")) {
            // PTY and user PTY default to zero independently, and the PTY is set first.
            byte pty = intent.getByteExtra("pspty", (byte) 0);
            byte userPty = intent.getByteExtra("userpspty", (byte) 0);
            ((Radio) activity).setPty(pty);
            ((Radio) activity).setUserPty(userPty);
        } else if (action.equals("com.brimevik.action.radio.RDS_RT")) {
            String RT = intent.getStringExtra("rt");
            ((Radio) activity).setRT(RT);
        } else if (action.equals("com.brimevik.action.radio.SIGNAL")) {
            // When no signal extra is present, Radio receives a signal of 0.
            int signal = intent.getIntExtra("signal", 0);
            ((Radio) activity).setSignal(signal);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Store the Radio activity here before registering any action that touches the screen.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Fades the view from opaque to transparent over 1500 ms and back again in reverse, so one
     * full blink takes 3000 ms and repeats until cleared. A null view does nothing.
     */
    private void startFlash(View view) {
        if (null != view) {
            Animation mFlashAnim = new AlphaAnimation(1.0f, 0.0f);
            mFlashAnim.setDuration(1500);
            mFlashAnim.setInterpolator(new LinearInterpolator());
            mFlashAnim.setRepeatCount(Animation.INFINITE);
            mFlashAnim.setRepeatMode(Animation.REVERSE);
            view.startAnimation(mFlashAnim);
        }
    }

    /**
     * Clearing the animation ends startFlash's infinite blink. A null view is ignored.
     */
    private void stopFlash(View view) {
        if (null != view) {
            view.clearAnimation();
        }
    }
}
