/*
 * Holds the radio's tuning state (band, preset index, mLOC_DX, step, current, minimum and maximum
 * frequency) and three preset frequency tables in memory. writeData packs all of it into an
 * 82-byte little-endian record saved through FileIO under "RadioData". readData unpacks the same
 * layout, using the same offset constants, and replaces every field, including the preset arrays.
 * setBandPresetList copies a six-entry working list into one block of the FM or AM table, and the
 * static helpers convert between chars and bytes for the record.
 */
package com.brimevik.radio;

import android.content.Context;

public class DataBase 
{

	/**
	 * Unsigned 16-bit frequency; the constructor starts it at 8750 and the record stores it in two
	 * bytes.
	 */
	private char mCurFrequency; 
	private byte mFreqStep;
	private byte mCurBand;	
	private byte mPresetIndex;
	private	byte mLOC_DX;
	private char mMinFreq;
	private char mMaxFreq;
	
	private FileIO mRadioDataFile;
	/**
	 * The FM table holds three blocks of this size and the AM table two, which is how
	 * setBandPresetList picks its target offset.
	 */
	final int MAX_RADIO_PRE_LIST_COUNT	= 6;
	final int MAX_RADIO_FM_PRE_LIST_COUNT	= 18;
	final int MAX_RADIO_AM_PRE_LIST_COUNT	= 12;
	
	/**
	 * Byte offsets in the saved record: single bytes at 0 to 3, two-byte values at 4, 6 and 8,
	 * then the 6-entry list at 10 to 21, the 18-entry FM table at 22 to 57 and the 12-entry AM
	 * table at 58 to 81.
	 */
	final int DATA_OFFSET_CurBand		= 0;
	final int DATA_OFFSET_PreIdx	= 1;	
	final int DATA_OFFSET_LocDx	= 2;	
	final int DATA_OFFSET_FreqStep	= 3;
	final int DATA_OFFSET_CurFreq	= 4;
	final int DATA_OFFSET_MinFreq	= 6;
	final int DATA_OFFSET_MaxFreq	= 8;
	final int DATA_OFFSET_FreqList = 10;
	final int DATA_OFFSET_FreqFmPreset	=	22;
	final int DATA_OFFSET_FreqAmPreset	=	58;
	
	/**
	 * getFmPresetlist and getAmPresetlist return these arrays themselves, so changes a caller
	 * makes reach the next writeData.
	 */
	private char[] mFreqFmPreList;
	private char[] mFreqAmPreList;	
	private char[] mFreqPreList;
	
		
	/**
	 * Fills every preset slot with a default (8750 for the list and FM table, 531 for AM);
	 * mMinFreq, mMaxFreq and mFreqStep keep Java's zero default until set or read.
	 */
	DataBase(Context ctx)
	{
		mRadioDataFile = new FileIO(ctx,"RadioData");


		mFreqFmPreList = new char[MAX_RADIO_FM_PRE_LIST_COUNT];
		mFreqAmPreList = new char[MAX_RADIO_AM_PRE_LIST_COUNT];
		mFreqPreList = new char[MAX_RADIO_PRE_LIST_COUNT];
		mCurFrequency = 8750;
		mCurBand = 0;
		mPresetIndex = 0;
		mLOC_DX = 0;
		
		for (int i=0; i<MAX_RADIO_PRE_LIST_COUNT; i++)
		{
			mFreqPreList[i] = 8750;
		}
		
		for (int i=0; i<MAX_RADIO_FM_PRE_LIST_COUNT; i++)
		{
			mFreqFmPreList[i] = 8750;
		}		
		
		for (int i=0; i<MAX_RADIO_AM_PRE_LIST_COUNT; i++)
		{
			mFreqAmPreList[i] = 531;
		}		
		
	}
		
	void setCurFreq(char FreqData)
	{
		mCurFrequency = FreqData;
	}
	
	char getCurFreq()
	{
		return mCurFrequency;
	}	
	
	void setCurBand(byte ucBand)
	{
		mCurBand = ucBand;
	}
	
	byte getCurBand()
	{
		return mCurBand;
	}
	
	void setPreIdx(byte ucIdx)
	{
		mPresetIndex = ucIdx;
	}
	
	byte getPreIdx()
	{
		return mPresetIndex;
	}	
	
	void setLocDx(byte ucLocdx)
	{
		mLOC_DX = ucLocdx;
	}	
	
	byte getLocDx()
	{
		return mLOC_DX;
	}	
	
