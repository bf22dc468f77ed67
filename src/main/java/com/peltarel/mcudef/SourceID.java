/*
 * Byte identifiers for the sources named FM, MULTI_USB and BT_PHONE, at 0x00, 0x02 and 0x08.
 */
package com.peltarel.mcudef;

public abstract class SourceID
{
	public static final byte APP_ID_FM 					= (byte)0x00;
	public static final byte APP_ID_MULTI_USB 				= (byte)0x02;
	public static final byte APP_ID_BT_PHONE 				= (byte)0x08;
	
}
