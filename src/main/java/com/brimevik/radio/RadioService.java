/*
 * Bridges the app's radio screens and a source-manager service that relays byte frames to and from
 * the radio controller. getInstance creates one shared instance, which binds to the service. Once
 * connected, it registers a callback whose frames reach receive. receive decodes the command byte
 * in buff[0], updates the shared band, frequency, preset, RDS and status fields, rebroadcasts them
 * as action intents and persists them through DataBase. Outgoing requests go the other way: the
 * radio*, rds* and set* methods build short frames, mostly key frames through radioKey, and
 * _send_msg hands them to the service, dropping them until a connection exists. Band-dependent
 * helpers (ranges, steps, formatting, preset lookup) all read the current bandIdx, so their
 * results change after each current-station, RDS list or restore update.
 */
package com.brimevik.radio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brimevik.sourcemanager.IRadioCb;
import com.brimevik.sourcemanager.ISourceManagerService;
import com.brimevik.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public class RadioService {
    /**
     * Shared instance, created by the first getInstance call; later calls return it and ignore
     * their activity argument.
     */
    private static RadioService mRadioService = null;
    /**
     * Binder proxy of the source manager. It is null until onServiceConnected and again after a
     * disconnect, and every send path checks it and does nothing while it is null.
     */
    private ISourceManagerService mService = null;

    static private final boolean DEBUG = true;
    static private final String TAG = "RadioService";

    private final byte msgType_public = 0x01;
    private final byte msgType_radio = 0x11;
    private final byte audioChannel_radio = 0x11;
    /**
     * receive ignores a whole frame shorter than cmdMinLength bytes, including the StoreData call
     * it would otherwise make.
     */
    private static final byte  cmdMinLength = 0x03,
                        cmdStartFlag = 0x01;

    /*-------------------meta--------------------*/
    // app default
    private final byte  cmdPublic_A2M_MIN               = (byte)0x80;
    private final byte  cmdPublic_A2M_ReqSwitchModeTo   = (byte)0x80;
    // ARM => MCU
    private static final byte    cmdRadio_A2M_MIN = (byte)0x80;
    protected static final byte    cmdRadio_A2M_SetFreq        = (byte)0x81;
    protected static final byte    cmdRadio_A2M_BandChangTo    = (byte)0x80;
    private static final byte  cmdRadio_A2M_SetRDSSeekPTY          = (byte)0x82;
    private static final byte  cmdRadio_A2M_RDSPTYSeekType         = (byte)0x83;
    private static final byte  cmdRadio_A2M_Check                  = (byte)0x84;
    private static final byte  cmdRadio_A2M_TestModeInfo           = (byte)0x85;
    private static final byte  cmdRadio_A2M_RequestData            = (byte)0x86;
    private static final byte  cmdRadio_A2M_SetRadioInfo           = (byte)0x87;
    protected static final byte    cmdRadio_A2M_Key            = (byte)0xE0;
    private static final byte  cmdRadio_A2M_ToggleSW               = (byte)0xD0;
    // MCU =>ARM
    private static final byte  cmdRadio_M2A_MIN                    = (byte)0x20;
    /**
     * Incoming command ids, compared against buff[0] in receive. Ids with an empty case change
     * nothing, but StoreData still runs for them.
     */
    private static final byte  cmdRadio_M2A_CurrentStation         = (byte)0x20;
    private static final byte  cmdRadio_M2A_Status                 = (byte)0x21;
    private static final byte  cmdRadio_M2A_FreqRangeInfo          = (byte)0x22;
    private static final byte  cmdRadio_M2A_FMAllPresetStation     = (byte)0x23;
    private static final byte  cmdRadio_M2A_MWAllPresetStation     = (byte)0x24;
    private static final byte  cmdRadio_M2A_LWAllPresetStation     = (byte)0x25;
    private static final byte  cmdRadio_M2A_SWAllPresetStation     = (byte)0x26;
    private static final byte  cmdRadio_M2A_CurrentStationPS       = (byte)0x27;
    private static final byte  cmdRadio_M2A_CurrentStationPTY      = (byte)0x28;
    private static final byte  cmdRadio_M2A_CurrentStationRT       = (byte)0x29;
    private static final byte  cmdRadio_M2A_AFListInfo             = (byte)0x2A;
    private static final byte  cmdRadio_M2A_RetRDSSeekPTY          = (byte)0x2C;
    private static final byte  cmdRadio_M2A_Check                  = (byte)0x2B;
    private static final byte  cmdRadio_M2A_FMx_RDSInfo            = (byte)0x2D;
    private static final byte  cmdRadio_M2A_RDSInfo                = (byte)0x2E;
    private static final byte  cmdRadio_M2A_RDSAudio               = (byte)0x2F;  // reserve not use
    private static final byte  cmdRadio_M2A_RDSPI                  = (byte)0x30;
    private static final byte  cmdRadio_M2A_RadioSmeter            = (byte)0x31;
    /*-------------------End----------------------*/

    // bandIndex
    public  static final byte    radioBand_FM1               = 0,
                                radioBand_FM2               = 1,
                                radioBand_FM3               = 2,
                                radioBand_AM1               = 3,
                                radioBand_AM2               = 4,
                                radioPresetNum 				= 6;


    /**
     * Application context taken in getInstance; used to bind, to send every broadcast and to
     * unbind, and setContext can replace it.
     */
    private Context             mContext;
    /**
     * Used only to build DataBase in onCreate and to rebind when the binder cannot be turned into
     * a proxy.
     */
    private Activity			mActivity;
    private FreqRange           freqRangeFM;    // 87.50 ~108.00MHz@step 0.10MHz
    private FreqRange           freqRangeAM;    // MW:531~1602KHz@step 9KHz

    /**
     * Six preset frequencies per band, in the same units as currFreq. They are filled from preset
     * frames or from DataBase in RestoreData.
     */
    private PresetInfo          presetFM1 = new PresetInfo();
    private PresetInfo          presetFM2 = new PresetInfo();
    private PresetInfo          presetFM3 = new PresetInfo();
    private PresetInfo          presetAM1 = new PresetInfo();
    private PresetInfo          presetAM2 = new PresetInfo();

    private DataBase            mDataBase;

    /**
     * Current frequency as an unsigned 16-bit value: hundredths of MHz on FM bands (9810 is 98.10
     * MHz) and kHz on AM bands, as GetFreqString formats it.
     */
    private char currFreq;
    private byte presetIdx;
    /**
     * Current band 0..4, written by current-station frames, FMx RDS frames and setBandIdx; every
     * band-dependent getter and formatter reads it.
     */
    private byte bandIdx;
    private byte opType;
    private byte status;

    private byte rdsStatus1;
    private byte rdsStatus2;
    private byte psPty;		    // PTY of the PS which is shown on the panel
    private byte[] psName = new byte[8];
    private byte[] RT = new byte[64];
    private byte userPsPTY;		// PTY of the PS which is urder user selected
    private byte ptyType;
    /**
     * Status bytes from the last status frame; the LOC/DX, stereo, AS, PS and band-scan flags are
     * decoded from their bits by the helpers near the end of the class.
     */
    private byte radioStatus1;
    private byte radioStatus2;
    private byte signalStrangth;

    /**
     * One RDS station list per FM band, refilled in place from FMx RDS frames and sent as the
     * rdspslist extra.
     */
    private RDSListInfo RDSListInfo1 = new RDSListInfo();
    private RDSListInfo RDSListInfo2 = new RDSListInfo();
    private RDSListInfo RDSListInfo3 = new RDSListInfo();

    /**
     * Set to 1 for LOC or 0 for DX by getLocDxString and copied into DataBase.
     */
    private byte        locDx;
    /**
     * Starts true. RestoreData clears it, so the next onServiceConnected broadcasts SERVICE_OK
     * once and sets it back.
     */
    private boolean FirstRequst = true;
	/**
	 * Every call into the source manager in this class identifies itself with APP_ID_FM.
	 */
	private static final byte APP_ID_FM = 0;
	private static final byte APP_ID_MULTI_USB = 2;
	private static final byte APP_ID_BT_PHONE = 8;

    /**
     * Callback object registered with the service in onServiceConnected; each raw frame it gets is
     * passed unchanged to receive, on the thread that delivers the call.
     */
    private IRadioCb.Stub mRadio =  new IRadioCb.Stub() {

		@Override                               // original radio data
		public void radioData(byte[] buff) throws RemoteException {
			receive(buff);
		}
	};

    /**
     * The activity and context fields are set before onCreate because onCreate binds through
     * mContext and builds DataBase from mActivity.
     */
    public static RadioService getInstance(Activity activity) {
        if (mRadioService == null) {
            mRadioService = new RadioService();
            mRadioService.mActivity = activity;
            mRadioService.mContext = activity.getApplicationContext();
            mRadioService.onCreate();
        }

        return mRadioService;
    }

    /**
     * Binds with an intent whose action is the interface's full class name and whose package is
     * the interface's Java package name. The bind completes later, so mService stays null and
     * sends are dropped until onServiceConnected runs. The ranges start at the built-in FM and AM
     * defaults until a range frame or RestoreData replaces them.
     */
    private void onCreate() {
        Intent intent = new Intent();
		intent.setAction(ISourceManagerService.class.getName());
		intent.setPackage(ISourceManagerService.class.getPackage().getName());
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        freqRangeFM = new FreqRange(radioBand_FM1);
        freqRangeAM = new FreqRange(radioBand_AM1);

        mDataBase = new DataBase(mRadioService.mActivity.getApplicationContext());
    }

    public void  setContext(Context context) {
        mContext = context;
    }

    /**
     * Sends load key Load1 + key with the current band as parameter; for example, key 2 gives
     * 0xB2. key is not range-checked, so only 0..5 lands on the Load1..Load6 codes.
     */
    public void radioLoadIndex(int key) {
        byte band = getBandIdx();

        radioKey((byte)(key + SystemKey.SystemKey_radioLoad1), band);
    }

    // six presets per band; indexes past the last band fall back to its last preset
    public void radioSaveIndex(int key) {
        byte par,cmd;

        // Only the FM or AM family comes from the current band; the key itself picks the band
        // inside the family. Example on FM: key 8 is in 6..11, so cmd = 8 - 6 + 0xAA = 0xAC and
        // par = 1 (FM2).
        if(getBandIdx()<radioBand_AM1){
            if (key < radioPresetNum) {
                cmd = (byte) (key + SystemKey.SystemKey_radioSave1);
                par = 0;
            } else if (key < radioPresetNum * 2) {
                cmd = (byte) (key - radioPresetNum + SystemKey.SystemKey_radioSave1);
                par = 1;
            } else if (key < radioPresetNum * 3) {
                cmd = (byte) (key - radioPresetNum * 2 + SystemKey.SystemKey_radioSave1);
                par = 2;
            }else {
                cmd = SystemKey.SystemKey_radioSave6;
                par = 2;
            }
        }else{
            // AM keys: 0..5 go to band 3 (AM1) and 6..11 to band 4 (AM2); for example, key 7 sends
            // 0xAB with par 4.
            if (key < radioPresetNum) {
                cmd = (byte) (key + SystemKey.SystemKey_radioSave1);
                par = 3;
            } else if (key < radioPresetNum * 2) {
                cmd = (byte) (key - radioPresetNum + SystemKey.SystemKey_radioSave1);
                par = 4;
            } else {
                cmd = SystemKey.SystemKey_radioSave6;
                par = 4;
            }
        }

        radioKey(cmd, par);
    }

    /**
     * Preset indexes 0..5 map to Load1..Load6 (0xB0..0xB5), and 6 or more continue at Load7, so 6
     * gives 0xC7 and 9 gives 0xCA. The current band travels as the parameter.
     */
    public void radioLoad(int presetIdx) {
        byte band = getBandIdx();
        byte key;

        if(presetIdx < radioPresetNum)
            key = (byte)(presetIdx + SystemKey.SystemKey_radioLoad1);
        else
            key = (byte)(presetIdx + (SystemKey.SystemKey_radioLoad7 - radioPresetNum));
        radioKey(key, band);
    }

    /**
     * Uses the same index mapping on the save codes (0..5 to 0xAA..0xAF, 6 to 0xC3), but sends
     * through the one-argument radioKey, so the parameter byte is 0 rather than the band.
     */
    public void radioSave(int presetIdx) {
        byte key;

        if(presetIdx < radioPresetNum)
            key = (byte)(presetIdx + SystemKey.SystemKey_radioSave1);
        else
            key = (byte)(presetIdx + (SystemKey.SystemKey_radioSave7 - radioPresetNum));
        radioKey(key);
    }

    /**
     * Parameter 1 asks for LOC and 0 for DX on the shared LocDx key; the shown LOC/DX state
     * changes only when the next status frame arrives.
     */
    public void radioLocDx(boolean loc) {
        byte par;
        
        if (loc) {
            par = 0x01; 
        } else {
            par = 0x00;
        }
        radioKey(SystemKey.SystemKey_radioLocDx, par);
    }

    // app method
    public void band(){
        // Sends a direct band-change frame {0x80, next band, 0, 0, 0} rather than a key. The cycle
        // is FM1, FM2, FM3, AM1, AM2 and back; bandIdx itself changes only when the reply's
        // current-station frame arrives.
        int i = GetNextBand();
        byte[] buff = {cmdRadio_A2M_BandChangTo, (byte)i, 0x00, 0x00, 0x00};
        _send_msg(buff);
    }
    
    public void radioFmAm() {
        radioKey(SystemKey.SystemKey_radioFmAm);
    }

    /**
     * The seek, AS, PS and step methods each send a single key with parameter 0 and leave local
     * state alone; their results come back as current-station and status frames.
     */
    public void radioSeekAdd() {
        radioKey(SystemKey.SystemKey_radioSeekAdd);
    }

    public void radioAs() {
        radioKey(SystemKey.SystemKey_radioAS);
    }

    public void radioSeekDec() {
        radioKey(SystemKey.SystemKey_radioSeekDec);
    }

    public void radioPS() {
        radioKey(SystemKey.SystemKey_radioPS);
    }

    public void radioStepUp(){
        radioKey(SystemKey.SystemKey_radioStepUp);
    }

    public void radioStepDown(){
        radioKey(SystemKey.SystemKey_radioStepDown);
    }
    
    /**
     * The test-mode and RDS switch methods pass the caller's byte unchanged as the key parameter.
     */
    public void radioTestModeKey(byte cmd) {
        radioKey(SystemKey.SystemKey_radioTestMode, cmd);
    }

    public void rdsPTY(byte par) {
        radioKey(SystemKey.SystemKey_RDSPTY, par);
    }

    public void rdsTA(byte par) {
        radioKey(SystemKey.SystemKey_RDSTA, par);
    }

    public void rdsAF(byte par) {
        radioKey(SystemKey.SystemKey_RDSAF, par);
    }

    public void rdsREG(byte par) {
        radioKey(SystemKey.SystemKey_RDSREG, par);
    }

    /**
     * The frame is the 0x85 id followed by one byte per TestModeItem constant, in order. testinfo
     * must hold at least that many bytes or the copy throws ArrayIndexOutOfBoundsException.
     */
    public void radioTestModeInfo(byte[] testinfo) {
        byte buff[] = new byte[TestModeItem.values().length+1];
        buff[0] = cmdRadio_A2M_TestModeInfo;
        for (int i=0; i<TestModeItem.values().length; i++) {
            buff[i+1] = testinfo[i];
        }
        _send_msg(buff);
    }

    public void radioRequestData() {
        // Three-byte request {0x86, 0, 0}; buff[2] keeps Java's default zero.
        byte buff[] = new byte[3];
        buff[0] = cmdRadio_A2M_RequestData;
        buff[1] = 0;
        _send_msg(buff);
    }

    public void radioInfoData() {
        // Builds a 105-byte frame from DataBase: byte 0 is 0x87, and bytes 1..2 are the current
        // frequency big-endian (9810 gives 0x26, 0x52). Byte 3 is the band, bytes 4..63 the first
        // 60 bytes of the converted FM preset list, bytes 64..103 the first 40 of the AM list, and
        // a closing 0. Each converted list must supply at least that many bytes.
        byte buff[] = new byte[105];
        buff[0] = cmdRadio_A2M_SetRadioInfo;
        buff[1] = (byte)(mDataBase.getCurFreq()>>8);
        buff[2] = (byte)(mDataBase.getCurFreq()&0xFF);
        buff[3] = mDataBase.getCurBand();

        System.arraycopy(DataBase.char2byte(mDataBase.getFmPresetlist()), 0, buff, 4, 60);
        System.arraycopy(DataBase.char2byte(mDataBase.getAmPresetlist()), 0, buff, 64, 40);
        buff[104] = 0;
        _send_msg(buff);
    }

    /**
     * Asks the source manager to switch source with the byte 0x02; switchModeToRadio asks for
     * APP_ID_FM instead.
     */
    public void switchModeToArm()
    {
		ReqArm();
    }

    public void switchModeToRadio()
    {
		ReqRadioSoure();
    }

    /**
     * Unbinds the connection. Any exception is swallowed, such as the IllegalArgumentException
     * raised when the connection is not registered.
     */
    public void onDestory()
    {
        try {
            mContext.unbindService(mConnection);
        } catch (Exception e) {
        }
    }

    /**
     * Narrows freq to char and formats it for the current band without a unit; for example, 10800
     * on FM gives "108.00".
     */
    public String GetFreqString(int freq)
    {
        return GetFreqString((char)freq, false);
    }

    /**
     * Tuning bounds and step sizes in currFreq's units. Only an FM instance and an AM instance
     * exist, each shared by every band of its family.
     */
    class FreqRange {
        private short m_minFreq;
        private short m_maxFreq;
        private byte m_stepManual;
        private byte m_stepSeek;
        
        /**
         * A band index outside 0..4 leaves all four values at zero.
         */
        FreqRange(int bandIdx) {
            switch(bandIdx) {
                case radioBand_FM1:
                case radioBand_FM2:
                case radioBand_FM3:
                    m_minFreq = 8750;
                    m_maxFreq = 10800;
                    m_stepManual = 10;
                    m_stepSeek = 50;
                    break;
                case radioBand_AM1:
                case radioBand_AM2:
                    m_minFreq = 531;
                    m_maxFreq = 1602;
                    m_stepManual = 9;
                    m_stepSeek = 9;
                    break;
            }
        }
      
        /**
         * Values come from FreqRangeInfo frames or from RestoreData, which passes the one saved
         * step for both step fields.
         */
        public void set(short minFreq, short maxFreq, byte stepManual, byte stepSeek)
        {
            m_minFreq = minFreq;
            m_maxFreq = maxFreq;
            m_stepManual = stepManual;
            m_stepSeek = stepSeek;
        }
        public short getMinFreq()
        {
            return m_minFreq;
        }
        public short getMaxFreq()
        {
            return m_maxFreq;
        }
        public byte getStepManual()
        {
            return m_stepManual;
        }
        public byte getStepSeek()
        {
            return m_stepSeek;
        }
        
        /**
         * Steps down by the manual step and wraps to the top when it leaves the range: on FM, 8750
         * - 10 = 8740 is below 8750, so the result is 10800.
         */
        public char getFreqPrev(char freq) {
            char freqPrev = (char)(freq - m_stepManual);
            if (freqPrev < m_minFreq) {
                freqPrev = (char)m_maxFreq;
            }
            return freqPrev;
        }

        /**
         * Mirrors getFreqPrev: on FM, 10800 + 10 = 10810 exceeds the maximum and wraps to 8750.
         */
        public char getFreqNext(char freq) {
            char freqNext = (char)(freq + m_stepManual);
            if (freqNext > m_maxFreq) {
                freqNext = (char)m_minFreq;
            }
            return freqNext;
        }
    }

    /**
     * getFreqs returns the live array, while setFreqs stores a clone of its argument, so later
     * changes to the passed array do not reach the preset.
     */
    class PresetInfo {
        private char[] freq = new char[radioPresetNum];

        /**
         * Reads six big-endian 16-bit values starting two bytes after idx, so each band block in a
         * frame is 14 bytes: two skipped bytes, then twelve frequency bytes. With idx 1 the values
         * come from bytes 3..14; the buffer must reach idx + 13.
         */
        public void set(byte[] buff, int idx) {
            int idxCur = idx + 2;
            for (int i=0; i<radioPresetNum; i++) {
                freq[i] = (char)(((buff[idxCur] & 0xFF) << 8) | (buff[idxCur+1] & 0xFF));
                idxCur+= 2;
            }
        }

        /**
         * Indexes of six or more return 0 rather than throwing; negative ones still throw.
         */
        public char getFreq(int idx) {
            return idx < radioPresetNum ? freq[idx] : 0;
        }

        public char[] getFreqs() {
            return freq;
        }

        public void setFreqs(char [] freql){
            freq =  freql.clone();

        }

    }
	
    /**
     * Dispatches one frame on its first byte. Each case reads fixed offsets, so its frame must be
     * at least as long as the highest offset it reads. After any frame of cmdMinLength bytes or
     * more, StoreData writes the DataBase state, even for ids that change nothing.
     */
    public void receive(byte[] buff) { 
        if (buff != null) {
            for (int i = 0; i < buff.length; i++) {
                Log.d(TAG, "buff[" + i + "] = " + Integer.toHexString(buff[i]));
            }
            Log.d(TAG, "buff[] = " + Utils.getByteStringHex(buff));
            byte    byteLen = (byte)buff.length;
            Intent  intent;
            boolean isBandChange = false;

            if (byteLen >= cmdMinLength) {
                byte cmdId = buff[0];
                String  strName;
                Log.d(TAG, "20190530 cmdId=" + cmdId);
                switch(cmdId) {
                    // Current-station frame: band at 1, preset at 2, frequency big-endian at 3..4,
                    // op type at 5, status at 6, PTY at 7, byte 8 skipped, and the 8-byte PS name
                    // at 9..16, so it needs 17 bytes. bandCh is true only when the band differs
                    // from the previous bandIdx.
                    case cmdRadio_M2A_CurrentStation: {
                        byte newBandIdx = buff[1];
                        Log.i(TAG, "new=" + newBandIdx + "   old=" + bandIdx);
                        if (newBandIdx != bandIdx) {
                            isBandChange = true;
                            Log.i(TAG, "band change");
                        }
                        // bandIdx must be updated before the extras and DataBase fields below,
                        // because GetBandString, GetFreqDesc, getMinFreq, getMaxFreq and getStep
                        // all read it.
                        bandIdx = newBandIdx;
                        presetIdx = buff[2];
                        currFreq = (char)(((buff[3] & 0xFF) << 8) | (buff[4] & 0xFF));
                        opType = buff[5];
                        status = buff[6];
                        psPty = buff[7];
                        for (int i = 0; i< psName.length; i++) {
                            psName[i] = buff[i+9];
                        }
                        intent = new Intent("com.brimevik.action.radio.CURRENT_STATION_INFO");
                        intent.putExtra("Band", GetBandString(getBandIdx()));
                        intent.putExtra("desc", GetFreqDesc());
                        intent.putExtra("presetIdx", (int)presetIdx);
                        intent.putExtra("currFreq", (int)currFreq);
                        intent.putExtra("bandCh", isBandChange);
                        // The PS name is decoded with the platform default charset, unlike the RT
                        // text, which uses ISO-8859-1.
                        strName = new String(psName);
                        intent.putExtra("PsName",  strName);
                        if (isBandChange) {
                            // Packs max into the high 16 bits and min into the low: FM 10800 and
                            // 8750 give 0x2A30 << 16 | 0x222E = 0x2A30222E. This extra is added
                            // only when the band changed.
                            intent.putExtra("freqRang", (int)(getMaxFreq()<<16)|getMinFreq());
                            intent.putExtra("freqStep", (int)getStep());
                        }
                        // DataBase receives the new state here; StoreData writes it out after the
                        // switch.
                        mDataBase.setCurBand(bandIdx);
                        mDataBase.setPreIdx(presetIdx);
                        mDataBase.setCurFreq(currFreq);
                        mDataBase.setMinFreq((char)getMinFreq());
                        mDataBase.setMaxFreq((char)getMaxFreq());
                        mDataBase.setFreqStep(getStep());
                        mContext.sendBroadcast(intent);
                        break;
                    }
                    // Status frame: bytes 1..5 fill the two radio status bytes, the first RDS
                    // status byte, the signal level and the second RDS status byte. The extras are
                    // derived from those bits.
                    case cmdRadio_M2A_Status: {
                        radioStatus1 = buff[1];
                        radioStatus2 = buff[2];
                        rdsStatus1 = buff[3];
                        signalStrangth = buff[4];
                        rdsStatus2 = buff[5];
                        intent = new Intent("com.brimevik.action.radio.STATUS_INFO");
      	    		// getLocDxString also updates locDx and DataBase, so the StoreData call after
      	    		// the switch persists the LOC/DX state.
      	    		intent.putExtra("locDx", getLocDxString());
      	    		intent.putExtra("ST", getSTString());
      	    		intent.putExtra("ASStatus", getASStatus());
      	    		intent.putExtra("isASing", isASing());
      	    		intent.putExtra("isPSing", isPSing());
      	    		intent.putExtra("isBandScan", isBandScan());
                        mContext.sendBroadcast(intent);
                        Log.i(TAG, "cmdRadio_M2A_Status");
                        break;
                    }
                    case cmdRadio_M2A_FreqRangeInfo:
                        // Range frame: FM min and max big-endian at 1..4, with manual and seek
                        // steps at 5..6, and AM laid out the same at 13..18. Bytes 7..12 are not
                        // read, and the frame needs 19 bytes. Both ranges are broadcast whatever
                        // the current band.
                        freqRangeFM.set((short)((buff[1]<<8)|(buff[2] & 0xFF)), 
                                         (short)((buff[3]<<8)|(buff[4] & 0xFF)),
                                         buff[5], 
                                         buff[6]);
                        freqRangeAM.set((short)((buff[13]<<8)|(buff[14] & 0xFF)), 
                                         (short)((buff[15]<<8)|(buff[16] & 0xFF)),
                                         buff[17], 
                                         buff[18]);

                        intent = new Intent("com.brimevik.action.radio.FREQ_RANGE_INFO");
                        intent.putExtra("minFreqFM",(int)freqRangeFM.m_minFreq);
                        intent.putExtra("maxFreqFM",(int)freqRangeFM.m_maxFreq);
                        intent.putExtra("stepFM",(int)freqRangeFM.m_stepManual);
                        intent.putExtra("minFreqAM",(int)freqRangeAM.m_minFreq);
                        intent.putExtra("maxFreqAM",(int)freqRangeAM.m_maxFreq);
                        intent.putExtra("stepAM",(int)freqRangeAM.m_stepManual);
                        mContext.sendBroadcast(intent);
                        break;
                    case cmdRadio_M2A_FMAllPresetStation:
                        Log.d(TAG, "20190530 received cmdRadio_M2A_FMAllPresetStation");
                        Log.d(TAG, "20190530 cmdRadio_M2A_FMAllPresetStation ="+cmdRadio_M2A_FMAllPresetStation);
                        // FM preset frame: three 14-byte blocks at offsets 1, 15 and 29 fill
                        // FM1..FM3, so it needs 43 bytes. The live preset arrays then go to
                        // DataBase, and a full PRESET_INFO broadcast follows.
                        presetFM1.set(buff, 1);
                        presetFM2.set(buff, 15);
                        presetFM3.set(buff, 29);

                        mDataBase.setBandPresetList(GetBandPresetFreq(radioBand_FM1),radioBand_FM1);
                        mDataBase.setBandPresetList(GetBandPresetFreq(radioBand_FM2),radioBand_FM2);
                        mDataBase.setBandPresetList(GetBandPresetFreq(radioBand_FM3),radioBand_FM3);

                        SendBroadcastPreset();
                        break;
                    case cmdRadio_M2A_MWAllPresetStation:
                        Log.d(TAG, "20190530 received cmdRadio_M2A_MWAllPresetStation");
                        Log.d(TAG, "20190530 cmdRadio_M2A_MWAllPresetStation ="+cmdRadio_M2A_MWAllPresetStation);
                        // The MW preset frame fills AM1 and AM2 from blocks at 1 and 15 and needs
                        // 29 bytes.
                        presetAM1.set(buff, 1);
                        presetAM2.set(buff, 15);
                        mDataBase.setBandPresetList(GetBandPresetFreq(radioBand_AM1),radioBand_AM1);
                        mDataBase.setBandPresetList(GetBandPresetFreq(radioBand_AM2),radioBand_AM2);
                        SendBroadcastPreset();
                        break;
                    // The LW, SW, AF list, PTY-seek reply, check, RDS audio and PI ids are
                    // accepted without effect.
                    case cmdRadio_M2A_LWAllPresetStation:
                        break;
                    case cmdRadio_M2A_SWAllPresetStation:
                        break;
                    case cmdRadio_M2A_CurrentStationPS:
                        // PS update: eight name bytes at 1..8 replace psName, which also changes
                        // what getPsName returns.
                        for (int i = 0; i< psName.length; i++) {
                            psName[i] = buff[i+1];
                        }
                        intent = new Intent("com.brimevik.action.radio.RDS_CURPSNAME");
                        strName = new String(psName);
                        intent.putExtra("PsName",  strName);
                        mContext.sendBroadcast(intent);
                        break;
                    case cmdRadio_M2A_CurrentStationPTY:
                        // PTY frame: the shown PTY is at 1 and the user-selected PTY at 2, both
                        // broadcast as byte extras.
                        psPty = buff[1];
                        userPsPTY = buff[2];
                        intent = new Intent("com.brimevik.action.radio.RDS_PTY");
                        intent.putExtra("pspty", psPty);
                        intent.putExtra("userpspty", userPsPTY);
                        mContext.sendBroadcast(intent);
                        break;
                    case cmdRadio_M2A_AFListInfo:
                        break;
                    case cmdRadio_M2A_RetRDSSeekPTY:
                        break;
                    case cmdRadio_M2A_FMx_RDSInfo:
                        // RDS list frame: byte 1 overwrites the shared bandIdx, which also changes
                        // the band seen by every band-dependent getter. For bands 0..2 the
                        // matching list is refilled from offset 2; any other band still sends
                        // RDS_PSLIST, but without the rdspslist extra.
                        bandIdx = buff[1];
                        intent = new Intent("com.brimevik.action.radio.RDS_PSLIST");
                        switch (bandIdx) {
                            case radioBand_FM1:
                                RDSListInfo1.set(buff, 2);
                                intent.putExtra("rdspslist", RDSListInfo1);
                                break;
                            case radioBand_FM2:
                                RDSListInfo2.set(buff, 2);
                                intent.putExtra("rdspslist", RDSListInfo2);
                                break;
                            case radioBand_FM3:
                                RDSListInfo3.set(buff, 2);
                                intent.putExtra("rdspslist", RDSListInfo3);
                                break; 
                            default:
                                break;   
                        }       
                        mContext.sendBroadcast(intent);
                        break;
                    case cmdRadio_M2A_CurrentStationRT:
                        intent = new Intent("com.brimevik.action.radio.RDS_RT");
                        // Radio text: 64 bytes from offset 2 (byte 1 is skipped), so the frame
                        // needs 66 bytes. The string keeps all 64 characters, padding included.
                        // Every Java platform must support ISO-8859-1, so the catch branch that
                        // leaves rt empty is not expected to run.
                        System.arraycopy(buff, 2, RT,0,64);
                        String rt = "";
                        try{
                            rt = new String(RT,"ISO-8859-1");
                        }catch (UnsupportedEncodingException ex){
                            ex.printStackTrace();
                        }
                        intent.putExtra("rt", rt);
                        mContext.sendBroadcast(intent);
                        break;
                    case cmdRadio_M2A_Check:
                        break;
                    case cmdRadio_M2A_RDSInfo:
                        Log.d(TAG,"janedoe: cmdRadio_M2A_RDSInfo");
                        intent = new Intent("com.brimevik.action.radio.RDS_INFO");
                        // RDS info bytes 1 and 2 are forwarded unchanged as byte extras.
                        intent.putExtra("RDSInfo1", buff[1]);
                        intent.putExtra("RDSInfo2", buff[2]);
                        mContext.sendBroadcast(intent);
                        break;
                    case cmdRadio_M2A_RDSAudio:
                        break;
                    case cmdRadio_M2A_RDSPI:
                        break;
                    case cmdRadio_M2A_RadioSmeter:
                        intent = new Intent("com.brimevik.action.radio.SIGNAL");
                        // The signal byte is widened as a signed value, so raw bytes 0x80..0xFF
                        // arrive as -128..-1.
                        intent.putExtra("signal", (int)buff[1]);
                        mContext.sendBroadcast(intent);
                        break;
                    default:
                        break;

                }
                // Runs for every frame that passed the length check.
                StoreData();
            }
        }
    }

    void SendBroadcastServiceOk() {
        // Sent only from onServiceConnected, after RestoreData cleared FirstRequst.
        Intent intent = new Intent("com.brimevik.action.radio.SERVICE_OK");
        mContext.sendBroadcast(intent);
    }

    void sendBroadcastSetFreq(int freqId) {
        // Uses the same currFreq extra key as the current-station broadcast.
        Intent intent = new Intent("com.brimevik.action.radio.SET_TUNER_FREQ");
        intent.putExtra("currFreq", freqId);
        mContext.sendBroadcast(intent);
    }

    void SendBroadcastPreset() {
        // Sends all 30 presets as strings under keys p<band><slot>, with band 1..5 for FM1..AM2
        // and slot 1..6, so p23 is FM2 preset 3. GetBandPresetFreqString clamps and formats each
        // value per band. The desc and presetIdx extras describe the current band and preset.
        Intent intent = new Intent("com.brimevik.action.radio.PRESET_INFO");

        intent.putExtra("p11",  GetBandPresetFreqString(0, radioBand_FM1));
        intent.putExtra("p12",  GetBandPresetFreqString(1, radioBand_FM1));
        intent.putExtra("p13",  GetBandPresetFreqString(2, radioBand_FM1));
        intent.putExtra("p14",  GetBandPresetFreqString(3, radioBand_FM1));
        intent.putExtra("p15",  GetBandPresetFreqString(4, radioBand_FM1));
        intent.putExtra("p16",  GetBandPresetFreqString(5, radioBand_FM1));

        intent.putExtra("p21",  GetBandPresetFreqString(0, radioBand_FM2));
        intent.putExtra("p22",  GetBandPresetFreqString(1, radioBand_FM2));
        intent.putExtra("p23",  GetBandPresetFreqString(2, radioBand_FM2));
        intent.putExtra("p24",  GetBandPresetFreqString(3, radioBand_FM2));
        intent.putExtra("p25",  GetBandPresetFreqString(4, radioBand_FM2));
        intent.putExtra("p26",  GetBandPresetFreqString(5, radioBand_FM2));

        intent.putExtra("p31",  GetBandPresetFreqString(0, radioBand_FM3));
        intent.putExtra("p32",  GetBandPresetFreqString(1, radioBand_FM3));
        intent.putExtra("p33",  GetBandPresetFreqString(2, radioBand_FM3));
        intent.putExtra("p34",  GetBandPresetFreqString(3, radioBand_FM3));
        intent.putExtra("p35",  GetBandPresetFreqString(4, radioBand_FM3));
        intent.putExtra("p36",  GetBandPresetFreqString(5, radioBand_FM3));

        intent.putExtra("p41",  GetBandPresetFreqString(0, radioBand_AM1));
        intent.putExtra("p42",  GetBandPresetFreqString(1, radioBand_AM1));
        intent.putExtra("p43",  GetBandPresetFreqString(2, radioBand_AM1));
        intent.putExtra("p44",  GetBandPresetFreqString(3, radioBand_AM1));
        intent.putExtra("p45",  GetBandPresetFreqString(4, radioBand_AM1));
        intent.putExtra("p46",  GetBandPresetFreqString(5, radioBand_AM1));

        intent.putExtra("p51",  GetBandPresetFreqString(0, radioBand_AM2));
        intent.putExtra("p52",  GetBandPresetFreqString(1, radioBand_AM2));
        intent.putExtra("p53",  GetBandPresetFreqString(2, radioBand_AM2));
        intent.putExtra("p54",  GetBandPresetFreqString(3, radioBand_AM2));
        intent.putExtra("p55",  GetBandPresetFreqString(4, radioBand_AM2));
        intent.putExtra("p56",  GetBandPresetFreqString(5, radioBand_AM2));


        // The log lines below rebuild the same strings and have no effect on the intent.
        Log.d(TAG,"20190530 FM1");
        Log.d(TAG,"20190530 Preset1="+ GetBandPresetFreqString(0, radioBand_FM1));
        Log.d(TAG,"20190530 Preset2="+GetBandPresetFreqString(1, radioBand_FM1));
        Log.d(TAG,"20190530 Preset3="+GetBandPresetFreqString(2, radioBand_FM1));
        Log.d(TAG,"20190530 Preset4="+ GetBandPresetFreqString(3, radioBand_FM1));
        Log.d(TAG,"20190530 Preset5="+ GetBandPresetFreqString(4, radioBand_FM1));
        Log.d(TAG,"20190530 Preset6="+ GetBandPresetFreqString(5, radioBand_FM1));

        Log.d(TAG,"20190530 FM2");
        Log.d(TAG,"20190530 Preset1="+ GetBandPresetFreqString(0, radioBand_FM2));
        Log.d(TAG,"20190530 Preset2="+GetBandPresetFreqString(1, radioBand_FM2));
        Log.d(TAG,"20190530 Preset3="+GetBandPresetFreqString(2, radioBand_FM2));
        Log.d(TAG,"20190530 Preset4="+ GetBandPresetFreqString(3, radioBand_FM2));
        Log.d(TAG,"20190530 Preset5="+ GetBandPresetFreqString(4, radioBand_FM2));
        Log.d(TAG,"20190530 Preset6="+ GetBandPresetFreqString(5, radioBand_FM2));

        Log.d(TAG,"20190530 FM3");
        Log.d(TAG,"20190530 Preset1="+ GetBandPresetFreqString(0, radioBand_FM3));
        Log.d(TAG,"20190530 Preset2="+GetBandPresetFreqString(1, radioBand_FM3));
        Log.d(TAG,"20190530 Preset3="+GetBandPresetFreqString(2, radioBand_FM3));
        Log.d(TAG,"20190530 Preset4="+ GetBandPresetFreqString(3, radioBand_FM3));
        Log.d(TAG,"20190530 Preset5="+ GetBandPresetFreqString(4, radioBand_FM3));
        Log.d(TAG,"20190530 Preset6="+ GetBandPresetFreqString(5, radioBand_FM3));

        Log.d(TAG,"20190530 AM1");
        Log.d(TAG,"20190530 Preset1="+ GetBandPresetFreqString(0, radioBand_AM1));
        Log.d(TAG,"20190530 Preset2="+GetBandPresetFreqString(1, radioBand_AM1));
        Log.d(TAG,"20190530 Preset3="+GetBandPresetFreqString(2, radioBand_AM1));
        Log.d(TAG,"20190530 Preset4="+ GetBandPresetFreqString(3, radioBand_AM1));
        Log.d(TAG,"20190530 Preset5="+ GetBandPresetFreqString(4, radioBand_AM1));
        Log.d(TAG,"20190530 Preset6="+ GetBandPresetFreqString(5, radioBand_AM1));

        Log.d(TAG,"20190530 AM2");
        Log.d(TAG,"20190530 Preset1="+ GetBandPresetFreqString(0, radioBand_AM2));
        Log.d(TAG,"20190530 Preset2="+GetBandPresetFreqString(1, radioBand_AM2));
        Log.d(TAG,"20190530 Preset3="+GetBandPresetFreqString(2, radioBand_AM2));
        Log.d(TAG,"20190530 Preset4="+ GetBandPresetFreqString(3, radioBand_AM2));
        Log.d(TAG,"20190530 Preset5="+ GetBandPresetFreqString(4, radioBand_AM2));
        Log.d(TAG,"20190530 Preset6="+ GetBandPresetFreqString(5, radioBand_AM2));

        intent.putExtra("desc", GetFreqDesc());
        intent.putExtra("presetIdx", (int)presetIdx);
        mContext.sendBroadcast(intent);
    }

    /**
     * An ord of 6 or above reads 0 from getFreq and is therefore shown as the band minimum; a band
     * outside 0..4 returns "--".
     */
    public String GetBandPresetFreqString(int ord, byte band) {
        char freq;
        String freqString;
        
        switch(band) {
            case radioBand_FM1:
                freq = presetFM1.getFreq(ord);
                // Values are clamped into the band's range, so an empty preset of 0 is shown as
                // the minimum, such as "87.50". Formatting follows the given band.
                if (freq < freqRangeFM.m_minFreq) {
                    freq = (char)freqRangeFM.m_minFreq;
                }
                if (freq > freqRangeFM.m_maxFreq) {
                    freq = (char)freqRangeFM.m_maxFreq;
                }
                freqString = GetFreqString(freq, false, band);
                break;
            case radioBand_FM2:
                freq = presetFM2.getFreq(ord);
                if (freq < freqRangeFM.m_minFreq) {
                    freq = (char)freqRangeFM.m_minFreq;
                }
                if (freq > freqRangeFM.m_maxFreq) {
                    freq = (char)freqRangeFM.m_maxFreq;
                }
                freqString = GetFreqString(freq, false, band);
                break;
            case radioBand_FM3:
                freq = presetFM3.getFreq(ord);
                if (freq < freqRangeFM.m_minFreq) {
                    freq = (char)freqRangeFM.m_minFreq;
                }
                if (freq > freqRangeFM.m_maxFreq) {
                    freq = (char)freqRangeFM.m_maxFreq;
                }
                freqString = GetFreqString(freq, false, band);
                break;
            case radioBand_AM1:
                freq = presetAM1.getFreq(ord);
                if (freq < freqRangeAM.m_minFreq) {
                    freq = (char)freqRangeAM.m_minFreq;
                }
                if (freq > freqRangeAM.m_maxFreq) {
                    freq = (char)freqRangeAM.m_maxFreq;
                }
                freqString = GetFreqString(freq, false, band);
                break;
            case radioBand_AM2:
                freq = presetAM2.getFreq(ord);
                if (freq < freqRangeAM.m_minFreq) {
                    freq = (char)freqRangeAM.m_minFreq;
                }
                if (freq > freqRangeAM.m_maxFreq) {
                    freq = (char)freqRangeAM.m_maxFreq;
                }
                freqString = GetFreqString(freq, false, band);
                break;
            default:
                freqString = "--";
                break;
        }
        return freqString;
    }

    /**
     * Unlike GetBandPresetFreqString, this does not clamp: an empty FM preset of 0 formats as
     * "0.00" and an empty AM one as "0". An unknown current band returns "--".
     */
    public String GetCurrBandPresetFreqString(int ord) {
        switch(getBandIdx()) {
            case radioBand_FM1:
                return GetFreqString(presetFM1.getFreq(ord), false);
            case radioBand_FM2:
                return GetFreqString(presetFM2.getFreq(ord), false);
            case radioBand_FM3:
                return GetFreqString(presetFM3.getFreq(ord), false);
            case radioBand_AM1:
                return GetFreqString(presetAM1.getFreq(ord), false);
            case radioBand_AM2:
                return GetFreqString(presetAM2.getFreq(ord), false);
        }
        return "--";
    }

    /**
     * Returns the preset object's live array, so a caller that changes it changes the preset;
     * returns null for a band outside 0..4.
     */
    public char  [] GetBandPresetFreq(byte band){
        switch(band) {
            case radioBand_FM1:
                return presetFM1.getFreqs();
            case radioBand_FM2:
                return presetFM2.getFreqs();
            case radioBand_FM3:
                return presetFM3.getFreqs();
            case radioBand_AM1:
                return presetAM1.getFreqs();
            case radioBand_AM2:
                return presetAM2.getFreqs();
        }
        return null;
    }
     /**
      * Works like GetBandPresetFreq, applied to the current band.
      */
     public char [] GetCurrBandPresetFreq() {
        switch(getBandIdx()) {
            case radioBand_FM1:
                return  presetFM1.getFreqs();
            case radioBand_FM2:
                return  presetFM2.getFreqs();
            case radioBand_FM3:
                return  presetFM3.getFreqs();
            case radioBand_AM1:
                return  presetAM1.getFreqs();
            case radioBand_AM2:
                return  presetAM2.getFreqs();
        }
        return null;
    }

    /**
     * Expects at least 18 values: 0..5 for FM1, 6..11 for FM2 and 12..17 for FM3. Reusing targ for
     * all three works because setFreqs stores a clone.
     */
    public void SetFmPresetFreq(char []  freq){
        char [] targ = new char[radioPresetNum];
        for(int i=0;i<radioPresetNum;i++){
          targ[i] = freq[i];
        }
       presetFM1.setFreqs(targ);
        for(int i=0;i<radioPresetNum;i++){
            targ[i] = freq[i+radioPresetNum];
        }
        presetFM2.setFreqs(targ);
        for(int i=0;i<radioPresetNum;i++){
            targ[i] = freq[i+radioPresetNum+radioPresetNum];
        }
        presetFM3.setFreqs(targ);
    }
    /**
     * Expects at least 12 values, split 0..5 to AM1 and 6..11 to AM2, with the same reuse of targ.
     */
    public void SetAmPresetFreq(char []  freq){
        char [] targ = new char[radioPresetNum];
        for(int i=0;i<radioPresetNum;i++){
            targ[i] = freq[i];
        }
        presetAM1.setFreqs(targ);
        for(int i=0;i<radioPresetNum;i++){
            targ[i] = freq[i+radioPresetNum];
        }
        presetAM2.setFreqs(targ);
    }
  /**
   * Stores a clone of freql, whatever its length, as the current band's presets; an unknown band
   * changes nothing.
   */
  public void SetCurrBandPresetFreq(char [] freql) {
        switch(getBandIdx()) {
            case radioBand_FM1:
                 presetFM1.setFreqs(freql);
                 break;
            case radioBand_FM2:
                presetFM2.setFreqs(freql);
                break;
            case radioBand_FM3:
                presetFM3.setFreqs(freql);
                break;
            case radioBand_AM1:
                presetAM1.setFreqs(freql);
                break;
            case radioBand_AM2:
                presetAM2.setFreqs(freql);
                break;
        }
    }

    public byte GetNextBand()
    {
        // Any current value outside 0..4 leaves i at 0, so the next band is FM1.
        int i=0;
        switch(getBandIdx())
        {
            case radioBand_FM1:
                i = radioBand_FM2;
                break;
            case radioBand_FM2:
                i = radioBand_FM3;
                break;
            case radioBand_FM3:
                i = radioBand_AM1;
                break;
            case radioBand_AM1:
                i = radioBand_AM2;
                break;
            case radioBand_AM2:
                i = radioBand_FM1;
                break;
        }
     return (byte)i;
    }

    public String GetFreqString(char freq, boolean desc) {
        return GetFreqString(freq, desc, getBandIdx());
    }

    public String GetFreqString(char freq, boolean desc, byte band) {
        Double dFreq;
        String freqDesc = "--";
        // Units and format follow the given band, not the value itself. An unknown band yields
        // "--".
        switch(band) {
            case radioBand_FM1:
            case radioBand_FM2:
            case radioBand_FM3:
                // FM values are hundredths of MHz: 9810 / 100 = 98.1, which setScale(2, HALF_UP)
                // shows as "98.10". Building the BigDecimal from the Double's string keeps the
                // short decimal form instead of the binary expansion.
                dFreq = Double.valueOf((double)freq);
                dFreq /= 100;
                BigDecimal bd = new BigDecimal("" + dFreq).setScale(2, BigDecimal.ROUND_HALF_UP);
                if(desc) {
                    freqDesc = bd + " MHz";
                }else {
                    freqDesc = "" + bd;
                }
                break;
            case radioBand_AM1:
            case radioBand_AM2:
                // AM values are whole kHz printed as the char's integer value, such as "999" or
                // "999 KHz".
                if(desc) {
                    freqDesc = Integer.toString(freq) + " KHz";
                }else {
                    freqDesc = Integer.toString(freq);
                }
                break;
        }
        return freqDesc;
    }

    /**
     * Names bands 0..4; any other value gives "--".
     */
    public String GetBandString(byte bandIdx) {
        String band = "--";
        switch(bandIdx) {
            case radioBand_FM1:
                band = "FM1";
                break;
            case radioBand_FM2:
                band = "FM2";
                break;
            case radioBand_FM3:
                band = "FM3";
                break;
            case radioBand_AM1:
                band = "AM1";
                break;
            case radioBand_AM2:
                band = "AM2";
                break;
        }
        return band;
    }
    
    /**
     * Gives only the unit for the current band, without a number.
     */
    public String GetFreqDesc() {
        String freqDesc = "--";
        switch(getBandIdx()) {
            case radioBand_FM1:
            case radioBand_FM2:
            case radioBand_FM3:
                freqDesc = "MHz";
                break;
            case radioBand_AM1:
            case radioBand_AM2:
                freqDesc = "KHz";
                break;
        }
        return freqDesc;
    }

    /**
     * Stereo is reported only on FM bands, from bit 0x08 of the second radio status byte;
     * otherwise a single space is returned.
     */
    private String getSTString() {
        if ( getBandIdx() < radioBand_AM1 ) {
            if ((radioStatus2&0x08) == 0x08) {
                return "ST";
            }
        }
        return " ";
    }

    /**
     * Bit 0x40 of the second status byte selects LOC. The method also records the result in locDx
     * and DataBase, so each call has that side effect.
     */
    private String getLocDxString() {
		String sLocDx;
		if ((radioStatus2&0x40) == 0x40) {
			locDx = 1;
			sLocDx = "LOC";
		} else {
			locDx = 0;
			sLocDx = "DX";
		}
        mDataBase.setLocDx(locDx);
		return sLocDx;
    }

    /**
     * True only when all bits of 0x93 are set in the first status byte; getASStatus computes the
     * same test.
     */
    private boolean isASing() {
        return ((radioStatus1&0x93) == 0x93);
    }
        
    /**
     * Exact comparison: PS searching counts only when the first status byte is exactly 0x01, so
     * any extra bit makes it false.
     */
    private boolean isPSing() {
    	return radioStatus1 == 0x01;
    }
        
    /**
     * Band scan is bit 0x40 of the first status byte.
     */
    private boolean isBandScan() {
    	return (radioStatus1&0x40) == 0x40;
    }

    private boolean getASStatus() {
 	   return (radioStatus1&0x93) == 0x93;
    }

    /**
     * FM bands and any unknown band use the FM range, and AM bands use the AM range. getMaxFreq
     * and getStep follow the same choice, and getStep returns the manual step, never the seek
     * step.
     */
    public short getMinFreq() {
        short minFreq;
        switch (bandIdx) {
            case radioBand_FM1:
            case radioBand_FM2:
            case radioBand_FM3:
                minFreq = freqRangeFM.getMinFreq();
                break;
            case radioBand_AM1:
            case radioBand_AM2:
                minFreq = freqRangeAM.getMinFreq();
                break;
            default:
                minFreq = freqRangeFM.getMinFreq();
                break;
        }
        return minFreq;
    }

    public short getMaxFreq() {
        short maxFreq;
        switch (bandIdx) {
            case radioBand_FM1:
            case radioBand_FM2:
            case radioBand_FM3:
                maxFreq = freqRangeFM.getMaxFreq();
                break;
            case radioBand_AM1:
            case radioBand_AM2:
                maxFreq = freqRangeAM.getMaxFreq();
                break;
            default:
                maxFreq = freqRangeFM.getMaxFreq();
                break;
        }
        return maxFreq;
    }


    public byte getStep() {
        byte step;
        switch (bandIdx) {
            case radioBand_FM1:
            case radioBand_FM2:
            case radioBand_FM3:
                step = freqRangeFM.getStepManual();
                break;
            case radioBand_AM1:
            case radioBand_AM2:
                step = freqRangeAM.getStepManual();
                break;
            default:
                step = freqRangeFM.getStepManual();
                break;
        }
        return step;
    }

    /**
     * Returns the char widened to int, so the value is always 0..65535.
     */
    public int GetCurrFreq() {
        return currFreq;
    }
    public byte getBandIdx() {
        return bandIdx;
    }
    public byte getPresetIdx() {
        return presetIdx;
    }
    /**
     * Changes only the local band used by the getters and formatters; nothing is sent to the
     * controller.
     */
    public void setBandIdx(byte index) {
        bandIdx = index;
    }
    /**
     * Frame {0x81, 0, 0, high, low, 0}: 9810 (0x2652) becomes bytes 0x26, 0x52, and bits above 16
     * are dropped. currFreq is updated only by a later current-station frame.
     */
    public void setFreq(int freq) {
        Log.v(TAG, "setFreq=" + Integer.toHexString(freq));
        byte[] buff = new byte[6];
        buff[0] = cmdRadio_A2M_SetFreq;
        buff[1] = (byte)0;
        buff[2] = (byte)0;
        buff[3] = (byte)(freq>>8);
        buff[4] = (byte)freq;
        _send_msg(buff);
    }
    /**
     * Decodes the latest 8 PS bytes with the default charset, padding included.
     */
    public String getPsName() {
        String psNameString = new String(psName);
        return psNameString;
    }

    /**
     * Four-byte PTY seek frame {0x82, type, 0, 0}; returns true whether or not it was sent.
     */
    public boolean setPtyTyte(byte ptytype){
        byte[] buff = {cmdRadio_A2M_SetRDSSeekPTY, ptytype, 0x00, 0x00};
        _send_msg(buff);
        return true;
    }

    /**
     * Key frame {0xE0, key, 0, 0x02}; the two-argument form puts par in byte 2. Both forms return
     * true even when mService is null and nothing is sent.
     */
    public boolean radioKey(byte key) {
        Log.v(TAG, "radioKey=" + Integer.toHexString(key));
        byte[] buff = {cmdRadio_A2M_Key, key, 0x00, 0x02};
        _send_msg(buff);
        return true;
    }

    public boolean radioKey(byte key, byte par) {
        Log.v(TAG, "radioKey=" + Integer.toHexString(key));
        byte[] buff = {cmdRadio_A2M_Key, key, par, 0x02};
        _send_msg(buff);
        return true;
    }

    /**
     * Ten-byte frame with 0x80 first, the app id second and zeros after it.
     */
    public void switchMode(int appId) {
        byte[] buff = new byte[10];
        buff[0] = cmdPublic_A2M_MIN;
        buff[1] = (byte)appId;
        buff[2] = (byte)0; 
        buff[3] = (byte)0;
        buff[4] = (byte)0; 
        buff[5] = (byte)0;
        buff[6] = (byte)0; 
        buff[7] = (byte)0;
        buff[8] = (byte)0;
        _send_msg(buff);
    }

    /**
     * Single path for radio frames. With no service the frame is dropped and the caller gets no
     * signal, and a RemoteException is only printed.
     */
    private void _send_msg(byte[] buff) {

    	if (mService != null) {			
            try { 
                 mService.sendRadioData(APP_ID_FM, buff); 
                 Log.d(TAG," send buff[] = " + Utils.getByteStringHex(buff));
             } catch (RemoteException e) { 
                 e.printStackTrace(); 
             } 
         }               
     }        
    /**
     * Sends command 0xDA with par to the service directly, not as a radio frame.
     */
    public void SendMcuCmd(byte par) {

         if (mService != null) {        
             try { 
                  mService.uiccCmd(APP_ID_FM, (byte)0xDA, par); 
                  Log.d(TAG," ReqSoureTo Src_ Phone ---- "); 
              } catch (RemoteException e) { 
                  e.printStackTrace(); 
              } 
         }               
    }        
	private void ReqArm() {

		if (mService != null) {				
 		    try { 
                mService.sourceReq(APP_ID_FM, (byte)0x02); 
	             Log.d(TAG," ReqSoureTo Arm---- "); 
             } catch (RemoteException e) { 
                 e.printStackTrace(); 
             } 
		}				
	}        

	private void ReqRadioSoure() {

		if (mService != null) {				
            try { 
                mService.sourceReq(APP_ID_FM, APP_ID_FM); 
	             Log.d(TAG," ReqRadioSoure---- "); 
             } catch (RemoteException e) { 
                 e.printStackTrace(); 
             } 
		}
	}

	/**
	 * Phone-in and phone-out send the same command 0xC9, with 0x02 or 0x00 respectively.
	 */
	public void switchModeToPhoneIn() {

		if (mService != null) {				
            try { 
                 mService.uiccCmd(APP_ID_FM, (byte)0xC9, (byte)0x02); 
                 Log.d(TAG," ReqSoureTo Src_ Phone ---- "); 
             } catch (RemoteException e) { 
                 e.printStackTrace(); 
             } 
		}				
    }   

	public void switchModeToPhoneOut() {

		if (mService != null) {				
            try { 
                 mService.uiccCmd(APP_ID_FM, (byte)0xC9, (byte)0x00); 
                 Log.d(TAG," ReqSoureTo Exit Phone---- "); 
             } catch (RemoteException e) { 
                 e.printStackTrace(); 
             } 
		}				
    }  

    /**
     * mService is set here and cleared on disconnect, so sends made between a disconnect and a
     * reconnect are dropped.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG,"onServiceDisconnected");
            mService = null;
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG,"onServiceConnected");
            mService = ISourceManagerService.Stub.asInterface(service);
            // If asInterface yields null, a second bind is started through the activity with an
            // action-only intent.
            if(mService==null){
                Intent intent = new Intent(ISourceManagerService.class.getName());
                mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
            // SERVICE_OK is sent only when RestoreData ran before this connection and cleared
            // FirstRequst, and only once per such call.
            if(FirstRequst==false){
                SendBroadcastServiceOk();
                FirstRequst=true;
            }
            try {
                // Registration routes incoming frames to receive. It runs on every connection, so
                // a reconnect registers the callback again.
                mService.registerRadioCb(mRadio);
                Log.d(TAG,"registerRadioCb success!!!");
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
        }
    };

    /**
     * Persists whatever DataBase holds now; receive calls it after every accepted frame.
     */
    public void StoreData() {
        mDataBase.writeData();
    }

    /**
     * Needs mDataBase and the ranges, so it must follow getInstance. It reads the saved state,
     * applies it to the fields and broadcasts it.
     */
    public void RestoreData() {
        Log.d(TAG, "20190530 RestoreData()");
        FirstRequst=false;
        mDataBase.readData();
        // A saved range replaces the FM or AM range only when both bounds are non-zero. The family
        // comes from the saved band, and the one saved step is used for both manual and seek
        // steps.
        if((mDataBase.getMinFreq()!=0)&&(mDataBase.getMaxFreq()!= 0 )){
            if(mDataBase.getCurBand()<radioBand_AM1)
                freqRangeFM.set((short)mDataBase.getMinFreq(),(short)mDataBase.getMaxFreq(),(byte)mDataBase.getFreqStep(),(byte)mDataBase.getFreqStep());
            else
                freqRangeAM.set((short)mDataBase.getMinFreq(),(short)mDataBase.getMaxFreq(),(byte)mDataBase.getFreqStep(),(byte)mDataBase.getFreqStep());
        }

        setBandIdx(mDataBase.getCurBand());
        // SetCurrBandPresetFreq applies the saved current-band list first, but the FM and AM list
        // calls after it replace all five preset sets, so the final presets come from those two
        // lists.
        SetCurrBandPresetFreq(mDataBase.getPresetList());
        SetFmPresetFreq(mDataBase.getFmPresetlist());
        SetAmPresetFreq(mDataBase.getAmPresetlist());
        // Presets are broadcast before RESTORE_DATA.
        SendBroadcastPreset();

        Intent intent = new Intent("com.brimevik.action.radio.RESTORE_DATA");
        intent.putExtra("Band", GetBandString(getBandIdx()));
        intent.putExtra("presetIdx", (int)mDataBase.getPreIdx());
        intent.putExtra("currFreq", (int)mDataBase.getCurFreq());
        // Packed the same way as the current-station freqRang, but from the saved bounds rather
        // than the live range.
        intent.putExtra("freqRang", (int)(mDataBase.getMaxFreq()<<16)|mDataBase.getMinFreq());
        intent.putExtra("freqStep", (int)getStep());
        // A saved flag of 1 reads "Loc"; any other value reads "DX".
        intent.putExtra("locDx", mDataBase.getLocDx() == 1 ? "Loc" : "DX");
        intent.putExtra("psName", getPsName());

        mContext.sendBroadcast(intent);

    }

    /**
     * True while a service proxy is held; it says nothing about whether the callback registration
     * succeeded.
     */
    public boolean isBroadcastServiceOk()
    {
        return mService!=null;
    }

   /**
    * Key codes carried in byte 1 of radioKey frames. Loads and saves each run in two contiguous
    * blocks: 0xB0..0xB5 then 0xC7..0xCA for loads, and 0xAA..0xAF then 0xC3..0xC6 for saves.
    * radioLoad and radioSave rely on this when they add an index.
    */
   class SystemKey {
        public static final byte SystemKey_radioLoad1        = (byte)0xB0,
                                 SystemKey_radioLoad2		    = (byte)0xB1,
                                 SystemKey_radioLoad3         = (byte)0xB2,             
                                 SystemKey_radioLoad4         = (byte)0xB3,			      
                                 SystemKey_radioLoad5         = (byte)0xB4,               
                                 SystemKey_radioLoad6         = (byte)0xB5,
                                 SystemKey_radioLoad7         = (byte)0xC7,               
                                 SystemKey_radioLoad8         = (byte)0xC8,			      
                                 SystemKey_radioLoad9         = (byte)0xC9,               
                                 SystemKey_radioLoad10         = (byte)0xCA;
        
        public static final byte SystemKey_radioSave1        = (byte)0xAA,
                                 SystemKey_radioSave2		    = (byte)0xAB,
                                 SystemKey_radioSave3         = (byte)0xAC,				
                                 SystemKey_radioSave4         = (byte)0xAD,
                                 SystemKey_radioSave5         = (byte)0xAE,
                                 SystemKey_radioSave6         = (byte)0xAF,	
                                 SystemKey_radioSave7         = (byte)0xC3,
                                 SystemKey_radioSave8         = (byte)0xC4,				
                                 SystemKey_radioSave9         = (byte)0xC5,
                                 SystemKey_radioSave10         = (byte)0xC6,
        
                                 SystemKey_radioLocDx         = (byte)0xB7,
                                 SystemKey_radioBandScan      = (byte)0xA9,
                               
                                 SystemKey_radioPS                = (byte)0xA8,
                                 SystemKey_radioAS                = (byte)0xA7,
                                 SystemKey_radioStepUp           = (byte)0xB9,
                                 SystemKey_radioStepDown           = (byte)0xB8,
                                 SystemKey_radioSeekAdd          = (byte)0xBA,
                                 SystemKey_radioSeekDec          = (byte)0xBB,
                                 SystemKey_radioFmAm             = (byte)0xA1,
         
                                 SystemKey_RDSPTY          = (byte)0xBE,
                                 SystemKey_RDSTA           = (byte)0xBD,
                                 SystemKey_RDSAF           = (byte)0xBC,
                                 SystemKey_RDSREG          = (byte)0xBF,
        
                                 //---------------Test Mode: TM  ---------------//        
                                 SystemKey_radioTestMode     = (byte)0xC3 ;
    }
    
}
