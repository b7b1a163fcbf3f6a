/*
 * Handles a tap on a notification, or its clearing, sent as a start command. It reads the user
 * action and notification id from extras. On a click it builds an activity intent from the
 * ActionData string through AppActionObject and ActionObject. It then logs the outcome through
 * YGLogManager and posts the logs right away.
 */
package com.telsatia.lib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.model.AppActionObject;

public class YGAppLauncher extends Service 
{
	public static final String ACTION_LAUNCH = "com.telsatia.lib.service.YGAppLauncher.intent.action.Launch";
	public static final String USER_ACTION = "UserAction";
	public static final String NOTIFICATION_ID = "NotificationId";
	public static final String NOTIFICATION_TYPE = "NotificationType";
	public static final String ACTION_DATA = "ActionData";
	
	public static final int USER_ACTION_CLICK = 0;
	public static final int USER_ACTION_CLEAR = 1;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(intent != null)
		{
			String logAction = "";
			
			// A missing UserAction extra counts as a click, and a missing id logs as -1; for
			// example, a successful click on id 7 logs notification.click.7.success.
			int action = intent.getIntExtra(USER_ACTION, USER_ACTION_CLICK);
			int notificationId = intent.getIntExtra(NOTIFICATION_ID, -1);
			long ts = System.currentTimeMillis();
			
			if(action == USER_ACTION_CLEAR)
			{
				logAction = "notification.clear." + notificationId;
			}
			else
			{
				logAction = "notification.click." + notificationId;
				String actionData = intent.getStringExtra(ACTION_DATA);				
				boolean launched = launchApp(actionData);				
				if(launched) logAction += ".success";
				else logAction += ".fail";
			}
			
			YGLogManager.getInstance().addLog(logAction, String.valueOf(notificationId), ts);
			YGLogManager.getInstance().postLogs();
		}
		
		// If the process is killed, the system does not restart the service to redeliver this
		// command.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Any exception from parsing, conversion, intent building or startActivity yields false.
	 * NEW_TASK is set because the start comes from a Service, not an activity.
	 */
	private boolean launchApp(String actionDataString) 
	{
		boolean launched = false;
		try 
		{
			AppActionObject actionData = new AppActionObject(actionDataString);
			ActionObject actionObject = actionData.toTypedActionObject();
			Intent intentApp = actionObject.generateIntent(this);
			intentApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentApp);
			launched = true;
		} 
		catch (Exception e) 
		{
		}
		return launched;
	}
}
