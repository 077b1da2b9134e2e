/*
 * Starts PushService when a broadcast arrives while a network is connected, and ignores broadcasts
 * with no connection. A boot-completed broadcast sends RESET and then NETRESET; any other
 * broadcast sends NETRESET only.
 */
package com.plugin.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityAlarmReceiver extends BroadcastReceiver {
	
	/**
	 * 判断是否有网络连接
	 */
	public boolean hasNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, so null counts as
		// offline.
		return netInfo != null && netInfo.isConnected();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(hasNetwork(context)) {
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				Intent startSrv = new Intent(context, PushService.class);
				startSrv.putExtra("CMD", PushService.Cmd.RESET);
				context.startService(startSrv);
			}
			Intent startSrv = new Intent(context, PushService.class);
			startSrv.putExtra("CMD", PushService.Cmd.NETRESET);
			context.startService(startSrv);
		}
	}
}
