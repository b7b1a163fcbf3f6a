/*
 * Routes several system and inter-app broadcasts by action string. Boot and package install start
 * the notification service. REQUEST_PLAYER_INFO is answered with an UPDATE_PLAYER_INFO broadcast
 * that carries this app's id, token, player id and nickname, limited to holders of
 * PERMISSION_PLAYER_INFO. UPDATE_PLAYER_INFO and UPDATE_LOCAL_TOKEN from another app copy the
 * token and player fields into local preferences. A connectivity change to a connected network
 * starts YGLocalTokenBroadcaster for an unregistered player.
 */
package com.telsatia.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;

public class YGBroadcastReceiver extends BroadcastReceiver {

	// Held only by the platform's apps (signature permission); the player info goes to them alone.
	public static final String PERMISSION_PLAYER_INFO = "com.telsatia.lib.permission.PLAYER_INFO";

	@Override
	public void onReceive(Context context, Intent intent) 
	{		
		String action = intent.getAction();
		// The cast requires the application class to be YGApplication; any other class throws
		// ClassCastException here.
		YGApplication app = (YGApplication) context.getApplicationContext();
		
		if(Intent.ACTION_BOOT_COMPLETED.equals(action)) 				
		{ // system has done booting up
			app.startNotificationService(); 
		} 
		else if(Intent.ACTION_PACKAGE_INSTALL.equals(action))
		{ // package was installed			
			app.startNotificationService();
		} 
		else if("com.telsatia.lib.intent.action.REQUEST_PLAYER_INFO".equals(action))
		{
			Preferences prefs = app.getPreferences();			
			int appId = intent.getIntExtra("AppId", 0);
			// An AppId equal to this app's own marks its own broadcast, which is ignored; a
			// missing AppId reads as 0.
			if(prefs != null && appId != app.getAppId())
			{
				Intent infoIntent = new Intent("com.telsatia.lib.intent.action.UPDATE_PLAYER_INFO");
				infoIntent.putExtra("AppId", app.getAppId());
				
				String token = prefs.getYoinkToken();
				if(token != null)infoIntent.putExtra("YoinkToken", token);
				
				Player player = app.getPlayer();
				if(player != null)
				{
					int id = player.getYoinkId();
					if(id > 0)infoIntent.putExtra("YoinkId", id);
					
					String nickname = player.getNickname();
					// The nickname is sent only when its length is within the Player bounds; null
					// counts as length 0, so it is dropped whenever NICKNAME_MIN_CHARS is 1 or
					// more.
					int len = (nickname == null) ? 0 : nickname.length();
					if(len >= Player.NICKNAME_MIN_CHARS && len <= Player.NICKNAME_MAX_CHARS)
					{
						infoIntent.putExtra("Nickname", nickname);
					}
				}
				
				app.sendBroadcast(infoIntent, PERMISSION_PLAYER_INFO);
			}			
		}
		else if("com.telsatia.lib.intent.action.UPDATE_PLAYER_INFO".equals(action))
		{
			Preferences prefs = app.getPreferences();			
			int appId = intent.getIntExtra("AppId", 0);
			if(prefs != null && appId != app.getAppId())
			{	
				String token = null;
				int registeredPlayer = app.isRegisteredPlayer(); 
				// A value above 0 keeps the local token here, while the UPDATE_LOCAL_TOKEN branch
				// accepts a token only at exactly 0, so the two branches treat a negative value
				// differently.
				if(registeredPlayer <= 0) // Do not override yoink token if the local player is registered
				{
					token = intent.getStringExtra("YoinkToken");
					if(token != null)prefs.setYoinkToken(token);
				}
				
				boolean playerUpdated = false;
				Player player = app.getPlayer();
				if(player != null)
				{
					// A positive YoinkId extra is used first. Otherwise the id is taken from the
					// accepted token's part before the first '|': token 42|abc gives 42, while abc
					// (one part) or x|abc (not a number) leaves the id unchanged.
					int id = intent.getIntExtra("YoinkId", 0);
					if(id > 0)
					{
						player.setYoinkId(id);
						playerUpdated = true;
					}
					else if(token != null)
					{
						String[] tokenParts = token.split("\\Q|\\E");
						if(tokenParts.length > 1)
						{
							try
							{
								id = Integer.parseInt(tokenParts[0]);
								if(id > 0)
								{
									player.setYoinkId(id);
									playerUpdated = true;
								}	
							}
							catch(Exception e)
							{
							}
						}
					}
					
					String nickname = intent.getStringExtra("Nickname");
					int len = (nickname == null) ? 0 : nickname.length();
					if(len >= Player.NICKNAME_MIN_CHARS && len <= Player.NICKNAME_MAX_CHARS)
					{
						player.setNickname(nickname);
						playerUpdated = true;
					}
					
					// The player is written back only when the id or nickname changed.
					if(playerUpdated)prefs.savePlayer(player);
				}
			}
		}
		else if("com.telsatia.lib.intent.action.UPDATE_LOCAL_TOKEN".equals(action))
		{
			Preferences prefs = app.getPreferences();
			int appId = intent.getIntExtra("AppId", 0);
			String token = intent.getStringExtra("YoinkToken");
			if(token != null && prefs != null && appId != app.getAppId())
			{
				int registeredPlayer = app.isRegisteredPlayer(); 
				if(registeredPlayer == 0) // Do not override yoink token if the local player is registered
				{
					prefs.setYoinkToken(token);
				}
			}
		}
		else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
		{
		    ConnectivityManager cmg = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    // When there is no active network, or it is not connected yet, the token send is
		    // skipped.
		    NetworkInfo networkInfo = cmg.getActiveNetworkInfo();
		    boolean connected = (networkInfo != null && networkInfo.isConnected());
		    
		    if(connected)
		    {
		    	if(app.isRegisteredPlayer() == 0)
		    	{
		    		// Send local token
		    		//
		    		String token = app.getPreferences().getYoinkToken();	
		    		// Only reached when isRegisteredPlayer is exactly 0; the token read from
		    		// preferences may be null.
		    		YGLocalTokenBroadcaster localTokenBroadcaster = new YGLocalTokenBroadcaster(app, token);
		    		localTokenBroadcaster.start();
		    	}
		    }
		}
	}

}
