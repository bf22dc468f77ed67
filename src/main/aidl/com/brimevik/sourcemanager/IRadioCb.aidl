package com.brimevik.sourcemanager;

/** Receives each frame the radio MCU sends. */
interface IRadioCb {
    void radioData(in byte[] buff);
}
