/*
 * Byte command codes grouped by direction: the A2M groups use 0x80 and above, the M2A group 0x20
 * to 0x2D. Several names share a value, such as cmdRadio_A2M_MIN and cmdRadio_A2M_BandChangTo at
 * 0x80, or cmdRadio_M2A_MIN and cmdRadio_M2A_CurrentStation at 0x20. A switch over these constants
 * can therefore hold only one name from each such pair.
 */
package com.peltarel.mcudef;

public abstract class MACmd
{
	// Radio Commands
	public static final byte cmdRadio_A2M_MIN					= (byte)0x80;	
	
	/**
	 * Casting 0x80 and above to byte makes the value negative in Java (0x81 is -127), so compare
	 * these against byte values, not unsigned ints.
	 */
	public static final byte cmdRadio_A2M_SetFreq				= (byte)0x81;
	public static final byte cmdRadio_A2M_SetRDSSeekPTY		= (byte)0x82;
	public static final byte cmdRadio_A2M_RDSPTYSeekType		= (byte)0x83;
	public static final byte cmdRadio_A2M_Check				= (byte)0x84;
	public static final byte cmdRadio_A2M_BandChangTo			= (byte)0x80;		
	public static final byte cmdRadio_A2M_TestModeInfo			= (byte)0xCF;
	public static final byte cmdRadio_A2M_ToggleSW				= (byte)0xD0;	
	public static final byte cmdRadio_A2M_ControlCmd			= (byte)0xC0;	
	public static final byte cmdRadio_A2M_Key					= (byte)0xE0;
	
	
	// Public Commands
	public static final byte cmdPublic_A2M_MIN					= (byte)0x80;
	public static final byte cmdPublic_A2M_ReqSwitchModeTo		= (byte)0x80;		
	
	
	// Radio Commands
	public static final byte cmdRadio_M2A_MIN					= (byte)0x20;
	
	/**
	 * All M2A codes fit in a positive byte, so they compare equal to their int literals.
	 */
	public static final byte cmdRadio_M2A_Status				= (byte)0x21;
	public static final byte cmdRadio_M2A_FreqRangeInfo		= (byte)0x22;
	public static final byte cmdRadio_M2A_CurrentStation		= (byte)0x20;
	public static final byte cmdRadio_M2A_MWAllPresetStation   = (byte)0x24;
	public static final byte cmdRadio_M2A_LWAllPresetStation	= (byte)0x25;
	public static final byte cmdRadio_M2A_FMAllPresetStation	= (byte)0x23;
	public static final byte cmdRadio_M2A_SWAllPresetStation	= (byte)0x26;
							
	public static final byte cmdRadio_M2A_CurrentStationPSPTY	= (byte)0x27;
	public static final byte cmdRadio_M2A_CurrentStationRT		= (byte)0x28;	
	
	public static final byte cmdRadio_M2A_AFListInfo			= (byte)0x29;
	public static final byte cmdRadio_M2A_Check				= (byte)0x2A;
	
	public static final byte cmdRadio_M2A_RetRDSSeekPTY	    = (byte)0x2B;
	
		
	public static final byte cmdRadio_M2A_FMx_RDSInfo			= (byte)0x2C;
	public static final byte cmdRadio_M2A_TestModeInfo			= (byte)0x2D;	
}
