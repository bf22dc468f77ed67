/*
 * Keeps the running Application in a static field once onCreate runs, and broadcasts the band,
 * frequency and preset as intent extras.
 */
package com.brimevik.radio;

import android.app.Application;
import android.content.Intent;

public class SendInfoApption extends Application {
    public static SendInfoApption instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // instance stays null until the system calls onCreate.
        instance = this;
    }

    public void sendTunerInfo(int band, int freq, int preset) {
        Intent intent = new Intent("com.brimevik.action.radio.sendRadioInfo");
        intent.putExtra("currentBand", band);
        intent.putExtra("currentFrequence", freq);
        intent.putExtra("currentPreset", preset);
        sendBroadcast(intent);
    }
}
