/*
 * Binds to the source manager service and, once connected, registers an input callback and keys 3
 * and 4 for app ID 0, then requests source 0. Key presses reach the callback on a binder thread
 * and are passed to the Handler as message codes. They are passed on only while the shared
 * inCourentSource flag is set, and srcTo sets it only for a request of source 0. srcTo and the
 * force commands do nothing while mService is null; onDestory unregisters the callback and
 * unbinds.
 */
package com.brimevik.radio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brimevik.sourcemanager.IInputCb;
import com.brimevik.sourcemanager.ISourceManagerService;

public class SourceManager {
	/**
	 * 源管理相关变量定义
	 * 
	 */
	private static final String TAG = "RadioSoruceManager";

	public static final int SRC_IN = 1011;
	public static final int SRC_OUT = 1012;

	public static final int NEXT_TRACK = 1013;
	public static final int PREV_TRACK = 1014;
	public static final int USER_RADIO = 1033;

	/**
	 * The digit codes are consecutive, so digit d is sent as NUM0 + d.
	 */
	public static final int NUM0 = 1015;
	public static final int NUM1 = 1016;
	public static final int NUM2 = 1017;
	public static final int NUM3 = 1018;
	public static final int NUM4 = 1019;
	public static final int NUM5 = 1020;
	public static final int NUM6 = 1021;
	public static final int NUM7 = 1022;
	public static final int NUM8 = 1023;
	public static final int NUM9 = 1024;
	public static final int ENTER = 1025;

	public static final int SEARCH = 1026;
	public static final int RIGHT = 1027;
	public static final int LEFT = 1028;
	public static final int UP = 1029;
	public static final int DOWN = 1030;
	public static final int MENU = 1031;
	public static final int PLAYPAUSE = 1032;

	public static final int SCMD_EXT_EVENT_IN = 1115;
	public static final int SCMD_EXT_EVENT_OUT = 1116;

	/** 客户端 app ID */
	private final static byte appId = 0;

	/**binder 相关变量*/

	private ISourceManagerService mService = null;


	/**
	 * Static, so it is shared by every SourceManager in the process; it is true only after the
	 * last srcTo that succeeded asked for appId.
	 */
	private static boolean inCourentSource = false;


	public SourceManager(Context ctx) {
		context = ctx;
	}
	/**
	 * Binds at once; the one-argument constructor sets no handler and binds only if onCreate is
	 * called later.
	 */
	public SourceManager(Context ctx,Handler handler) {
		context = ctx;
		this.handler=handler;
		onCreate();
	}
	private IInputCb.Stub inputCb = new IInputCb.Stub() {
		@Override
		public void key(int keycode) throws RemoteException {
			// Keys are dropped while another source is active, and codes not listed below are
			// dropped too.
			if(inCourentSource){
			switch (keycode) {
				case 2:
					handler.sendEmptyMessage(PLAYPAUSE);
					break;
				case 3:
					Log.d(TAG, "Rx Key: NEXT_TRACK");
					handler.sendEmptyMessage(NEXT_TRACK);
					break;
				case 4:
					Log.d(TAG, "Rx Key: PREV_TRACK");
					handler.sendEmptyMessage(PREV_TRACK);
					break;
				case -107://菜单
					handler.sendEmptyMessage(MENU);
					break;
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
					// Example: code 38 gives digit 3 and message 38 - 35 + 1015 = 1018, which is
					// NUM3.
					Log.d(TAG, "Rx Key:NUM "+(keycode - 35));
					handler.sendEmptyMessage(keycode - 35 + NUM0);
					break;
					
				case 56://搜索
					handler.sendEmptyMessage(SEARCH);
					break;
				case 54://OK
					handler.sendEmptyMessage(ENTER);
					break;
				case 20:
					handler.sendEmptyMessage(LEFT);
					break;
				case 21:
					handler.sendEmptyMessage(RIGHT);
					break;
				case 18:
					handler.sendEmptyMessage(UP);
					break;
				case 19:
					handler.sendEmptyMessage(DOWN);
					break;
					
				case 93://MEDIA
					handler.sendEmptyMessage(USER_RADIO);
					break;	
			}
			}
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected");
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected");

			mService = ISourceManagerService.Stub.asInterface(service);
			try {
				mService.registerInputCb(inputCb);

				registerKeys();

			} catch (RemoteException e) {
				// A failure here skips registerKeys, but the source request below still runs.
				Log.e(TAG, "", e);
			}
			// 启动时申请焦点
			srcTo(appId);
		}
	};

	private Handler handler;

	private Context context;

	private boolean isAudioReady = false;


	public void onCreate() {
		Log.d(TAG, " onCreate   " + ISourceManagerService.class.getName());

		// The action is the interface's full class name and the package is fixed, so only a
		// service in that package can match; BIND_AUTO_CREATE starts it if it is not running.
		final Intent intent = new Intent(ISourceManagerService.class.getName());
		intent.setPackage("com.brimevik.sourcemanager");
		context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	private void registerKeys() {
		try {
			mService.registerKey(appId, new byte[] { 3, 4 });
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}


	/**
	 * 申请音源
	 */
	public void requestSourceToMusic() {
		Log.d(TAG, "requestSourceToPhone");
	}

	/**
	 * 通知后台强制获取焦点
	 */
	public void ForcePushPhone() {
		if (mService != null) {
			try {
				mService.uiccCmd(appId, (byte) -55, (byte)2);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 通知后台取消强制获取焦点
	 */
	public void CancelForcePushPhone() {
		if (mService != null) {
			try {
				// Differs from ForcePushPhone only in the last argument, 0 instead of 2.
				mService.uiccCmd(appId, (byte) -55, (byte)0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * 关闭主音频
	 */
	public void srcToAVOff() {
		// 0xff is not appId, so after this request inCourentSource is false and keys are dropped.
		srcTo((byte) 0xff);
	}


	public void srcToFM() {
		// 0x00 equals appId, so this request sets inCourentSource true and key forwarding resumes.
		srcTo((byte) 0x00);
	}

	private void srcTo(byte source) {
		if (mService != null) {
			try {
				Log.d(TAG, "srcTo ->" + source);
				mService.sourceReq(appId, source);
				// Runs only if sourceReq did not throw, so a failed request leaves the flag
				// unchanged.
				inCourentSource = (source == appId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void onDestory() {
		if (mService != null) {
			try {
				mService.unregisterInputCb(inputCb);

			} catch (RemoteException e) {
				Log.e(TAG, "", e);
			}
		}
		// Unbinds even if the service never connected or unregistering threw.
		context.unbindService(mConnection);
	}
}
