/*
 * Opens the no-SD-card screen in a new task when external media is unmounted. Other actions are
 * ignored.
 */
package com.jalvoto.gallery.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalvoto.gallery.ActivityNoSdCard;

public class ReceiverSdCard extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("11111","32323232");
		// NEW_TASK is added because the receiver context is not an activity.
		if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			context.startActivity(new Intent(context, ActivityNoSdCard.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

		}

	}
}