	void setMinFreq(char MinFrequency)
	{
		mMinFreq = MinFrequency;
	}
	
	char getMinFreq()
	{
		return mMinFreq;
	}
	
	void setMaxFreq(char MaxFrequency)
	{
		mMaxFreq = MaxFrequency;
	}
	
	char getMaxFreq()
	{
		return mMaxFreq;
	}	
	
	void setFreqStep(byte FreqStep)
	{
		mFreqStep = FreqStep;
	}
	
	/**
	 * The byte is widened with its sign, so a stored step above 127 comes back negative.
	 */
	short getFreqStep()
	{
		return (short) mFreqStep;
	}	

	// Bands 0..2 fill the three FM preset blocks, 3 and above the two AM blocks
	void setBandPresetList(char[] presetData, byte btype)
	{
		// presetData must hold at least six entries or the copy loops throw; the clone also
		// becomes the list used by getPresetList and writeData. Example: btype 1 writes entries
		// 0..5 into FM slots 6..11, and btype 5 or -1 writes them into AM slots 6..11.
		mFreqPreList = presetData.clone();
		
		if (0 == btype)
		{
			for (int i=0; i<MAX_RADIO_PRE_LIST_COUNT; i++)
			{
				mFreqFmPreList[i] = mFreqPreList[i];
			}
		}
		else if (1 == btype)
		{
			for (int i=0; i<MAX_RADIO_PRE_LIST_COUNT; i++)
			{
				mFreqFmPreList[i+MAX_RADIO_PRE_LIST_COUNT] = mFreqPreList[i];
			}			
		}
		else if (2 == btype)
		{
			for (int i=0; i<MAX_RADIO_PRE_LIST_COUNT; i++)
			{
				mFreqFmPreList[i+MAX_RADIO_PRE_LIST_COUNT+MAX_RADIO_PRE_LIST_COUNT] = mFreqPreList[i];
			}		
		}
		else if (3 == btype)
		{
			for (int i=0; i<MAX_RADIO_PRE_LIST_COUNT; i++)
			{
				mFreqAmPreList[i] = mFreqPreList[i];
			}				
		}
		else
		{
			for (int i=0; i<MAX_RADIO_PRE_LIST_COUNT; i++)
			{
				mFreqAmPreList[i+MAX_RADIO_PRE_LIST_COUNT] = mFreqPreList[i];
			}
		}

	}
	
	/**
	 * Replaces only the working list; the FM and AM tables keep their contents.
	 */
	void setPresetList(char[] presetData)
	{
		mFreqPreList = presetData.clone();
	}
	
	char[] getPresetList()
	{
		return mFreqPreList;		
	}
	
	char[] getFmPresetlist()
	{
		return mFreqFmPreList;    
	}
	
	char[] getAmPresetlist()
	{
		return mFreqAmPreList;    
	}	
	
	boolean writeData()
	{ 
		// 12*2 + 6*2 + 18*2 + 10 = 82 bytes, which ends exactly where the AM block (58 + 24) ends.
		byte[] dataBuff = new byte[MAX_RADIO_AM_PRE_LIST_COUNT*2+MAX_RADIO_PRE_LIST_COUNT*2+MAX_RADIO_FM_PRE_LIST_COUNT*2 + DATA_OFFSET_FreqList];

		dataBuff[DATA_OFFSET_CurBand] = mCurBand;
		dataBuff[DATA_OFFSET_PreIdx] = mPresetIndex;
		dataBuff[DATA_OFFSET_LocDx] = mLOC_DX;
		dataBuff[DATA_OFFSET_FreqStep] = mFreqStep;
		// Two-byte values are written low byte first; 8750 (0x222E) is stored as 0x2E then 0x22.
		System.arraycopy(char2byte(mCurFrequency), 0, dataBuff, DATA_OFFSET_CurFreq, 2);
		System.arraycopy(char2byte(mMinFreq), 0, dataBuff, DATA_OFFSET_MinFreq, 2);
		System.arraycopy(char2byte(mMaxFreq), 0, dataBuff, DATA_OFFSET_MaxFreq, 2);
		// Each copy takes a fixed byte count, so a list longer than its slot is truncated and a
		// shorter one makes arraycopy throw.
		System.arraycopy(char2byte(mFreqPreList), 0, dataBuff, DATA_OFFSET_FreqList, MAX_RADIO_PRE_LIST_COUNT*2);
		System.arraycopy(char2byte(mFreqFmPreList), 0, dataBuff, DATA_OFFSET_FreqFmPreset, MAX_RADIO_FM_PRE_LIST_COUNT*2);
		System.arraycopy(char2byte(mFreqAmPreList), 0, dataBuff, DATA_OFFSET_FreqAmPreset, MAX_RADIO_AM_PRE_LIST_COUNT*2);
		
		mRadioDataFile.save(dataBuff);
		return true;
	}
	
