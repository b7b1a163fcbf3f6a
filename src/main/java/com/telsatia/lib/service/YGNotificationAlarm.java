package com.telsatia.lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telsatia.lib.R;
import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.ws.model.NotificationArray;
import com.telsatia.lib.ws.model.NotificationObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequest.IWSRequestCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fired by the daily alarm that YGAlarmInitializer schedules: asks the platform for the latest
 * notifications and posts those newer than the last one posted. A tap starts YGAppLauncher with
 * the notification's launch action; clearing it tells YGAppLauncher too.
 */
public class YGNotificationAlarm extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final YGApplication app = (YGApplication) context.getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				app.getRequestFactory().createRequestGetNotifications(new IWSRequestCallback() {
					public void receivedResponse(WSRequest request) {
						postNotifications(app, (JSONArray) request.getResult());
						Looper.myLooper().quit();
					}

					public void receivedError(WSRequest request) {
						Looper.myLooper().quit();
					}
				}).submit();
				Looper.loop();
			}
		}.start();
	}

	private static void postNotifications(YGApplication app, JSONArray result)
	{
		if (result == null) {
			return;
		}
		Preferences prefs = app.getPreferences();
		long latest = prefs.getLatestNotificationTime();
		long newest = latest;
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationArray notifications = new NotificationArray(result);
		for (int i = 0; i < notifications.length(); i++) {
			NotificationObject notification = notifications.get(i);
			if (notification == null || notification.getTimeCreated() <= latest) {
				continue;
			}
			manager.notify(notification.getId(), buildNotification(app, notification));
			newest = Math.max(newest, notification.getTimeCreated());
		}
		if (newest > latest) {
			prefs.setLatestNotificationTime(newest);
		}
	}

	private static Notification buildNotification(YGApplication app, NotificationObject notification)
	{
		int id = notification.getId();
		int icon = R.drawable.notif_icon_default;
		String iconName = notification.getIconName();
		if (iconName != null) {
			int named = app.getResources().getIdentifier("notif_icon_" + iconName, "drawable", app.getPackageName());
			if (named != 0) {
				icon = named;
			}
		}
		String title = notification.getAppName();
		if (title == null || notification.getType() == NotificationObject.NOTIFICATION_TYPE_SYSTEM) {
			title = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
		}
		JSONObject launch = notification.toJSON().optJSONObject(NotificationObject.ACTION_KEY);

		Intent click = new Intent(app, YGAppLauncher.class);
		click.setAction(YGAppLauncher.ACTION_LAUNCH);
		click.putExtra(YGAppLauncher.USER_ACTION, YGAppLauncher.USER_ACTION_CLICK);
		click.putExtra(YGAppLauncher.NOTIFICATION_ID, id);
		click.putExtra(YGAppLauncher.NOTIFICATION_TYPE, notification.getType());
		if (launch != null) {
			click.putExtra(YGAppLauncher.ACTION_DATA, launch.toString());
		}
		Intent clear = new Intent(app, YGAppLauncher.class);
		clear.putExtra(YGAppLauncher.USER_ACTION, YGAppLauncher.USER_ACTION_CLEAR);
		clear.putExtra(YGAppLauncher.NOTIFICATION_ID, id);
		clear.putExtra(YGAppLauncher.NOTIFICATION_TYPE, notification.getType());

		return new Notification.Builder(app)
			.setSmallIcon(icon)
			.setContentTitle(title)
			.setContentText(notification.getMessage())
			.setWhen(notification.getTimeCreated())
			.setAutoCancel(true)
			.setContentIntent(PendingIntent.getService(app, id * 2, click, PendingIntent.FLAG_UPDATE_CURRENT))
			.setDeleteIntent(PendingIntent.getService(app, id * 2 + 1, clear, PendingIntent.FLAG_UPDATE_CURRENT))
			.build();
	}
}
