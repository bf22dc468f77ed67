/*
 * Offers, downloads and installs a new radio APK. checkUpdateInfo asks first, and its Download
 * button calls showDownloadDialog, which shows a progress dialog that cannot be cancelled and
 * starts mDownApkRunnable on a new thread. That thread reads the address from Settings.System,
 * streams the reply into Radio.apk under the app's external files directory and reports through
 * mHandler: progress updates, then either DOWN_OVER, which dismisses the dialog and starts the
 * installer, or DOWN_FAILED, which dismisses it and shows a toast. The worker and the handler
 * share the progress and mApkFile fields.
 */
package com.brimevik.radio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks whether to download a new version of the radio, downloads the APK with a progress dialog
 * and hands it to the package installer.
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";

    /** Settings.System string with the address the APK is downloaded from. */
    public static final String UPDATE_URL_SETTING = "radio_update_url";

    private static final String APK_NAME = "Radio.apk";

    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    private static final int DOWN_FAILED = 3;

    private Context mContext;
    private Dialog mDownloadDialog;
    private ProgressBar mProgress;
    private int progress;
    private File mApkFile;

    /**
     * Built with no looper argument, so it runs messages on the thread that created this object,
     * which must have a looper; the dialog and progress bar are touched there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    // Reads the shared progress field, not a message argument, so several queued
                    // updates all show the latest value.
                    mProgress.setProgress(progress);
                    break;
                case DOWN_OVER:
                    mDownloadDialog.dismiss();
                    installApk();
                    break;
                case DOWN_FAILED:
                    mDownloadDialog.dismiss();
                    Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    private Runnable mDownApkRunnable = new Runnable() {
        @Override
        public void run() {
            String url = Settings.System.getString(mContext.getContentResolver(), UPDATE_URL_SETTING);
            if (url == null || url.isEmpty()) {
                mHandler.obtainMessage(DOWN_FAILED, "No update address is set").sendToTarget();
                return;
            }
            try {
                // A malformed address or failed connection throws an IOException subclass and ends
                // in the DOWN_FAILED branch below, as a non-200 reply does.
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                // -1 when the server sends no length; then no progress is posted.
                int length = conn.getContentLength();
                mApkFile = new File(mContext.getExternalFilesDir(null), APK_NAME);
                try (InputStream is = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(mApkFile)) {
                    byte[] buf = new byte[4096];
                    int count = 0;
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        count += n;
                        if (length > 0) {
                            // The long multiply keeps count * 100 from overflowing int: 5000 of
                            // 10000 bytes gives 50.
                            progress = (int) (count * 100L / length);
                            mHandler.sendEmptyMessage(DOWN_UPDATE);
                        }
                    }
                }
                // Sent only after the try-with-resources block has closed the file, so the
                // installer gets the whole APK.
                mHandler.sendEmptyMessage(DOWN_OVER);
            } catch (IOException e) {
                Log.e(TAG, "download " + url, e);
                mHandler.obtainMessage(DOWN_FAILED, "The update could not be downloaded").sendToTarget();
            }
        }
    };

    public UpdateManager(Context context) {
        mContext = context;
    }

    public void checkUpdateInfo() {
        new AlertDialog.Builder(mContext)
                .setTitle("Radio update")
                .setMessage("A new version of the radio can be downloaded. Download it now?")
                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showDownloadDialog();
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }

    private void showDownloadDialog() {
        View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        // Not cancellable, so it closes only through DOWN_OVER or DOWN_FAILED.
        mDownloadDialog = new AlertDialog.Builder(mContext)
                .setTitle("Downloading the radio update")
                .setView(v)
                .setCancelable(false)
                .show();
        // Started after mProgress and mDownloadDialog are set, since the handler uses both.
        new Thread(mDownApkRunnable).start();
    }

    private void installApk() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(mApkFile), "application/vnd.android.package-archive");
        // Needed because mContext need not be an Activity, and starting an activity from any other
        // context requires a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
    }
}
