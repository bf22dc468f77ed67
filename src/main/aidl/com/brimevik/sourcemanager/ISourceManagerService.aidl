package com.brimevik.sourcemanager;

import com.brimevik.sourcemanager.IRadioCb;
import com.brimevik.sourcemanager.IInputCb;

/** The head unit's source-manager service, as this app calls it. */
interface ISourceManagerService {
    void sendRadioData(byte appId, in byte[] data);
    void sourceReq(byte appId, byte source);
    void uiccCmd(byte appId, byte cmd, byte par);
    void registerRadioCb(IRadioCb cb);
    void registerInputCb(IInputCb cb);
    void unregisterInputCb(IInputCb cb);
    void registerKey(byte appId, in byte[] keys);
}
