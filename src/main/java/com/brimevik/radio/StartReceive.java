/*
 * Checks each broadcast's action string and starts the Radio activity only on an exact match; any
 * other action only writes the log line.
 */
package com.brimevik.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Opens the Radio activity when the Brimevik.action.BOOT_RADIO broadcast arrives.
 */
public class StartReceive extends BroadcastReceiver {

	       @Override  
	       public void onReceive(Context context, Intent intent) {  
	                    Log.d("Radio Start Brocast", "onReceive-------------");
	                    if (intent.getAction().equals("Brimevik.action.BOOT_RADIO")) {  
	                         Intent i = new Intent(context, Radio.class);    
	                        // A receiver has no activity task of its own, so starting an activity
	                        // from its context needs FLAG_ACTIVITY_NEW_TASK.
	                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                        context.startActivity(i);                                                
	                   }  

	       }

	       public static void main(String[] args) {}
	}
