/*
 * Runs the radio screen as one Activity. Touch, keypad and hardware-key input become calls on the
 * RadioService instance, and that service's data returns through public update methods such as
 * UpdatePresetList, updateCurrFreq and updateRDSInfo, which redraw presets, a digit-image
 * frequency readout, RDS indicators and a test-mode panel. onCreate builds views, SourceManager,
 * three receivers and a one-second clock thread; onStart registers the radio broadcasts and
 * restores data; onResume selects FM, asks for audio focus and sends start messages.
 * mIsActivityStart gates mHandler, the keypad methods share the freq string, and cached RDS bits
 * drive both the buttons and the indicators.
 */
package com.brimevik.radio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltarel.mcudef.TestModeCmd;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * As a touch listener, onTouch consumes every event on tune_scale_slider, so touches there never
 * reach onTouchEvent's double-tap count.
 */
public class Radio extends Activity implements View.OnTouchListener {

    public static final String TAG = "wdRadio";

    public static final String ACTION_QB_POWEROFF = "android.intent.action.ACTION_SHUTDOWN_IPO";
    public static final String ACTION_QB_POWERON = "android.intent.action.ACTION_BOOT_IPO";

    public static final String RADIO_END = "Radio.end";

    public static final String ACTION_Souce_Switch = "com.brimevik.action.SwitchSource";
    public static final String ACTION_Souce_PackName = "com.brimevik.radio";
    public static final String ACTION_SCREEN_CHANGE = "com.screen.change";

    /**
     * Gates only the Log calls wrapped in if (DEBUG); many other Log calls in this class run
     * unconditionally.
     */
    public static final boolean DEBUG = true;

    /**
     * Identifies this app to the picture-in-picture side: written to the "index" setting in
     * onResume, sent with every pip request, and matched against changeIndex in
     * mScreenChangeListener.
     */
    private static final int APP_INDEX = 2;

    /**
     * Indexed by RDS programme-type code 0..31 (32 entries): setPty shows RDS_PTY[pty], while the
     * PTY picker lists entries 1..31, so picker row n stands for code n + 1.
     */
    private static final String[] RDS_PTY = {"None", "News", "Affairs", "Info", "Sports", "Educate", "Drama", "Culture",
            "Science", "Varied", "Pop M", "Rock M", "Easy M", "Light M", "Classics", "Other M", "Weathers", "Finance",
            "Children", "Social", "Religion", "Phone In", "Travel", "Leisure", "Jazz", "Country", "Nation M", "Oldies",
            "Folk M", "Document", "Test", "Alarm"};

    /**
     * Read by SetBandButton, updateRDSInfo and getSupportRDS; while false, FM bands hide the RDS
     * panel and updateRDSInfo ignores incoming flag bytes.
     */
    private static boolean supportRDS = false;

    private Context mContext;
    private AudioManager mAudioManager = null;
    /**
     * Static, but each onCreate replaces it; it is built with mHandler, and its key codes arrive
     * as messages there.
     */
    private static SourceManager mSourceManager = null;
    /**
     * Lets requestAudioFocus ask only once; transient losses leave it true, and only
     * AUDIOFOCUS_LOSS or abandonAudioFocus clear it.
     */
    private boolean mIsAudioFocusHeld = false;
    private UpdateManager mUpdateManager;
    public boolean isbutton = true;
    public boolean isrule = true;
    public boolean ispty = true;
    /**
     * Local/DX state mirrored to radioLocDx; the DX button and the mode key both flip it first and
     * then send the new value, starting from true.
     */
    public boolean isdx = true;
    public boolean isaf = true;
    public boolean isreg = true;
    public boolean ista = true;

    MyBroadcastReceiver mbr;

    private TextView mTime;
    private FrameLayout mFlBottom;
    private FrameLayout mFlTop;
    private FrameLayout mFl;

    private FrameLayout mFlPd1;
    private FrameLayout mFlPd2;
    private FrameLayout mFlPd3;
    private FrameLayout mFlPd4;
    private FrameLayout mFlPd5;
    private FrameLayout mFlPd6;
    private TextView mFreq4Test;

    private TextView mTvPd1;
    private TextView mTvPd2;
    private TextView mTvPd3;
    private TextView mTvPd4;
    private TextView mTvPd5;
    private TextView mTvPd6;
    private TextView mTvPch;

    private TextView mTvDesc1;
    private TextView mTvDesc2;
    private TextView mTvDesc3;
    private TextView mTvDesc4;
    private TextView mTvDesc5;
    private TextView mTvDesc6;
    private TextView mTvFreqDesc;
    private Button mBtNext;
    private Button mBtLast;
    private Button mBtAS;
    private Button mBtBack;
    private Button mBtHome;
    private Button mBtSwitch;
    Button mBt_step_up;
    Button mBt_step_down;

    private Button mBtRule;
    private Button mBtBand;
    private Button mBtDx;
    private Button mBtEq;

    private ImageView mAnimationup;
    private ImageView mAnimationdn;
    private Button settings;
    private Button exit, auto_seek, mode;
    private Button key1, key2, key3, key4, key5, key6, key7, key8, key9, key0;
    private FrameLayout key, tune_scale_slider;
    private Button ok, del;
    private TextView input;
    private TextView mPTY, afm;
    private RelativeLayout menuPTY;
    private View ptylistView;
    private PopupWindow mPtyWindow;
    private ListView mPtylist;
    private PopupWindow popupWindow;
    private RelativeLayout ptyListLayout;
    private ListAdapter mPtyListAdapter;
    private LinearLayout setLayout, mLlBottomKd, mLlBottomAn;
    private Button set_exit, list_exit, mBtTa, mBtPTY, mBtPty, mBtAF, mBtAf, mBtREG, mBtReg;

    private Button mBtSettings;

    private TextView mTestItem;
    private TextView mTestValue;
    private String mTestModeFileName = "TestModeData";
    private String mTemp;

    // The layout of the test mode
    private AbsoluteLayout mALTestMode;

    /**
     * FileIO for the test-mode byte values: initData, showLayout_testMode and
     * postOnStarMessageToMcu read it, and the two value buttons write the whole array back.
     */
    private FileIO mTestModeFile;

    /**
     * Indexed 0 to TestModeItem.values().length - 1 by every loop here; mCurrentIdx is the item
     * the test panel currently shows.
     */
    private TestModeList mTestModeList;

    /**
     * Range limits cached by setTuneWheelInfo; they stay 0 until it runs, and the keypad logic
     * reads only these cached copies.
     */
    private int maxFmFreq;
    private int minFmFreq;
    private int maxAmFreq;
    private int minAmFreq;

    /**
     * An fmStep equal to 5 makes the keypad accept a typed last digit of 0 or 5; any other step
     * has updateKeyHightLight append the trailing 0 itself.
     */
    private int fmStep;
    private int amStep;

    ArrayList<String> arrayFreq;
    ArrayAdapter<String> adapterFreq;
    /**
     * Static caches of the last band and preset drawn; -1 means nothing drawn yet, and initData
     * resets both so the first SetBandButton and SetPresetHighLight after onStart always redraw.
     */
    private static int pre_presetidx = -1, pre_bandidx = -1;

    private RelativeLayout mPpad1, mPpad2, mPpad3, mPpad4, mPpad5, mPpad6;

    private TextView mPfreq1;
    private TextView mPfreq2;
    private TextView mPfreq3;
    private TextView mPfreq4;
    private TextView mPfreq5;
    private TextView mPfreq6;

    private TextView mPdesc1;
    private TextView mPdesc2;
    private TextView mPdesc3;
    private TextView mPdesc4;
    private TextView mPdesc5;
    private TextView mPdesc6;
    /**
     * Every frame layout passed to setColor so far; each call repaints all of them in the normal
     * colour before marking the newest one.
     */
    private ArrayList<FrameLayout> slowList;
    public List<Map<String, Object>> listItemsPreset;

    private Button mBtTestItemAdd;
    private Button mBtTestItemDec;
    private Button mBtTestValueAdd;
    private Button mBtTestValueDec;
    private Button mBtTestExit;
    private Button mBtTestDefault;

    private static final int msgKey1 = 1;

    private static final int mtimer = 2;

    private AutoScrollTextView currFreqPs;

    private static String customerName;

    RadioService mcuCommHalService;

    private TextView mREGStatus;

    private TextView mTAStatus;

    private TextView mAFStatus;

    private LinearLayout mRDSSettings;

    private ImageView mSignal;

    private Button mTraffic;

    private AutoScrollTextView mRdsText;

    /**
     * Last RDS function bits from updateRDSInfo, each 0 or 1; they start at 0, so until the first
     * update every function reads as OFF.
     */
    private byte AF_FUN, PTY_FUN, REG_FUN, TA_FUN;

    private byte TA_ICON;

    /**
     * Compared with the cached function bytes and sent by the toggle buttons; they match the 0 and
     * 1 that getBit returns.
     */
    private byte ON = 0x01;

    private byte OFF = 0x00;

    /**
     * Time of the first ACTION_UP of a possible double tap; together with secClick and count it
     * forms the detector in onTouchEvent.
     */
    private long firClick = 0;

    private long secClick = 0;

    private int count = 0;

    /**
     * True from the end of onStart until onStop; mHandler drops every message while it is false,
     * so clock ticks and hardware keys do nothing while the screen is stopped.
     */
    private boolean mIsActivityStart = false;

    /**
     * Set by the quick-boot power-off broadcast and cleared by the next power-on; while it is set,
     * onResume skips the audio focus request.
     */
    private boolean mIsQBPowerOFF = false;

    /**
     * Posts a clock message every second from onCreate until onDestroy stops it.
     */
    private SafeThread timeThread;

