/*
 * Keeps a repeating broadcast to YGNotificationAlarm scheduled: each broadcast this receiver gets
 * stores the context and reschedules it, with the first alarm one minute later and then one every
 * 24 hours.
 */
package com.telsatia.lib.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class YGAlarmInitializer extends BroadcastReceiver 
{
	public static final String ACTION_RESET_NOTIFICATION_ALARM = "com.telsatia.lib.intent.action.RESET_NOTIFICATION_ALARM";
    static final int 		ALARM_INITIAL_DELAY = 60*1000; // 1 min = 60000 msec
    static final int 		ALARM_INTERVAL = 24*60*60*1000; // 24 hours = 1440 minutes = 86400000 msec
    static final int 		ALARM_MIN_INTERVAL = 12*60*60*1000; // 12 hours = 720 minutes = 43200000 msec
    private Context			mContext;
    
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		mContext = context;
		startRepeatedAlarm();
	}
	
    /**
     * Needs mContext to be set by onReceive first. Request code 0 with FLAG_UPDATE_CURRENT gives
     * the same PendingIntent on every call, so cancel clears the earlier schedule before the new
     * one is set.
     */
    public void startRepeatedAlarm() 
    {
    	Intent intent = new Intent(mContext, YGNotificationAlarm.class);
    	PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    	long firstTime = SystemClock.elapsedRealtime();
    	firstTime += ALARM_INITIAL_DELAY;

    	AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    	// Schedule the alarm!
    	am.cancel(sender);
    	// ELAPSED_REALTIME counts time since boot and does not wake the device to deliver the
    	// alarm.
    	am.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, ALARM_INTERVAL, sender);
    }
    

}
