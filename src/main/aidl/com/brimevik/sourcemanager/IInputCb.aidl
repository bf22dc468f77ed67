package com.brimevik.sourcemanager;

/** Receives the head unit's hardware keys. */
interface IInputCb {
    void key(int keycode);
}