	boolean readData()
	{ 
		// Same 82-byte size as writeData, so offsets line up between the two.
		byte[] dataBuff = new byte[MAX_RADIO_AM_PRE_LIST_COUNT*2+MAX_RADIO_PRE_LIST_COUNT*2+MAX_RADIO_FM_PRE_LIST_COUNT*2 + DATA_OFFSET_FreqList];
		byte[] dataTemp = new byte[MAX_RADIO_PRE_LIST_COUNT*2];
		byte[] dataTempFm = new byte[MAX_RADIO_FM_PRE_LIST_COUNT*2];
		byte[] dataTempAm = new byte[MAX_RADIO_AM_PRE_LIST_COUNT*2];
		
		// dataBuff starts zero-filled, so any bytes that read leaves untouched decode as zero.
		mRadioDataFile.read(dataBuff);
		mCurBand = dataBuff[DATA_OFFSET_CurBand];
		mPresetIndex = dataBuff[DATA_OFFSET_PreIdx];
		mLOC_DX = dataBuff[DATA_OFFSET_LocDx];
		mFreqStep = dataBuff[DATA_OFFSET_FreqStep];
		// dataTemp is shared by the scalar reads and the list read; each copy is decoded before
		// the next overwrites it, and byte2char looks only at bytes 0 and 1.
		System.arraycopy(dataBuff, DATA_OFFSET_CurFreq, dataTemp, 0, 2);
		mCurFrequency = byte2char(dataTemp);
		System.arraycopy(dataBuff, DATA_OFFSET_MinFreq, dataTemp, 0, 2);
		mMinFreq = byte2char(dataTemp);
		System.arraycopy(dataBuff, DATA_OFFSET_MaxFreq, dataTemp, 0, 2);
		mMaxFreq =  byte2char(dataTemp);
		System.arraycopy(dataBuff, DATA_OFFSET_FreqList, dataTemp, 0, MAX_RADIO_PRE_LIST_COUNT*2);
		mFreqPreList = byte2charA(dataTemp).clone();
		
		System.arraycopy(dataBuff, DATA_OFFSET_FreqFmPreset, dataTempFm, 0, MAX_RADIO_FM_PRE_LIST_COUNT*2);
		mFreqFmPreList = byte2charA(dataTempFm).clone();

		System.arraycopy(dataBuff, DATA_OFFSET_FreqAmPreset, dataTempAm, 0, MAX_RADIO_AM_PRE_LIST_COUNT*2);
		mFreqAmPreList = byte2charA(dataTempAm).clone();
		
		return false;
	}

	/**
	 * Splits a char into two bytes, low first; 531 (0x0213) gives {0x13, 0x02}.
	 */
	public static byte[] char2byte(char res) 
	{
		byte[] targets = new byte[2];
		int temp = res;

		targets[0] = (byte) (temp & 0xff);
		targets[1] = (byte) ((temp >> 8) & 0xff);

		return targets;
	}
	
	/**
	 * Same low-first order for each element, so n chars give 2n bytes.
	 */
	public static byte[] char2byte(char[] res) 
	{
		byte[] targets = new byte[res.length*2];

		for (int i=0; i< res.length; i++)
		{
			targets[i*2+0] = (byte) (res[i] & 0xff);
			targets[i*2+1] = (byte) ((res[i] >> 8) & 0xff);
		}
		
		return targets;
	}	
	
	public static char byte2char(byte[] res) 
	{
		// Masking with 0xff and 0xff00 stops sign extension: a low byte of (byte)0xAE is -82 but
		// contributes 0xAE, not 0xFFAE.
		char targets = (char) ((res[0] & 0xff) | ((res[1] << 8) & 0xff00));
		return targets;
	}	
	
	public static char[] byte2charA(byte[] res) 
	{
		// An odd length drops the last byte; 13 bytes give 6 chars.
		char[] targets = new char[res.length/2];
		for (int i=0; i< targets.length; i++)
		{
			targets[i] = (char) ((res[i*2+0] & 0xff) | ((res[i*2+1] << 8) & 0xff00));
		}
		return targets;
	}	
	
	
	
}
