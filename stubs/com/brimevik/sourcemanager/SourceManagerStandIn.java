/*
 * Stand-in for the head unit's source-manager service (another app on the unit) and the radio MCU
 * behind it (a device); neither is rebuilt here. It records each call the radio app makes and
 * holds the callbacks the app registers, so that a caller can hand the app MCU frames and
 * hardware keys.
 */
package com.brimevik.sourcemanager;

import com.brimevik.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SourceManagerStandIn extends ISourceManagerService.Stub {
    /** Each call from the app in order, e.g. "sendRadioData 81 00 00 26 52 00" or "sourceReq 0 255". */
    public final List<String> calls = new ArrayList<String>();

    public IRadioCb radioCb;
    public IInputCb inputCb;

    @Override
    public void sendRadioData(byte appId, byte[] data) {
        calls.add("sendRadioData " + Utils.getByteStringHex(data));
    }

    @Override
    public void sourceReq(byte appId, byte source) {
        calls.add("sourceReq " + appId + " " + (source & 0xFF));
    }

    @Override
    public void uiccCmd(byte appId, byte cmd, byte par) {
        calls.add("uiccCmd " + appId + " " + Utils.getByteStringHex(new byte[] {cmd, par}));
    }

    @Override
    public void registerRadioCb(IRadioCb cb) {
        radioCb = cb;
        calls.add("registerRadioCb");
    }

    @Override
    public void registerInputCb(IInputCb cb) {
        inputCb = cb;
        calls.add("registerInputCb");
    }

    @Override
    public void unregisterInputCb(IInputCb cb) {
        if (inputCb != null && inputCb.asBinder() == cb.asBinder()) {
            inputCb = null;
        }
        calls.add("unregisterInputCb");
    }

    @Override
    public void registerKey(byte appId, byte[] keys) {
        calls.add("registerKey " + appId + " " + Utils.getByteStringHex(keys));
    }

    /** Hands the app one frame as the MCU would send it. */
    public void mcuFrame(byte[] frame) throws android.os.RemoteException {
        radioCb.radioData(frame);
    }

    /** Hands the app one hardware key as the head unit would. */
    public void hardwareKey(int keycode) throws android.os.RemoteException {
        inputCb.key(keycode);
    }
}