    /**
     * Reacts only when changeIndex equals APP_INDEX; a missing extra reads as -1 and is ignored.
     * It posts message code 6 to mHandler after 200 ms, and mHandler drops it if the activity has
     * stopped by then.
     */
    private BroadcastReceiver mScreenChangeListener = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (ACTION_SCREEN_CHANGE.equals(action)) {
                int changeIndex = intent.getIntExtra("changeIndex", -1);
                if (changeIndex == APP_INDEX) {
                    mHandler.sendEmptyMessageDelayed(6, 200);

                }
            }

        }
    };

    /**
     * Another source ID on a switch broadcast finishes this activity, and finish also ends the
     * process. Switch broadcasts are expected to carry a SourceID extra; the ID this app sends
     * itself equals ACTION_Souce_PackName and is ignored. RADIO_END finishes without any check.
     */
    private BroadcastReceiver mSourceListener = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (ACTION_Souce_Switch.equals(action)) {
                if (true
                        != intent.getStringExtra("SourceID").equals(ACTION_Souce_PackName)) {
                    Log.d("source_switch", "com.brimevik.radio finish");
                    finish();
                    if (DEBUG) {
                        Log.d(TAG, "finish by SourceSwitch");
                    }

                }
            } else {
                if (RADIO_END.equals(action)) {
                    Log.d(TAG, "GGGGGG RADIO_END GOT");
                    finish();
                }

            }
        }
    };

    /**
     * Routes audio by focus: gain switches the service to radio mode, and every kind of loss
     * switches it to ARM. Only gain and permanent loss change mIsAudioFocusHeld, so a transient
     * loss does not lead to a new focus request on the next resume.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            if (DEBUG) {
                Log.d(TAG, "onAudioFocusChange " + focusChange);
            }
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (DEBUG) {
                        Log.d(TAG, "AUDIOFOCUS_GAIN");
                    }
                    mIsAudioFocusHeld = true;
                    mcuCommHalService.switchModeToRadio();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (DEBUG) {
                        Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    }
                    mcuCommHalService.switchModeToArm();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (DEBUG) {
                        Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    }
                    mcuCommHalService.switchModeToArm();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (DEBUG) {
                        Log.d(TAG, "AUDIOFOCUS_LOSS");
                    }
                    mIsAudioFocusHeld = false;
                    mcuCommHalService.switchModeToArm();
                    break;
                default:
            }
        }
    };

    /**
     * The initializer copies key0..key9 while they are still null, so the array holds ten nulls
     * until initView fills slot n with the digit-n button; mHandler and updateKeyHightLight index
     * it by digit, so that order must hold.
     */
    private Button[] keyNum = {key0, key1, key2, key3, key4, key5, key6, key7, key8, key9
    };

    /**
     * Digits typed on the keypad, possibly with zeros that updateKeyHightLight appends;
     * keyShowHide empties it when the keypad closes, and goSearCh parses it.
     */
    private String freq = "";// 显示的字符

    /**
     * One RDS station name per preset pad, all null until UpdateRDSList replaces the array;
     * setupPresets shows a name instead of the frequency wherever it is non-blank.
     */
    private String[] rdsPsNameList = new String[6];

    /**
     * Single dispatch point for the clock tick (msgKey1) and the key codes SourceManager posts; it
     * is created on the main thread, so its cases may touch views directly.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (false == mIsActivityStart) {
                return;
            }
            switch (msg.what) {
                case msgKey1:
                    // refresh the clock
                    long sysTime = System.currentTimeMillis();
                    CharSequence sysTimeStr;
                    // Follows the device's 12/24-hour setting on every tick, so a change of that
                    // setting shows within a second.
                    if (DateFormat.is24HourFormat(getApplicationContext())) {
                        sysTimeStr = DateFormat.format("HH:mm", sysTime);
                    } else {
                        sysTimeStr = DateFormat.format("hh:mm aa", sysTime);
                    }
                    mTime.setText(sysTimeStr);

                    break;
                case SourceManager.NEXT_TRACK: // next track
                    Log.d(TAG, "brandt NEXT_TRACK");
                    mcuCommHalService.radioSeekAdd();
                    break;
                case SourceManager.PREV_TRACK: // previous track
                    Log.d(TAG, "brandt PREV_TRACK");
                    mcuCommHalService.radioSeekDec();
                    break;
                // number keys 0..9
                case SourceManager.NUM0:
                case SourceManager.NUM1:
                case SourceManager.NUM2:
                case SourceManager.NUM3:
                case SourceManager.NUM4:
                case SourceManager.NUM5:
                case SourceManager.NUM6:
                case SourceManager.NUM7:
                case SourceManager.NUM8:
                case SourceManager.NUM9:
                    // Codes NUM0..NUM9 map to digits 0..9. With the keypad open, only enabled keys
                    // respond, so hardware digits follow the same limits as touch. With it closed,
                    // digits 1..6 load presets 0..5.
                    int num = msg.what - SourceManager.NUM0;
                    if (key.getVisibility() == View.VISIBLE) {
                        if (keyNum[num].isEnabled()) {
                            keyNum[num].callOnClick();
                        }
                    } else if (msg.what > SourceManager.NUM0 && msg.what < SourceManager.NUM7) {
                        // keys 1..6 load the matching preset
                        mcuCommHalService.radioLoad(num - 1);
                    }

                    break;
                case SourceManager.ENTER: // ok key
                    if (key.getVisibility() == View.VISIBLE) {
                        ok.callOnClick();
                    }
                    break;
                case SourceManager.SEARCH: // EQ
                    startEQView();
                    break;
                case SourceManager.RIGHT:
                    mcuCommHalService.radioStepDown();
                    break;
                case SourceManager.LEFT:
                    mcuCommHalService.radioStepUp();
                    break;

                case SourceManager.UP: { // previous preset
                    // Presets are 1-based here and radioLoad is 0-based; stepping back from 1
                    // gives 0, which wraps to 6 and loads slot 5. An index of 0 wraps the same
                    // way.
                    int id = mcuCommHalService.getPresetIdx() - 1;
                    if (id < 1) {
                        id = 6;
                    }
                    mcuCommHalService.radioLoad(id - 1);
                    break;
                }
                case SourceManager.DOWN: { // next preset
                    // From 6 the next id 7 wraps to 1 and radioLoad(0) runs; from 3 it loads slot
                    // 3, the fourth pad.
                    int id = mcuCommHalService.getPresetIdx() + 1;
                    if (id > 6) {
                        id = 1;
                    }
                    mcuCommHalService.radioLoad(id - 1);
                    break;
                }
                case SourceManager.MENU:
                    mcuCommHalService.band();
                    break;
                case SourceManager.PLAYPAUSE:
                    // The play/pause key toggles the keypad only for one specific customerName
                    // value; for any other value, including null, it does nothing.
                    if ("SEIWA".equals(customerName)) {
                        keyShowHide();
                    }
                    break;
                case SourceManager.USER_RADIO:
                    mcuCommHalService.band();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Quick-boot power-off turns the AV source off, sets mIsQBPowerOFF and hands audio to ARM.
     * Power-on undoes this only while the flag is set, so a repeated power-on is logged and
     * ignored. A null action is ignored too.
     */
    BroadcastReceiver mQuickBootListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                Log.d(TAG, "mQuickBootListener: action is null");
                return;
            }
            if (ACTION_QB_POWERON.equals(action)) {
                if (mIsQBPowerOFF) {
                    Log.d(TAG, "mQuickBootListener: ACTION_QB_POWERON received");
                    srcToFM();
                    mIsQBPowerOFF = false;
                    mcuCommHalService.switchModeToRadio();
                } else {
                    Log.d(TAG, "mQuickBootListener: QB_POWERON have been handled.");
                }
            } else if (ACTION_QB_POWEROFF.equals(action)) {
                srcToAVOff();
                mIsQBPowerOFF = true;
                mcuCommHalService.switchModeToArm();
            }
        }
    };

    @Override
    public void onStart() {
        Log.v(TAG, "------onStart------");
        // Each onStart makes a new receiver registered for the radio service's actions and the
        // headset-client connection change, and onStop unregisters it; setActivity hands it this
        // activity.
        mbr = new MyBroadcastReceiver(this);
        mbr.registerAction("com.brimevik.action.radio.PRESET_INFO");
        mbr.registerAction("com.brimevik.action.radio.CURRENT_STATION_INFO");
        mbr.registerAction("com.brimevik.action.radio.STATUS_INFO");
        mbr.registerAction("com.brimevik.action.radio.FREQ_RANGE_INFO");
        mbr.registerAction("com.brimevik.action.radio.RESTORE_DATA");
        mbr.registerAction("com.brimevik.action.radio.TESTMODE_INFO");
        mbr.registerAction("com.brimevik.action.radio.SERVICE_OK");
        mbr.registerAction("com.brimevik.action.radio.SET_TUNER_FREQ");
        mbr.registerAction("com.brimevik.action.radio.SIGNAL");
        mbr.registerAction("com.brimevik.action.radio.RDS_INFO");
        mbr.registerAction("com.brimevik.action.radio.RDS_PSLIST");
        mbr.registerAction("com.brimevik.action.radio.RDS_CURPSNAME");
        mbr.registerAction("com.brimevik.action.radio.RDS_PTY");
        mbr.registerAction("com.brimevik.action.radio.RDS_RT");
        mbr.registerAction("android.bluetooth.headsetclient.profile.action.CONNECTION_STATE_CHANGED");
        mbr.setActivity(this);
        // Data is restored before the listeners are set, and mIsActivityStart opens mHandler only
        // after both. initEvent runs on every start and replaces the listeners set the time
        // before.
        initData();
        initEvent();
        mIsActivityStart = true;
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (DEBUG) {
            Log.d(TAG, "Hollis onRestart");
        }
        // Announces this package as the current source again; this activity's own mSourceListener
        // sees a matching SourceID and stays open.
        Intent intent4SM = new Intent(ACTION_Souce_Switch);
        intent4SM.putExtra("SourceID", ACTION_Souce_PackName);
        sendBroadcast(intent4SM);
    }

    @Override
    public void onResume() {
        Log.v(TAG, "------onResume------");
        // Selects FM through SourceManager on every resume, including the first resume after a
        // quick-boot power-off.
        srcToFM();
        if (mIsQBPowerOFF == false) {
            // Focus is requested off the main thread; the result lands in mIsAudioFocusHeld, which
            // the focus listener also writes.
            new Thread() {
                @Override
                public void run() {
                    requestAudioFocus();
                }
            }.start();
        }

        // Sends the start-up commands only when the service reports its broadcast side ready;
        // otherwise onResume sends nothing to it.
        if (mcuCommHalService.isBroadcastServiceOk() == true) {
            postOnStarMessageToMcu();
        }
        // Records this task and APP_INDEX so the PiP broadcasts can find this app.
        Settings.System.putInt(getContentResolver(), "AppTaskID", getTaskId());
        Settings.System.putInt(getContentResolver(), "index", APP_INDEX);

        super.onResume();
    }

    @Override
    public void onStop() {
        Log.v(TAG, "------onStop------");
        // Saves radio data before unregistering mbr and closing mHandler; onPause has already
        // saved once, so a full stop saves twice.
        mcuCommHalService.StoreData();
        unregisterReceiver(mbr);
        mIsActivityStart = false;
        super.onStop();
    }

    @Override
    public void onPause() {
        Log.v(TAG, "------onPause------");
        mcuCommHalService.StoreData();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "------onCreate------");

        mContext = this;
        // RadioService comes from getInstance and is given the application context; every later
        // service call in this class goes through this field.
        mcuCommHalService = RadioService.getInstance(this);
        mcuCommHalService.setContext(getApplicationContext());

        super.onCreate(savedInstanceState);

        // Announces this package as the new source before the layout is set; mSourceListener is
        // registered only later, in registerBroadcast.
        Intent intent4SM = new Intent(ACTION_Souce_Switch);
        intent4SM.putExtra("SourceID", ACTION_Souce_PackName);
        getApplicationContext().sendBroadcast(intent4SM);

        setContentView(R.layout.activity_controller);

        mTestModeList = new TestModeList();

        mTestModeFile = new FileIO(getApplicationContext(), mTestModeFileName);
        // SourceManager receives mHandler, the path by which hardware key codes reach
        // handleMessage.
        mSourceManager = new SourceManager(getApplicationContext(), mHandler);

        // initView assigns the views that initTest and initEvent (run in onStart) wire up, and it
        // fills keyNum.
        initView();
        initTest();

        registerBroadcast();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Sends a fresh msgKey1 each second while isRunning() holds; SafeStop in onDestroy ends
        // the loop, and mHandler drops ticks that arrive while the activity is stopped.
        timeThread = new SafeThread() {
            public void run() {
                Message msg;
                while (isRunning()) {

                    msg = new Message();
                    msg.what = msgKey1;
                    mHandler.sendMessage(msg);

                    SystemClock.sleep(1000);
                }
            };
        };

        timeThread.SafeStart();
    }

    /**
     * Registers the three receivers that live from onCreate to onDestroy: source switch with radio
     * end, screen change, and quick boot.
     */
    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_Souce_Switch);
        filter.addAction(RADIO_END);
        registerReceiver(mSourceListener, filter);

        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(ACTION_SCREEN_CHANGE);
        registerReceiver(mScreenChangeListener, filter1);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(ACTION_QB_POWERON);
        filter2.addAction(ACTION_QB_POWEROFF);
        registerReceiver(mQuickBootListener, filter2);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are always consumed and change the music stream with the system volume UI
        // shown; every other key goes to the default handling, whose result is returned.
        boolean bConsumed = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                Log.d(TAG, "20190516 KeyCode:VOLUME_UP");
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.d(TAG, "20190516 KeyCode:VOLUME_DOWN");
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;

            default:
                bConsumed = super.onKeyDown(keyCode, event);
                break;
        }
        return bConsumed;
    }

    /**
     * Asks for lasting music-stream focus only when it is not already held; returns whether focus
     * is held afterwards, which is false if the request was refused.
     */
    public boolean requestAudioFocus() {
        if (DEBUG) {
            Log.d(TAG, "requestAudioFocus");
        }
        if (mIsAudioFocusHeld != true) {
            int audioFocusRequest = mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            mIsAudioFocusHeld = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioFocusRequest);
        }

        return mIsAudioFocusHeld;
    }

    /**
     * Gives up focus without any check and clears the flag, so the next requestAudioFocus asks
     * again.
     */
    public void abandonAudioFocus() {
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        mIsAudioFocusHeld = false;
    }

    @Override
    public void finish() {
        super.finish();
        unregisterReceiverSafe(mScreenChangeListener);
        unregisterReceiverSafe(mSourceListener);

        srcToAVOff();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Swallows the IllegalArgumentException that unregisterReceiver throws for a receiver that is
     * not registered, so finish and onDestroy can both unregister the same receivers.
     */
    private void unregisterReceiverSafe(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Counts ACTION_UP events that no view consumed. Two within 1000 ms trigger
        // solvePipAndRotation and reset the count. For example, ups at 0 ms and 600 ms toggle,
        // while ups at 0 ms and 1500 ms make the second tap the new first one with count 1.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                count++;
                if (count == 1) {
                    firClick = System.currentTimeMillis();
                } else if (count == 2) {
                    secClick = System.currentTimeMillis();
                    if (secClick - firClick < 1000) {
                        // double tap: toggle pip / rotation
                        solvePipAndRotation();

                        Log.d(TAG, "hollis:ontouch two");
                        count = 0;
                        firClick = 0;
                    } else {
                        firClick = secClick;
                        count = 1;
                    }
                    secClick = 0;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Asks for half or full screen based on the display shape and the user_rotation setting.
     * Rotations 90 and 270 flip the width/height test used for rotation 0.
     */
    private void solvePipAndRotation() {
        ContentResolver resolver = getContentResolver();
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        int x = point.x;
        int y = point.y;
        int rotation = 0;
        String user_rotation = Settings.System.getString(resolver, Settings.System.USER_ROTATION);
        if (user_rotation != null) {
            // Integer.parseInt throws NumberFormatException if the setting holds text that is not
            // a number.
            rotation = Integer.parseInt(user_rotation);
        }
        int taskID = getTaskId();
        Intent intent = new Intent();
        // For rotation 180, or an unknown value, no action is set, but the intent is still
        // broadcast with the task id.
        switch (rotation) {
            case Surface.ROTATION_0:
                // Example at rotation 0: a 1280x720 display has x > y and asks for half screen,
                // while 720x1280 asks for full screen.
                if (x > y) {
                    intent.setAction("pip.app.half");
                } else {
                    intent.setAction("pip.app.fullscreen");
                }
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (x < y) {
                    intent.setAction("pip.app.half");
                } else {
                    intent.setAction("pip.app.fullscreen");
                }
                break;

            default:
                break;
        }
        // The same index as the "index" setting written in onResume.
        intent.putExtra("AppTaskID", taskID);
        intent.putExtra("index", APP_INDEX);
        sendBroadcast(intent);
    }

    /**
     * Both source calls delegate to the SourceManager made in onCreate, so they need onCreate to
     * have run.
     */
    public void srcToAVOff() {
        mSourceManager.srcToAVOff();
    }

    public void srcToFM() {
        mSourceManager.srcToFM();
    }

    private void initTest() {

        // step_up calls radioSeekDec and step_down calls radioSeekAdd, the same calls mHandler
        // makes for PREV_TRACK and NEXT_TRACK.
        mBt_step_up = (Button) findViewById(R.id.step_up);
        mBt_step_up.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "you click the key:step up");
                mcuCommHalService.radioSeekDec();
            }
        });

        mBt_step_down = (Button) findViewById(R.id.step_down);
        mBt_step_down.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "you click the key:step down");
                mcuCommHalService.radioSeekAdd();
            }
        });

    }

    public void clearPreset(String[] arrPreset, String desc) {
    }

    /**
     * Redraws only when the band differs from the cached pre_bandidx or the cache is -1. FM1..FM3
     * show the RDS panel according to supportRDS, and AM1/AM2 always hide it; any other index is
     * cached but changes nothing on screen.
     */
    public void SetBandButton() {
        int i = getBandIdx();

        if ((pre_bandidx == i) && (-1 != pre_bandidx)) {
            return;
        }

        pre_bandidx = i;

        if (i == RadioService.radioBand_FM1) {
            mBtBand.setText(getResources().getString(R.string.fm1));
            showHideRDS(supportRDS);
        }
        if (i == RadioService.radioBand_FM2) {
            mBtBand.setText(getResources().getString(R.string.fm2));
            showHideRDS(supportRDS);
        }
        if (i == RadioService.radioBand_FM3) {
            mBtBand.setText(getResources().getString(R.string.fm3));
            showHideRDS(supportRDS);
        }
        if (i == RadioService.radioBand_AM1) {
            mBtBand.setText(getResources().getString(R.string.am1));
            showHideRDS(false);
        }
        if (i == RadioService.radioBand_AM2) {
            mBtBand.setText(getResources().getString(R.string.am2));
            showHideRDS(false);
        }

    }


    /**
     * Clears all six pads, then selects pad i for i in 1..6; any other index, such as 0, leaves
     * none selected. Like SetBandButton, it skips the work when the index equals the cached one.
     */
    public void SetPresetHighLight() {
        int i = getPresetIdx();

        if ((pre_presetidx == i) && (-1 != pre_presetidx)) {
            return;
        }

        pre_presetidx = i;

        mPpad1.setSelected(false);
        mPpad2.setSelected(false);
        mPpad3.setSelected(false);
        mPpad4.setSelected(false);
        mPpad5.setSelected(false);
        mPpad6.setSelected(false);
        if (i == 1) {
            mPpad1.setSelected(true);
        }
        if (i == 2) {
            mPpad2.setSelected(true);
        }
        if (i == 3) {
            mPpad3.setSelected(true);
        }
        if (i == 4) {
            mPpad4.setSelected(true);
        }
        if (i == 5) {
            mPpad5.setSelected(true);
        }
        if (i == 6) {
            mPpad6.setSelected(true);
        }
    }

    /**
     * Shows six consecutive entries of arrPreset from a band offset: FM1 and AM1 read 0..5, FM2
     * and AM2 read 6..11, and FM3 reads 12..17, so the array needs 18 entries while FM3 is active.
     * An unknown band keeps offset 0.
     */
    public void UpdatePresetList(String[] arrPreset, String desc) {
        Log.d(TAG, "20190530 UpdatePresetList()");
        int offSet = 0;

        if (getBandIdx() == RadioService.radioBand_FM1) {
            offSet = 0;
            Log.d(TAG, "20190530 Current band is FM1");
        } else if (getBandIdx() == RadioService.radioBand_FM2) {
            offSet = 6;
            Log.d(TAG, "20190530 Current band is FM2");
        } else if (getBandIdx() == RadioService.radioBand_FM3) {
            offSet = 12;
            Log.d(TAG, "20190530 Current band is FM3");
        } else if (getBandIdx() == RadioService.radioBand_AM1) {
            offSet = 0;
            Log.d(TAG, "20190530 Current band is AM1");
        } else if (getBandIdx() == RadioService.radioBand_AM2) {
            offSet = 6;
            Log.d(TAG, "20190530 Current band is AM2");
        }

        mPfreq1.setText(arrPreset[offSet]);
        Log.d(TAG, "20190530 preset1 =" + arrPreset[offSet]);
        offSet++;
        mPfreq2.setText(arrPreset[offSet]);
        Log.d(TAG, "20190530 preset2 =" + arrPreset[offSet]);

        offSet++;
        mPfreq3.setText(arrPreset[offSet]);
        Log.d(TAG, "20190530 preset3 =" + arrPreset[offSet]);
        offSet++;
        mPfreq4.setText(arrPreset[offSet]);
        Log.d(TAG, "20190530 preset4 =" + arrPreset[offSet]);
        offSet++;
        mPfreq5.setText(arrPreset[offSet]);
        Log.d(TAG, "20190530 preset5 =" + arrPreset[offSet]);
        offSet++;
        mPfreq6.setText(arrPreset[offSet]);
        Log.d(TAG, "20190530 preset6 =" + arrPreset[offSet]);

        // Every pad gets the same desc text; setupPresets then blanks it on pads that have an RDS
        // name.
        mPdesc1.setText(desc);
        mPdesc2.setText(desc);
        mPdesc3.setText(desc);
        mPdesc4.setText(desc);
        mPdesc5.setText(desc);
        mPdesc6.setText(desc);

        // RDS names overwrite the frequencies just written; the highlight and a save to the
        // service follow.
        setupPresets();
        SetPresetHighLight();

        mcuCommHalService.StoreData();
    }

    /**
     * A null info keeps the previous names. The new array needs at least six entries, because
     * setupPresets reads indices 0 to 5.
     */
    public void UpdateRDSList(RDSListInfo rdsListInfo) {
        if (rdsListInfo != null) {
            rdsPsNameList = rdsListInfo.getPsNameListString();
        }
        setupPresets();

        mcuCommHalService.StoreData();
    }

    /**
     * psName must be non-null. A blank name or an AM band leaves the current PS text unchanged,
     * unlike updateCurrFreq, which clears it.
     */
    public void setCurPsName(String psName) {
        if (!psName.trim().isEmpty() && getBandIdx() < RadioService.radioBand_AM1) {
            currFreqPs.setText(psName.trim());
            currFreqPs.init();
            currFreqPs.startScroll();
        }
    }

    /**
     * With PTY on, pty indexes the 32-entry RDS_PTY table, so it must be 0..31; with PTY off, the
     * label is emptied.
     */
    public void setPty(byte pty) {
        if (PTY_FUN == ON) {
            mPTY.setText(RDS_PTY[pty]);
        } else {
            mPTY.setText("");
        }

    }

    /**
     * Maps PTY code n to list row n - 1 because the picker omits "None"; code 0 leaves the
     * selection unchanged.
     */
    public void setUserPty(byte pty) {
        if (pty - 1 >= 0){
            mPtyListAdapter.setSelect(pty - 1);
            mPtyListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * strRT must be non-null; the scroller is re-initialised and restarted for each new text.
     */
    public void setRT(String strRT) {
        mRdsText.setText(strRT.trim());
        mRdsText.init();
        mRdsText.startScroll();
    }

    /**
     * Each non-blank name replaces that pad's frequency text and clears its description; null or
     * blank slots keep what UpdatePresetList wrote.
     */
    public void setupPresets() {
        Log.d(TAG, "20190530 setupPresets()");
        if (rdsPsNameList[0] != null && !rdsPsNameList[0].trim().isEmpty()) {
            mPfreq1.setText(rdsPsNameList[0]);
            Log.d(TAG, "20190530 preset1 =" + rdsPsNameList[0]);
            mPdesc1.setText("");
        }

        if (rdsPsNameList[1] != null && !rdsPsNameList[1].trim().isEmpty()) {
            mPfreq2.setText(rdsPsNameList[1]);
            Log.d(TAG, "20190530 preset2 =" + rdsPsNameList[1]);
            mPdesc2.setText("");
        }

        if (rdsPsNameList[2] != null && !rdsPsNameList[2].trim().isEmpty()) {
            mPfreq3.setText(rdsPsNameList[2]);
            Log.d(TAG, "20190530 preset3 =" + rdsPsNameList[2]);
            mPdesc3.setText("");
        }

        if (rdsPsNameList[3] != null && !rdsPsNameList[3].trim().isEmpty()) {
            mPfreq4.setText(rdsPsNameList[3]);
            Log.d(TAG, "20190530 preset4 =" + rdsPsNameList[3]);
            mPdesc4.setText("");
        }

        if (rdsPsNameList[4] != null && !rdsPsNameList[4].trim().isEmpty()) {
            mPfreq5.setText(rdsPsNameList[4]);
            Log.d(TAG, "20190530 preset5 =" + rdsPsNameList[4]);
            mPdesc5.setText("");
        }

        if (rdsPsNameList[5] != null && !rdsPsNameList[5].trim().isEmpty()) {
            mPfreq6.setText(rdsPsNameList[5]);
            Log.d(TAG, "20190530 preset6 =" + rdsPsNameList[5]);
            mPdesc6.setText("");
        }
    }

    private void initEvent() {

        // Each wheel value is truncated to int and sent straight to setFreq, with no check against
        // the cached range.
        TuneWheel tuneWheel = (TuneWheel) findViewById(R.id.tunewheel);
        tuneWheel.setState(true);
        tuneWheel.setValueChangeListener(new TuneWheel.OnValueChangeListener() {
            @Override
            public void onValueChange(float newCurrent) {

                mcuCommHalService.setFreq((int) newCurrent);

            }
        });

        mBtAS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "you click the key:as");
                mcuCommHalService.radioAs();
            }
        });

        // long click on a preset stores the current station
        mPpad1.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Saves to slot 0, the same 0-based index radioLoad uses, then spins the pad.
                // Returning false leaves the long press unconsumed, so on release the pad's click
                // listener also runs and loads that slot; pads 2..6 below behave the same for
                // slots 1..5.
                mcuCommHalService.radioSave(0);
                presetSetRotate(mPpad1);

                return false;
            }
        });

        mPpad2.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mcuCommHalService.radioSave(1);
                presetSetRotate(mPpad2);

                return false;
            }
        });

        mPpad3.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mcuCommHalService.radioSave(2);
                presetSetRotate(mPpad3);

                return false;
            }
        });

        mPpad4.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mcuCommHalService.radioSave(3);
                presetSetRotate(mPpad4);

                return false;
            }
        });

        mPpad5.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mcuCommHalService.radioSave(4);
                presetSetRotate(mPpad5);

                return false;
            }
        });

        mPpad6.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mcuCommHalService.radioSave(5);
                presetSetRotate(mPpad6);

                return false;
            }
        });

        mPpad1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pads 1..6 load slots 0..5; the highlight is not changed here.
                mcuCommHalService.radioLoad(0);

                Log.d(TAG, "you click the key preset1");
            }
        });

        mPpad2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mcuCommHalService.radioLoad(1);
                Log.d(TAG, "you click the key preset2");
            }
        });

        mPpad3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mcuCommHalService.radioLoad(2);
                Log.d(TAG, "you click the key preset3");
            }
        });

        mPpad4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mcuCommHalService.radioLoad(3);
                Log.d(TAG, "you click the key preset4");
            }
        });

        mPpad5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mcuCommHalService.radioLoad(4);
                Log.d(TAG, "you click the key preset5");
            }
        });

        mPpad6.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mcuCommHalService.radioLoad(5);
                Log.d(TAG, "you click the key preset6");
            }
        });

        mBtNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "you click the key:next");
                // Next calls radioStepDown and Last calls radioStepUp, the same mapping mHandler
                // uses for RIGHT and LEFT.
                mcuCommHalService.radioStepDown();
            }
        });

        mBtLast.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "you click the key:last");
                mcuCommHalService.radioStepUp();

            }
        });

        mBtLast.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Each long press on Last creates a new UpdateManager and starts its update check.
                mUpdateManager = new UpdateManager(mContext);
                mUpdateManager.checkUpdateInfo();

                return false;
            }
        });

        mBtBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "you click the key:back");
                // Tells the picture-in-picture side that this app is ending, then calls finish,
                // which also ends the process.
                Intent intent = new Intent("pip.app.end");
                sendBroadcast(intent);
                finish();

            }
        });

        mBtTestItemAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Walks the items cyclically: past the last of TestModeItem.values() it returns to
                // 0, and the Dec button wraps from 0 to the last.
                mTestModeList.mCurrentIdx++;
                if (mTestModeList.mCurrentIdx > TestModeItem.values().length - 1) {
                    mTestModeList.mCurrentIdx = 0;
                }
                DisplayInfo(mTestModeList.mCurrentIdx);

            }
        });

        mBtTestItemDec.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTestModeList.mCurrentIdx--;
                if (mTestModeList.mCurrentIdx < 0) {
                    mTestModeList.mCurrentIdx = TestModeItem.values().length - 1;
                }
                DisplayInfo(mTestModeList.mCurrentIdx);
            }
        });

        mBtTestValueAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int idx = mTestModeList.mCurrentIdx;
                // Values wrap within 0..255 so each fits one byte: 255 + 1 gives 0. The whole
                // value array is then saved to the file and sent to the service, so both always
                // receive every item, not just the changed one.
                int num = mTestModeList.get(idx).getValue();
                num += 1;
                if (num > 255) {
                    num = 0;
                }
                mTestModeList.get(idx).setValue(num);
                byte[] array = new byte[TestModeItem.values().length];
                mTestModeList.getValueArray(array);
                mTestModeFile.save(array);
                mcuCommHalService.radioTestModeInfo(array);
                DisplayInfo(mTestModeList.mCurrentIdx);
            }
        });

        mBtTestValueDec.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int idx = mTestModeList.mCurrentIdx;
                int num = mTestModeList.get(idx).getValue();
                num -= 1;
                // Below 0 wraps to 255, mirroring the add button; saving, sending and redrawing
                // follow in the same order.
                if (num < 0) {
                    num = 255;
                }
                mTestModeList.get(idx).setValue(num);
                byte[] array = new byte[TestModeItem.values().length];
                mTestModeList.getValueArray(array);
                mTestModeFile.save(array);
                mcuCommHalService.radioTestModeInfo(array);
                DisplayInfo(mTestModeList.mCurrentIdx);
            }
        });

        mBtTestExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideLayout_testMode();
            }
        });

        mBtTestDefault.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Asks the service to restore all defaults; the displayed values and the file are
                // not changed here.
                mcuCommHalService.radioTestModeKey(TestModeCmd.TEST_MODE_ALL_DEFAULT);
            }
        });

        mBtHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "you click the key:home");
                // Starts the home screen; this activity is left without being finished.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);

                startActivity(intent);
            }
        });

        mBtBand.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "you click the key:band");
                mcuCommHalService.band();
            }
        });

        mBtDx.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Flips isdx and sends the new state, so from the initial true the first press
                // sends false.
                if (isdx) {
                    isdx = false;
                    mcuCommHalService.radioLocDx(isdx);

                } else {
                    isdx = true;
                    mcuCommHalService.radioLocDx(isdx);

                }

            }
        });
        // long click on DX opens the test mode
        mBtDx.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The test panel opens on a long press of DX; returning false lets the click
                // listener also run on release, which flips DX.
                showLayout_testMode();
                return false;
            }

        });

        menuPTY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPtyList();
            }
        });

        mBtEq.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startEQView();
            }
        });

        mPtylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List row n stands for PTY code n + 1 because RDS_PTY's "None" is left out; the
                // highlight moves at once, before any reply.
                mcuCommHalService.setPtyTyte((byte) (position + 1));
                mPtyListAdapter.setSelect(position);
                mPtyListAdapter.notifyDataSetChanged();

            }
        });

        mBtAF.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends the opposite of the cached AF bit; button text and indicators change only
                // when updateRDSInfo next runs with new bits. The PTY, REG and TA buttons below
                // work the same way.
                mcuCommHalService.rdsAF((AF_FUN == OFF) ? ON : OFF);
            }
        });

        mBtPTY.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mcuCommHalService.rdsPTY((PTY_FUN == OFF) ? ON : OFF);
            }
        });

        mBtREG.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mcuCommHalService.rdsREG((REG_FUN == OFF) ? ON : OFF);
            }
        });

        mTraffic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mcuCommHalService.rdsTA((TA_FUN == OFF) ? ON : OFF);
            }
        });

        // Consumes touches on the settings panel so they do not fall through to onTouchEvent and
        // count toward a double tap.
        setLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Layout-facing entry that takes any view; a non-null view must be a FrameLayout whose child
     * at index 2 is a TextView.
     */
    public void pd(View v) {
        if (v != null) {
            setColor((FrameLayout) v);
        }

    }

    /**
     * Adds v to slowList once, repaints child 2 of every remembered layout in the nome colour,
     * then gives v's child the pd colour, so only the latest layout stands out.
     */
    private void setColor(FrameLayout v) {
        if (!slowList.contains(v))
            slowList.add(v);
        for (FrameLayout fm : slowList) {
            TextView tt = (TextView) fm.getChildAt(2);
            tt.setTextColor(getResources().getColor(R.color.nome));
        }
        TextView tts = (TextView) v.getChildAt(2);
        tts.setTextColor(getResources().getColor(R.color.pd));
    }

    /**
     * Rotates about the pad's centre; fillAfter keeps the end state after the animation finishes.
     */
    private void presetSetRotate(RelativeLayout pad) {
        final float cX = pad.getWidth() / 2f;
        final float cY = pad.getHeight() / 2f;
        final RotateAnimation r = new RotateAnimation(cX, cY, true);
        if (r != null) {
            r.setFillAfter(true);
            pad.startAnimation(r);
        }
    }

    /**
     * Runs on every onStart: clears the band and preset caches so the next calls redraw, loads the
     * test-mode values from the file into the list and the panel, then asks the service to restore
     * its data.
     */
    private void initData() {

        pre_presetidx = -1;
        pre_bandidx = -1;
        SetPresetHighLight();

        byte[] array = new byte[TestModeItem.values().length];
        mTestModeFile.read(array);
        updateInfoList(array);

        mcuCommHalService.RestoreData();
    }

    private void initView() {
        mFl = (FrameLayout) findViewById(R.id.rl_foot);
        mFlTop = (FrameLayout) findViewById(R.id.fl_top);
        mFlBottom = (FrameLayout) findViewById(R.id.fl_bottom);
        mTime = (TextView) findViewById(R.id.tv_time);
        mBtNext = (Button) findViewById(R.id.bt_next);
        mBtAS = (Button) findViewById(R.id.bt_as);
        mBtBack = (Button) findViewById(R.id.bt_back);
        mBtBand = (Button) findViewById(R.id.bt_band);
        mBtDx = (Button) findViewById(R.id.bt_dx);
        mBtEq = (Button) findViewById(R.id.bt_eq);
        mBtHome = (Button) findViewById(R.id.bt_home);
        mBtLast = (Button) findViewById(R.id.bt_last);
        mBtRule = (Button) findViewById(R.id.bt_rule_switch);
        mBtTestItemAdd = (Button) findViewById(R.id.btnTestItemAdd);
        mBtTestItemDec = (Button) findViewById(R.id.btnTestItemDec);
        mBtTestValueAdd = (Button) findViewById(R.id.btnTestValueAdd);
        mBtTestValueDec = (Button) findViewById(R.id.btnTestValueDec);
        mBtTestExit = (Button) findViewById(R.id.btnTestExit);
        mBtTestDefault = (Button) findViewById(R.id.btnTestDefault);

        mTvFreqDesc = (TextView) findViewById(R.id.tv_freq_desc);

        mTestItem = (TextView) findViewById(R.id.textTestItemName);
        mTestValue = (TextView) findViewById(R.id.textTestValue);

        slowList = new ArrayList<FrameLayout>();

        mPpad1 = (RelativeLayout) findViewById(R.id.preset1_pd);
        mPpad2 = (RelativeLayout) findViewById(R.id.preset2_pd);
        mPpad3 = (RelativeLayout) findViewById(R.id.preset3_pd);

        mPpad4 = (RelativeLayout) findViewById(R.id.preset4_pd);
        mPpad5 = (RelativeLayout) findViewById(R.id.preset5_pd);
        mPpad6 = (RelativeLayout) findViewById(R.id.preset6_pd);

        mPfreq1 = (TextView) findViewById(R.id.preset1_freq);
        mPfreq2 = (TextView) findViewById(R.id.preset2_freq);

        mPfreq3 = (TextView) findViewById(R.id.preset3_freq);

        mPfreq4 = (TextView) findViewById(R.id.preset4_freq);
        mPfreq5 = (TextView) findViewById(R.id.preset5_freq);
        mPfreq6 = (TextView) findViewById(R.id.preset6_freq);

        mPdesc1 = (TextView) findViewById(R.id.preset1_desc);
        mPdesc2 = (TextView) findViewById(R.id.preset2_desc);
        mPdesc3 = (TextView) findViewById(R.id.preset3_desc);
        mPdesc4 = (TextView) findViewById(R.id.preset4_desc);
        mPdesc5 = (TextView) findViewById(R.id.preset5_desc);
        mPdesc6 = (TextView) findViewById(R.id.preset6_desc);

        mALTestMode = (AbsoluteLayout) findViewById(R.id.ll_testmode);

        tune_scale_slider = (FrameLayout) findViewById(R.id.tune_scale_slider);
        // This activity's onTouch consumes every touch on the slider.
        tune_scale_slider.setOnTouchListener(this);

        // Slot n gets the digit-n button, replacing the nulls the field initializer put there.
        keyNum[0] = (Button) findViewById(R.id.key0);
        keyNum[1] = (Button) findViewById(R.id.key1);
        keyNum[2] = (Button) findViewById(R.id.key2);
        keyNum[3] = (Button) findViewById(R.id.key3);
        keyNum[4] = (Button) findViewById(R.id.key4);
        keyNum[5] = (Button) findViewById(R.id.key5);
        keyNum[6] = (Button) findViewById(R.id.key6);
        keyNum[7] = (Button) findViewById(R.id.key7);
        keyNum[8] = (Button) findViewById(R.id.key8);
        keyNum[9] = (Button) findViewById(R.id.key9);
        ok = (Button) findViewById(R.id.ok);
        del = (Button) findViewById(R.id.bt_del);

        exit = (Button) findViewById(R.id.exit);
        key = (FrameLayout) findViewById(R.id.key);
        input = (TextView) findViewById(R.id.tv_input);
        afm = (TextView) findViewById(R.id.tv_afm);
        setLayout = (LinearLayout) findViewById(R.id.setlayout);
        set_exit = (Button) findViewById(R.id.set_exit);
        list_exit = (Button) findViewById(R.id.list_exit);
        list_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the PTY list only when it is visible; other states are left as they are.
                if (ptyListLayout.getVisibility() == View.VISIBLE)
                    ptyListLayout.setVisibility(View.INVISIBLE);
            }
        });

        auto_seek = (Button) findViewById(R.id.auto_seek);
        mode = (Button) findViewById(R.id.mode);
        menuPTY = (RelativeLayout) findViewById(R.id.pty_list);
        mBtAF = (Button) findViewById(R.id.bt_af);
        mBtPTY = (Button) findViewById(R.id.bt_pty);
        mBtREG = (Button) findViewById(R.id.bt_reg);
        currFreqPs = (AutoScrollTextView) findViewById(R.id.curr_freq_ps);

        mPTY = (TextView) findViewById(R.id.tv_pty);
        mRdsText = (AutoScrollTextView) findViewById(R.id.rds_text);

        ptylistView = LayoutInflater.from(this).inflate(R.layout.pty_list, null);
        mPtyWindow = new PopupWindow(ptylistView, 495, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPtyWindow.setContentView(ptylistView);

        ptyListLayout = (RelativeLayout) findViewById(R.id.pty_list_layout);
        mPtylist = (ListView) findViewById(R.id.lv_pty_list);
        // The picker holds RDS_PTY without entry 0, so it has 31 rows.
        mPtyListAdapter = new ListAdapter(this, Arrays.copyOfRange(RDS_PTY, 1, RDS_PTY.length));
        mPtylist.setAdapter(mPtyListAdapter);
        mTraffic = (Button) findViewById(R.id.bt_traffic);

        mSignal = (ImageView) findViewById(R.id.signal);

        mTAStatus = (TextView) findViewById(R.id.tv_ta);
        mAFStatus = (TextView) findViewById(R.id.tv_af);
        mREGStatus = (TextView) findViewById(R.id.tv_reg);
        mRDSSettings = (LinearLayout) findViewById(R.id.rds_settings);

    }

    private void showLayout_testMode() {

        // Values are reloaded from file before the panel shows. The service gets
        // TEST_MODE_ENTER on show, TEST_MODE_EXIT on hide, and TEST_MODE_ALL_DEFAULT from the
        // default button.
        byte[] array = new byte[TestModeItem.values().length];
        mTestModeFile.read(array);
        updateInfoList(array);
        mcuCommHalService.radioTestModeKey(TestModeCmd.TEST_MODE_ENTER);
        mALTestMode.clearAnimation();
        mALTestMode.setVisibility(View.VISIBLE);

    }

    /**
     * Sends TEST_MODE_EXIT before hiding; the values stay as last saved.
     */
    private void hideLayout_testMode() {
        mcuCommHalService.radioTestModeKey(TestModeCmd.TEST_MODE_EXIT);
        mALTestMode.clearAnimation();
        mALTestMode.setVisibility(View.GONE);
    }

    /**
     * Tears down in order: clock thread, SourceManager, the three receivers (ones already
     * unregistered are ignored), AV source off, audio focus, then the service.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "------onDestroy------");

        super.onDestroy();

        if (timeThread != null) {
            timeThread.SafeStop();
            timeThread = null;
        }
        if (mSourceManager != null) {
            mSourceManager.onDestory();
        }

        unregisterReceiverSafe(mScreenChangeListener);
        unregisterReceiverSafe(mSourceListener);
        unregisterReceiverSafe(mQuickBootListener);

        srcToAVOff();
        abandonAudioFocus();

        mcuCommHalService.onDestory();
    }

    /**
     * Puts the service in radio mode, asks it for its data and sends the test-mode values read
     * from the file, so the service starts with what the test panel last stored.
     */
    public void postOnStarMessageToMcu()
    {
        mcuCommHalService.switchModeToRadio();
        mcuCommHalService.radioRequestData();

        byte[] value = new byte[TestModeItem.values().length];
        mTestModeFile.read(value);
        mcuCommHalService.radioTestModeInfo(value);
    }

    public void updatePresetList(String[] arrPreset, String desc, int presetIdx) {
    }

    public void updatePresetList(int presetIdx) {
    }

    /**
     * Digits 0..9 map to their images, and 10 maps to the dom image placed between the whole and
     * fractional digits; any other value falls back to num_0.
     */
    public int getFreqNumId(int num) {
        int numId = R.drawable.num_0;
        switch (num) {
            case 0:
                numId = R.drawable.num_0;
                break;
            case 1:
                numId = R.drawable.num_1;
                break;
            case 2:
                numId = R.drawable.num_2;
                break;
            case 3:
                numId = R.drawable.num_3;
                break;
            case 4:
                numId = R.drawable.num_4;
                break;
            case 5:
                numId = R.drawable.num_5;
                break;
            case 6:
                numId = R.drawable.num_6;
                break;
            case 7:
                numId = R.drawable.num_7;
                break;
            case 8:
                numId = R.drawable.num_8;
                break;
            case 9:
                numId = R.drawable.num_9;
                break;
            case 10:
                numId = R.drawable.dom;
                break;
        }

        return numId;
    }


    /**
     * Shows the PS name on FM bands when it is non-blank and clears it otherwise, then rebuilds
     * the digit-image readout and moves the tune wheel to currFreq.
     */
    public void updateCurrFreq(int currFreq, boolean isBandChange, String psName) {
        // show the PS name of the current station
        if (psName != null && !psName.trim().isEmpty() && getBandIdx() < RadioService.radioBand_AM1) {
            currFreqPs.setText(psName);
            currFreqPs.init();
            currFreqPs.startScroll();
        } else {
            currFreqPs.setText(""); //clear the lastField PS
            currFreqPs.init();
            currFreqPs.startScroll();
        }

        // show the current frequency as digit images
        int wholeNum = 0, tenthNum = 0, hundredthNum = 0, thousandNum = 0;
        int wanNum = 0, qianwanNum = 0;
        int freqNumId = R.drawable.num_0;

        LinearLayout freq_layout = (LinearLayout) findViewById(R.id.curr_freq_layout);
        LinearLayout.LayoutParams LP_FW = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView freq_position_0 = new ImageView(this);
        ImageView freq_position_1 = new ImageView(this);
        ImageView freq_position_2 = new ImageView(this);
        ImageView freq_position_3 = new ImageView(this);
        ImageView freq_position_4 = new ImageView(this);
        ImageView freq_position_5 = new ImageView(this);

        freq_position_0.setAdjustViewBounds(true);
        freq_position_1.setAdjustViewBounds(true);
        freq_position_2.setAdjustViewBounds(true);
        freq_position_3.setAdjustViewBounds(true);
        freq_position_4.setAdjustViewBounds(true);
        freq_position_5.setAdjustViewBounds(true);

        // Old images are removed first, so each call draws the readout from scratch with new
        // ImageViews.
        freq_layout.removeAllViews();

        // Below 1000, a full blank digit and a blank dot pad the left, then three digits follow,
        // so 531 shows 5, 3, 1.
        if (currFreq < 1000) {
            wholeNum = currFreq / 100;
            tenthNum = (currFreq - wholeNum * 100) / 10;
            hundredthNum = currFreq - wholeNum * 100 - tenthNum * 10;

            freq_position_4.setLayoutParams(LP_FW);
            freq_position_4.setImageResource(R.drawable.num_empty);
            freq_layout.addView(freq_position_4);
            freq_position_5.setLayoutParams(LP_FW);
            freq_position_5.setImageResource(R.drawable.dom_empty);
            freq_layout.addView(freq_position_5);

            freq_position_0.setLayoutParams(LP_FW);
            freqNumId = getFreqNumId(wholeNum);
            freq_position_0.setImageResource(freqNumId);
            freq_layout.addView(freq_position_0);
            freq_position_1.setLayoutParams(LP_FW);
            freqNumId = getFreqNumId(tenthNum);
            freq_position_1.setImageResource(freqNumId);
            freq_layout.addView(freq_position_1);
            freq_position_2.setLayoutParams(LP_FW);
            freqNumId = getFreqNumId(hundredthNum);
            freq_position_2.setImageResource(freqNumId);
            freq_layout.addView(freq_position_2);
        } else if (currFreq < 6500) {
            // From 1000 to 6499, half-width blanks come first, then four digits, so 1602 shows 1,
            // 6, 0, 2.
            wholeNum = currFreq / 1000;
            tenthNum = (currFreq - wholeNum * 1000) / 100;
            hundredthNum = (currFreq - wholeNum * 1000 - tenthNum * 100) / 10;
            thousandNum = currFreq - wholeNum * 1000 - tenthNum * 100 - hundredthNum * 10;

            freq_position_4.setLayoutParams(LP_FW);
            freq_position_4.setImageResource(R.drawable.num_empty_half);
            freq_layout.addView(freq_position_4);
            freq_position_5.setLayoutParams(LP_FW);
            freq_position_5.setImageResource(R.drawable.dom_empty_half);
            freq_layout.addView(freq_position_5);

            freq_position_0.setLayoutParams(LP_FW);
            freqNumId = getFreqNumId(wholeNum);
            freq_position_0.setImageResource(freqNumId);
            freq_layout.addView(freq_position_0);
            freq_position_1.setLayoutParams(LP_FW);
            freqNumId = getFreqNumId(tenthNum);
            freq_position_1.setImageResource(freqNumId);
            freq_layout.addView(freq_position_1);
            freq_position_2.setLayoutParams(LP_FW);
            freqNumId = getFreqNumId(hundredthNum);
            freq_position_2.setImageResource(freqNumId);
            freq_layout.addView(freq_position_2);
            freq_position_3.setLayoutParams(LP_FW);
            freqNumId = getFreqNumId(thousandNum);
            freq_position_3.setImageResource(freqNumId);
            freq_layout.addView(freq_position_3);
        } else if (currFreq < 10000) {
            // From 6500 to 9999, one half blank comes first, then two digits, the dom image (index
            // 10) and two digits; 9810 gives 9, 8, dom, 1, 0.
            wholeNum = currFreq / 1000;
            tenthNum = (currFreq - wholeNum * 1000) / 100;
            hundredthNum = 10;
            thousandNum = (currFreq - wholeNum * 1000 - tenthNum * 100) / 10;
            wanNum = currFreq - wholeNum * 1000 - tenthNum * 100 - thousandNum * 10;

            freq_position_5.setLayoutParams(LP_FW);
            freq_position_5.setImageResource(R.drawable.num_empty_half);
            freq_layout.addView(freq_position_5);

            freq_position_0.setLayoutParams(LP_FW);
            freqNumId = getFreqNumId(wholeNum);
            freq_position_0.setImageResource(freqNumId);
            freq_layout.addView(freq_position_0);
            freq_position_1.setLayoutParams(LP_FW);
            freqNumId = getFreqNumId(tenthNum);
            freq_position_1.setImageResource(freqNumId);
            freq_layout.addView(freq_position_1);
            freq_position_2.setLayoutParams(LP_FW);
            freqNumId = getFreqNumId(hundredthNum);
            freq_position_2.setImageResource(freqNumId);
            freq_layout.addView(freq_position_2);
            freq_position_3.setLayoutParams(LP_FW);
            freqNumId = getFreqNumId(thousandNum);
            freq_position_3.setImageResource(freqNumId);
            freq_layout.addView(freq_position_3);
            freq_position_4.setLayoutParams(LP_FW);
            freqNumId = getFreqNumId(wanNum);
            freq_position_4.setImageResource(freqNumId);
            freq_layout.addView(freq_position_4);
        } else if (currFreq <= 10800) {
            // From 10000 to 10800 the layout is three digits, dom, then two digits; 10250 gives 1,
            // 0, 2, dom, 5, 0. Larger values leave the layout empty, though the wheel still moves.
            wholeNum = currFreq / 10000;
            tenthNum = (currFreq - wholeNum * 10000) / 1000;
            hundredthNum = (currFreq - wholeNum * 10000 - tenthNum * 1000) / 100;
            thousandNum = 10;
            wanNum = (currFreq - wholeNum * 10000 - tenthNum * 1000 - hundredthNum * 100) / 10;
            qianwanNum = currFreq - wholeNum * 10000 - tenthNum * 1000 - hundredthNum * 100
                    - wanNum * 10;

            freq_position_0.setLayoutParams(LP_FW);
            freqNumId = getFreqNumId(wholeNum);
            freq_position_0.setImageResource(freqNumId);
            freq_layout.addView(freq_position_0);
            freq_position_1.setLayoutParams(LP_FW);
            freqNumId = getFreqNumId(tenthNum);
            freq_position_1.setImageResource(freqNumId);
            freq_layout.addView(freq_position_1);
            freq_position_2.setLayoutParams(LP_FW);
            freqNumId = getFreqNumId(hundredthNum);
            freq_position_2.setImageResource(freqNumId);
            freq_layout.addView(freq_position_2);
            freq_position_3.setLayoutParams(LP_FW);
            freqNumId = getFreqNumId(thousandNum);
            freq_position_3.setImageResource(freqNumId);
            freq_layout.addView(freq_position_3);
            freq_position_4.setLayoutParams(LP_FW);
            freqNumId = getFreqNumId(wanNum);
            freq_position_4.setImageResource(freqNumId);
            freq_layout.addView(freq_position_4);
            freq_position_5.setLayoutParams(LP_FW);
            freqNumId = getFreqNumId(qianwanNum);
            freq_position_5.setImageResource(freqNumId);
            freq_layout.addView(freq_position_5);
        }

        // move the tune wheel to the current frequency
        TuneWheel tuneWheel = (TuneWheel) findViewById(R.id.tunewheel);
        tuneWheel.setValue(currFreq);
    }

    public void updateCurrFreq(int currFreq, boolean isBandChange, int min,
                               int max, int step) {

    }

    /**
     * These accessors only forward to the service; getBandIdx is read again on each call, so
     * band-dependent code always sees the service's current band.
     */
    public String getFreqString(int freq) {
        return mcuCommHalService.GetFreqString(freq);
    }

    public int getCurrFreq() {
        return mcuCommHalService.GetCurrFreq();
    }

    public byte getBandIdx() {
        return mcuCommHalService.getBandIdx();
    }

    public byte getPresetIdx() {
        return mcuCommHalService.getPresetIdx();
    }

    public void setFreq(int freq) {
        mcuCommHalService.setFreq(freq);
    }

    public void sendSetFreqCmd(int freq) {
        mcuCommHalService.sendBroadcastSetFreq(freq);
    }

    public int getFreqStep() {
        return mcuCommHalService.getStep();
    }

    /**
     * Expects at least one byte per TestModeItem. Each byte is read unsigned (& 0xff), so a stored
     * 0xFF shows as 255, not -1. The current item is then redrawn.
     */
    public void updateInfoList(byte[] array) {
        for (int i = 0; i < TestModeItem.values().length; i++) {
            mTestModeList.get(i).setValue(array[i] & 0xff);
        }
        int idx = mTestModeList.mCurrentIdx;
        DisplayInfo(idx);
    }

    /**
     * The label is 1-based: index 0 out of 12 items reads "1/12: " followed by the item name.
     */
    public void DisplayInfo(int idx) {
        String str = (idx + 1) + "/" + TestModeItem.values().length + ": "
                + mTestModeList.get(idx).getName();
        mTestItem.setText(str);
        str = "" + mTestModeList.get(idx).getValue();
        mTestValue.setText(str);
    }

    /**
     * Opens the EQ activity in the settings package from the application context, which is why
     * FLAG_ACTIVITY_NEW_TASK is needed.
     */
    private void startEQView() {
        Log.d(TAG, "startEQView");
        ComponentName cn = new ComponentName("com.android.settings", "com.brimevik.EQ.EQ");
        Intent intent = new Intent();
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    /**
     * Passes the ranges to the wheel and caches them; updateKeyHightLight and setSearch read only
     * these cached limits, so the keypad needs this to have run.
     */
    public void setTuneWheelInfo(int minFMFreq, int maxFMFreq, int fmStep, int minAMFreq,
                                 int maxAMFreq, int amStep) {
        TuneWheel tuneWheel = (TuneWheel) findViewById(R.id.tunewheel);
        tuneWheel.setRangInfo(minFMFreq, maxFMFreq, fmStep, minAMFreq, maxAMFreq, amStep);
        this.maxFmFreq = maxFMFreq;
        this.minFmFreq = minFMFreq;
        this.maxAmFreq = maxAMFreq;
        this.minAmFreq = minAMFreq;
        this.fmStep = fmStep;
        this.amStep = amStep;
    }

    /**
     * After the default back handling, it also switches the AV source off.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mSourceManager.srcToAVOff();
    }

    /**
     * Handles the settings panel toggle, keypad digits, delete, OK, auto seek and mode. Each digit
     * key appends to freq and recomputes which keys stay enabled.
     */
    public void click(View v) { // 模拟输入
        switch (v.getId()) {
            case R.id.bt_settings:
            case R.id.set_exit:
                if (setLayout.getVisibility() == View.VISIBLE) {
                    setLayout.setVisibility(View.GONE);
                }
                else {
                    setLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.bt_keyboard:
            case R.id.exit:
                keyShowHide();
                break;
            case R.id.bt_del:
                // Removes one digit, or two when fmStep is not 5, freq ends in 0 and has more than
                // three digits, so an appended 0 goes with the digit before it: "9810" becomes
                // "98". Recomputing with isinput false avoids appending that 0 again.
                int len = freq.length();
                if (!freq.equals("")) {
                    if (len > 1) {
                        if (fmStep != 5 && freq.endsWith("0") && len > 3) {
                            freq = freq.substring(0, len - 2);
                        } else {
                            freq = freq.substring(0, len - 1);
                        }

                    } else freq = "";
                    updateKeyHightLight(false);
                }

                break;
            case R.id.key1:
                freq = freq + "1";
                updateKeyHightLight(true);

                break;
            case R.id.key2:
                freq = freq + "2";
                updateKeyHightLight(true);
                break;
            case R.id.key3:
                freq = freq + "3";
                updateKeyHightLight(true);
                break;
            case R.id.key4:
                freq = freq + "4";
                updateKeyHightLight(true);
                break;
            case R.id.key5:
                freq = freq + "5";
                updateKeyHightLight(true);
                break;
            case R.id.key6:
                freq = freq + "6";
                updateKeyHightLight(true);
                break;
            case R.id.key7:
                freq = freq + "7";
                updateKeyHightLight(true);
                break;
            case R.id.key8:
                freq = freq + "8";
                updateKeyHightLight(true);
                break;
            case R.id.key9:
                freq = freq + "9";
                updateKeyHightLight(true);
                break;
            case R.id.key0:
                freq = freq + "0";
                updateKeyHightLight(true);
                break;
            case R.id.ok:
                goSearCh();
                break;
            case R.id.auto_seek:
                Log.d(TAG, "you click the key autoseek");
                mcuCommHalService.radioAs();
                break;
            case R.id.mode:
                Log.d(TAG, "you click the key mode");
                // Same toggle as the DX button: flip isdx, then send it.
                if (isdx) {
                    isdx = false;
                    mcuCommHalService.radioLocDx(isdx);
                } else {
                    isdx = true;
                    mcuCommHalService.radioLocDx(isdx);
                }
                break;

        }

    }

    private void goSearCh() {
        int bandIdx = getBandIdx();
        if (!freq.equals("")) {
            int currentFreq = Integer.parseInt(freq);
            // Scaling applies only on the FM bands (index below 3), and brings typed values to the
            // display unit: "981" becomes 9810 and "98" becomes 9800. Other input is sent as
            // typed.
            if (bandIdx < RadioService.radioBand_AM1 && currentFreq <= 1080 && currentFreq >= 760)
                currentFreq = currentFreq * 10;
            else if (bandIdx < RadioService.radioBand_AM1 && currentFreq >= 76 && currentFreq <= 108)
                currentFreq = currentFreq * 100;

            mcuCommHalService.setFreq(currentFreq);
        }
        // The keypad always closes after OK, and closing it also empties freq.
        keyShowHide();
    }

    /**
     * Closing empties freq. Opening shows freq in the input label and enables the keys allowed for
     * it.
     */
    private void keyShowHide() {
        if (key.getVisibility() == View.VISIBLE) {
            key.setVisibility(View.GONE);
            freq = "";

        } else {
            key.setVisibility(View.VISIBLE);
            setSearch();
            updateKeyHightLight(true);
        }
    }

    /**
     * Disables all ten keys, then enables only the digits that can still lead to a frequency
     * within the cached limits, given the digits already in freq. With isinput true it may also
     * complete freq with trailing zeros, and it ends by refreshing the input label.
     */
    private void updateKeyHightLight(boolean isinput) {
        int bandIdx = getBandIdx();
        int f;
        if (freq.equals("")) f = -1;
        else f = Integer.parseInt(freq);
        int flength = freq.length();

        for (Button key : keyNum) {
            key.setEnabled(false);
        }

        // The FM limits need at least four digits (max) and three (min), or substring throws; with
        // 8750..10800 this gives fmax1..fmax4 = 1, 0, 8, 0 and fmin1..fmin3 = 8, 7, 5.
        if (bandIdx < RadioService.radioBand_AM1) {
            // digits of the FM range limits
            int fmax1 = Integer.parseInt(String.valueOf(maxFmFreq).substring(0, 1));
            int fmin1 = Integer.parseInt(String.valueOf(minFmFreq).substring(0, 1));
            int fmax2 = Integer.parseInt(String.valueOf(maxFmFreq).substring(1, 2));
            int fmin2 = Integer.parseInt(String.valueOf(minFmFreq).substring(1, 2));
            int fmax3 = Integer.parseInt(String.valueOf(maxFmFreq).substring(2, 3));
            int fmin3 = Integer.parseInt(String.valueOf(minFmFreq).substring(2, 3));
            int fmax4 = Integer.parseInt(String.valueOf(maxFmFreq).substring(3, 4));

            // First digit, with range 8750..10800: fmax1 (1) is not above fmin1 (8), so keys 8, 9
            // and 1 light.
            if (f < 0) {
                if (fmax1 > fmin1) {
                    for (int i = fmin1; i <= fmax1; i++) {
                        keyNum[i].setEnabled(true);
                    }
                } else {
                    for (int i = fmin1; i < 10; i++) {
                        keyNum[i].setEnabled(true);
                    }
                    keyNum[fmax1].setEnabled(true);
                }
            } else if (flength == 1) {
                // Second digit: after 1 only keys 0..fmax2 (just 0), after 8 only keys 7..9, and
                // after any other first digit all keys.
                if (f == fmax1) {
                    for (int i = 0; i <= fmax2; i++) {
                        keyNum[i].setEnabled(true);
                    }
                } else if ((f == fmin1)) {
                    for (int i = fmin2; i < 10; i++) {
                        keyNum[i].setEnabled(true);
                    }
                } else {
                    for (int i = 0; i < 10; i++) {
                        keyNum[i].setEnabled(true);
                    }
                }
            } else if (flength == 2) {
                // Third digit: after 10 keys 0..8, after 87 keys 5..9, otherwise all keys.
                if (f / 10 == fmax1 && f % 10 == fmax2) {
                    for (int i = 0; i <= fmax3; i++) {
                        keyNum[i].setEnabled(true);
                    }
                } else if ((f / 10 == fmin1 && f % 10 == fmin2)) {
                    for (int i = fmin3; i < 10; i++) {
                        keyNum[i].setEnabled(true);
                    }
                } else {
                    for (int i = 0; i < 10; i++) {
                        keyNum[i].setEnabled(true);
                    }
                }
            } else if (flength == 3) {
                // Fourth digit: 108 allows keys 0..fmax4; 100..107 allow all keys; with fmStep 5,
                // anything else below 1080, such as 981, allows only 0 and 5. Otherwise no key
                // stays lit.
                if (f / 100 == fmax1 && f / 10 % 10 == fmax2 && f % 100 == fmax3) {
                    for (int i = 0; i <= fmax4; i++) {
                        keyNum[i].setEnabled(true);
                    }
                } else if (f < fmax1 * 100 + fmax2 * 10 + fmax3) { // for the
                    // 98.9
                    // input
                    for (int i = 0; i < 10; i++) {
                        keyNum[i].setEnabled(true);
                    }
                } else if (fmStep == 5 && f < fmax1 * 1000 + fmax2 * 100 + fmax3 * 10 + fmax4) {
                    keyNum[0].setEnabled(true);
                    keyNum[5].setEnabled(true);
                }
            } else if (flength == 4) {
                // With fmStep 5, a four-digit value below 1080 still allows 0 or 5, and exactly
                // 1080 allows 0; values such as 9815 leave every key off.
                if (fmStep == 5 && f < fmax1 * 1000 + fmax2 * 100 + fmax3 * 10 + fmax4) {
                    keyNum[0].setEnabled(true);
                    keyNum[5].setEnabled(true);
                } else if (fmStep == 5 && f == fmax1 * 1000 + fmax2 * 100 + fmax3 * 10 + fmax4)
                    keyNum[0].setEnabled(true);
            }

            // Completion step: with fmStep other than 5, a value within minFmFreq/10..maxFmFreq/10
            // gets one 0 and locks all keys, so "981" becomes "9810"; if the max is a round
            // hundred above 10000, its first three digits get "00", so "108" becomes "10800".
            if (isinput && fmStep == 5 && fmax1 > 1 && f == maxFmFreq) {
                keyNum[0].setEnabled(false);
            } else if (isinput && fmStep != 5 && fmax1 > 1 && f == maxFmFreq / 10) {
                freq = freq + "0";
                keyNum[0].setEnabled(false);
            } else if (isinput && fmStep != 5) {
                if (f >= minFmFreq / 10 && f <= maxFmFreq / 10) {
                    freq = freq + "0";
                    for (int i = 0; i < 10; i++) {
                        keyNum[i].setEnabled(false);
                    }
                } else if (maxFmFreq > 10000 && maxFmFreq % 100 == 0 && f == maxFmFreq / 100) {
                    freq = freq + "00";
                    keyNum[0].setEnabled(false);
                }
            } else if (isinput && fmStep == 5) {
                // With fmStep 5, freq is completed only on reaching maxFmFreq/10 or, for a round
                // max above 10000, its first three digits; other values wait for a typed 0 or 5.
                if (f == maxFmFreq / 10) {
                    freq = freq + "0";
                    keyNum[0].setEnabled(false);
                } else if (maxFmFreq > 10000 && maxFmFreq % 100 == 0 && f == maxFmFreq / 100) {
                    freq = freq + "00";
                    keyNum[0].setEnabled(false);
                }
            }
        } else {
            // AM first digits are fixed to 1 and 5..9, not taken from the limits. With 531..1602:
            // after 5 keys 3..9, after 1 keys 0..6; after 16 only 0, after 53 keys 1..9; 160
            // allows 0..2, and other values from 100 to 199 allow all keys.
            int amax1 = maxAmFreq / 1000;
            int amin1 = minAmFreq / 100;
            int amax2 = maxAmFreq / 100 % 10;
            int amin2 = minAmFreq / 10 % 10;
            int amax3 = maxAmFreq % 100 / 10;
            int amin3 = minAmFreq % 10;
            if (f < 0) {
                for (int i = 5; i <= 9; i++) {
                    keyNum[i].setEnabled(true);
                }
                keyNum[1].setEnabled(true);
            } else if (flength == 1) {
                if (f == 5) {
                    for (int i = amin2; i <= 9; i++) {
                        keyNum[i].setEnabled(true);
                    }
                } else if ((f == 1)) {
                    for (int i = 0; i <= amax2; i++) {
                        keyNum[i].setEnabled(true);
                    }
                } else {
                    for (int i = 0; i <= 9; i++) {
                        keyNum[i].setEnabled(true);
                    }
                }
            } else if (flength == 2) {
                if (f == maxAmFreq / 100) {
                    for (int i = 0; i <= amax3; i++) {
                        keyNum[i].setEnabled(true);
                    }
                } else if ((f == minAmFreq / 10)) {
                    for (int i = amin3; i <= 9; i++) {
                        keyNum[i].setEnabled(true);
                    }
                } else {
                    for (int i = 0; i <= 9; i++) {
                        keyNum[i].setEnabled(true);
                    }
                }
            } else if (flength == 3 && f / 100 == 1) {
                if (f == maxAmFreq / 10) {
                    for (int i = 0; i <= maxAmFreq % 10; i++) {
                        keyNum[i].setEnabled(true);
                    }
                } else {
                    for (int i = 0; i <= 9; i++) {
                        keyNum[i].setEnabled(true);
                    }
                }
            }
        }
        setSearch();
    }

    /**
     * Shows freq in the input label with a dot placed by value: "98" stays 98, "981" shows 98.1,
     * "9810" shows 98.10, "1080" shows 108.0 and "10800" shows 108.00. Empty input parses as -1
     * and shows nothing, and AM input shows as typed.
     */
    private void setSearch() {
        int bandIdx = getBandIdx();
        int s;

        if (freq.equals("")) s = -1;
        else s = Integer.parseInt(freq);
        Log.d(TAG, "hollis:" + freq);
        String l = "", r = "";
        switch (bandIdx) {
            case RadioService.radioBand_FM1:
            case RadioService.radioBand_FM2:
            case RadioService.radioBand_FM3:
                afm.setText("FM:");
                if (s <= 108) {
                    l = freq;
                    r = "";
                } else if (s >= minFmFreq / 10 && s < 1000) {
                    l = freq.substring(0, 2);
                    r = freq.substring(2, 3);
                } else if (s >= minFmFreq && s < 10000) {
                    l = freq.substring(0, 2);
                    r = freq.substring(2, 4);
                } else if (s >= 1000 && s <= 1080) {
                    l = freq.substring(0, 3);
                    r = freq.substring(3, 4);
                } else if (s >= 10000 && s <= maxFmFreq) {
                    l = freq.substring(0, 3);
                    r = freq.substring(3, 5);
                }
                break;
            case RadioService.radioBand_AM1:
            case RadioService.radioBand_AM2:
                afm.setText("AM:");
                l = freq;
                r = "";
                break;
        }
        if (r.equals("")) input.setText(l);
        else input.setText(l + "." + r);

    }

    private void showPtyList() {
        ptyListLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Levels 0..5 pick one of four images (0; 1-2; 3-4; 5); any other value keeps the current
     * image.
     */
    public void setSignal(int signalStrength) {
        switch (signalStrength) {
            case 0:
                mSignal.setBackgroundResource(R.drawable.signal_1);
                break;
            case 1:
            case 2:
                mSignal.setBackgroundResource(R.drawable.signal_2);
                break;
            case 3:
            case 4:
                mSignal.setBackgroundResource(R.drawable.signal_3);
                break;
            case 5:
                mSignal.setBackgroundResource(R.drawable.signal_4);
                break;
        }

    }

    /**
     * When shown, each indicator follows its cached bit: PTY uses INVISIBLE so it keeps its space,
     * and the others use GONE. Hiding hides the panel and every indicator, whatever the bits are.
     */
    public void showHideRDS(boolean isShow) {
        if (isShow) {
            mRDSSettings.setVisibility(View.VISIBLE);

            if (PTY_FUN == ON)
                mPTY.setVisibility(View.VISIBLE);
            else
                mPTY.setVisibility(View.INVISIBLE);

            if (AF_FUN == ON)
                mAFStatus.setVisibility(View.VISIBLE);
            else
                mAFStatus.setVisibility(View.GONE);

            if (REG_FUN == ON)
                mREGStatus.setVisibility(View.VISIBLE);
            else
                mREGStatus.setVisibility(View.GONE);

            if (TA_FUN == ON)
                mTAStatus.setVisibility(View.VISIBLE);
            else
                mTAStatus.setVisibility(View.GONE);

            mRdsText.setVisibility(View.VISIBLE);
        } else {
            mRDSSettings.setVisibility(View.INVISIBLE);
            mTAStatus.setVisibility(View.GONE);
            mAFStatus.setVisibility(View.GONE);
            mREGStatus.setVisibility(View.GONE);
            mPTY.setVisibility(View.GONE);
            mRdsText.setVisibility(View.GONE);
        }
    }

    /**
     * Decodes value bits 2 (AF), 3 (TA), 4 (PTY), 6 (REG) and 7 (TA icon); for example, 0x94 sets
     * AF, PTY and the TA icon, with TA and REG off. The cached bits then drive the button labels
     * and indicators, and nothing happens unless supportRDS is true.
     */
    public void updateRDSInfo(byte idx, byte value) {
        if (supportRDS) {
            Log.d(TAG, "20190530 supportRDS=" + supportRDS);
            showHideRDS(true);

            AF_FUN = getBit(value, 2);
            TA_FUN = getBit(value, 3);
            PTY_FUN = getBit(value, 4);
            REG_FUN = getBit(value, 6);

            TA_ICON = getBit(value, 7);

            mBtAF.setText((AF_FUN == ON) ? "ON" : "OFF");

            mBtPTY.setText((PTY_FUN == ON) ? "ON" : "OFF");

            mBtREG.setText((REG_FUN == ON) ? "ON" : "OFF");

            if (PTY_FUN == ON)
                mPTY.setVisibility(View.VISIBLE);
            else
                mPTY.setVisibility(View.INVISIBLE);

            if (AF_FUN == ON)
                mAFStatus.setVisibility(View.VISIBLE);
            else
                mAFStatus.setVisibility(View.GONE);

            if (REG_FUN == ON)
                mREGStatus.setVisibility(View.VISIBLE);
            else
                mREGStatus.setVisibility(View.GONE);

            if (TA_FUN == ON) {
                mTraffic.setText("ON");
                mTAStatus.setVisibility(View.VISIBLE);
            } else {
                mTraffic.setText("OFF");
                mTAStatus.setVisibility(View.GONE);
            }

            // The TA indicator colour reflects bit 7: ta_active when it is set, ta_on otherwise.
            if (TA_ICON == ON)
                mTAStatus.setTextColor(getResources().getColor(R.color.ta_active));
            else
                mTAStatus.setTextColor(getResources().getColor(R.color.ta_on));
        }
    }

    public void setASStatus(boolean status) {
    }

    public void setPSStatus(boolean status) {
    }

    public void setBandScanStatus(boolean status) {
    }

    /**
     * Masking with 1 after the shift makes the sign of a negative byte harmless: 0x94 as a byte is
     * -108, and (-108 >> 7) & 1 is 1.
     */
    byte getBit(byte value, int i) {
        return (byte) ((value >> i) & 0x01);
    }

    /**
     * Static, so callers need no activity instance; returns the same flag that SetBandButton and
     * updateRDSInfo read.
     */
    public static boolean getSupportRDS() {
        return supportRDS;
    }

    /**
     * Reads a system property by reflection on android.os.SystemProperties.get(key, def); any
     * failure is logged and def is returned.
     */
    public String getSystemPropString(String Key, String def) {
        Method getStringPropMethod = null;
        String strValue = def;
        try {
            if (getStringPropMethod == null) {
                Class c = Class.forName("android.os.SystemProperties");
                getStringPropMethod = c.getMethod("get", String.class, String.class);
            }
            strValue = (String) getStringPropMethod.invoke(null, Key, def);
        } catch (Exception ex) {
            Log.e(TAG, "Reflect error: " + ex.toString());
        }
        return strValue;
    }
}
