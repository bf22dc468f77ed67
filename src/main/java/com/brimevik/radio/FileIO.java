package com.brimevik.radio;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One private file of the app, written and read as a whole byte array.
 */
public class FileIO {
    private static final String TAG = "FileIO";

    private Context mContext;
    private String mName;

    public FileIO(Context context, String name) {
        mContext = context;
        mName = name;
    }

    public void save(byte[] data) {
        try (FileOutputStream out = mContext.openFileOutput(mName, Context.MODE_PRIVATE)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "save " + mName, e);
        }
    }

    /**
     * Fills data from the file; with no file, data keeps what it holds.
     */
    public void read(byte[] data) {
        try (FileInputStream in = mContext.openFileInput(mName)) {
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, mName + " not saved yet");
        } catch (IOException e) {
            Log.e(TAG, "read " + mName, e);
        }
    }
}
