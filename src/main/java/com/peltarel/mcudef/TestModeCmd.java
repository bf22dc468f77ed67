/*
 * Byte codes for test-mode requests; TEST_MODE_ITEM_CHANGE and TEST_MODE_ALL_DEFAULT both equal
 * 0x02, so the value alone does not distinguish them.
 */
package com.peltarel.mcudef;

public abstract class TestModeCmd
{
	public static final byte TEST_MODE_ENTER = (byte)0x01;
	public static final byte TEST_MODE_EXIT = (byte) 0x00;
	public static final byte TEST_MODE_ITEM_CHANGE = (byte) 0x02;
	public static final byte TEST_MODE_ALL_DEFAULT = (byte) 0x02;
}
