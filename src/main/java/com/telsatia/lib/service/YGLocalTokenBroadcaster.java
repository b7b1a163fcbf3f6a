package com.telsatia.lib.service;

import android.content.Intent;

import com.telsatia.lib.app.YGApplication;

/**
 * Tells the other platform apps on the device this app's local token, so that unregistered apps
 * can share one token (YGBroadcastReceiver adopts it there).
 */
public class YGLocalTokenBroadcaster extends Thread
{
	private final YGApplication mApp;
	private final String mToken;

	public YGLocalTokenBroadcaster(YGApplication app, String token)
	{
		mApp = app;
		mToken = token;
	}

	@Override
	public void run()
	{
		if (mToken == null) {
			return;
		}
		Intent intent = new Intent(YGApplication.ACTION_UPDATE_LOCAL_TOKEN);
		intent.putExtra("AppId", mApp.getAppId());
		intent.putExtra("YoinkToken", mToken);
		mApp.sendBroadcast(intent, YGBroadcastReceiver.PERMISSION_PLAYER_INFO);
	}
}
