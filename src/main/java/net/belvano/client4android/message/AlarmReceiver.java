/*
 * Turns a broadcast's title and content extras into a notification that plays sound and vibrates.
 */
package net.belvano.client4android.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import util.IdGenerator;

import java.util.HashMap;
import java.util.Map;

import util.PushUtil;

/**
 * The reminder that a silent push sets (MyFirebaseMessagingService): a notification from its title
 * and content.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the keys displayNotification reads are filled; with no msgPath or pushType, a tap
		// opens SplashActivity at the bare site URL. A fresh id keeps each reminder from replacing
		// the last one.
		Map<String, String> msg = new HashMap<>();
		msg.put("contentTitle", intent.getStringExtra("title"));
		msg.put("message", intent.getStringExtra("content"));
		msg.put("tickerText", intent.getStringExtra("title"));
		PushUtil.displayNotification(context, msg, IdGenerator.getID(), true, true);
	}
}
