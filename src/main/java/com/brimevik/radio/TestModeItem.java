/*
 * Lists the ten tuner settings of the test-mode panel, each with a display label and an int value
 * that starts at 0.
 */
package com.brimevik.radio;

/**
 * The tuner values the test-mode panel shows and changes, each 0..255.
 */
public enum TestModeItem {
    FM_LOC("FM LOC"),
    AM_LOC("AM LOC"),
    FM_DX("FM DX"),
    AM_DX("AM DX"),
    FM_USN("FM USN"),
    AM_USN("AM USN"),
    FM_WAM("FM WAM"),
    AM_WAM("AM WAM"),
    FM_IFC("FM IFC"),
    AM_IFC("AM IFC");

    private final String mName;
    /**
     * Each constant is a single instance, so this value is shared across the whole process.
     */
    private int mValue;

    TestModeItem(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
    }
}
