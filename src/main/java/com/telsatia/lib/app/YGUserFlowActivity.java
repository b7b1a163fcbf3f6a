/*
 * Runs a user-flow screen that loads named web content and turns its result into a stored player
 * profile. init takes the content name from the intent, defaulting to "nuf", and loads it if the
 * path is remote or the local file exists, else shows an alert. When the content finishes,
 * parseUserInfo saves and broadcasts the token, copies profile fields into the Player and may
 * prompt for a nickname, which is then sent as a profile update. The nickname dialog and that
 * update request are shared state that hold off finishing until receivedResponse or receivedError
 * closes the activity. onStart and a finishing onPause raise open and close platform events and
 * log.
 */
package com.telsatia.lib.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telsatia.lib.R;
import com.telsatia.lib.auth.facebook.FBSession;
import com.telsatia.lib.js.YGAuthenticationListener;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.widget.YGNicknameDialog;
import com.telsatia.lib.ws.model.ContentResultObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestDispatcher;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class YGUserFlowActivity.
 */
public class YGUserFlowActivity extends YGLocalWebActivity
	implements WSRequest.IWSRequestCallback {

	/**
	 * Default content name used by init when the intent has no UserflowName extra.
	 */
	public static final String CONTENTS_NAME = "nuf";
	public static final String CONTENTS_NAME_PROMPT = "nuf_prompt";
	public static final String CONTENTS_NAME_FB = "nuf_fb";
	public static final String USERFLOW_NAME = "UserflowName";
	public static final String AUTH_TYPES = "AuthType";

	protected String LOG_TAG_PREFIX = "nuf";

	// PRIVATE VARIABLES DECLARATION
	private WSRequest mUpdateProfileRequest = null;

	/**
	 * Non-null while the nickname prompt is showing; subclasses read it to hold off finishing.
	 */
	protected YGNicknameDialog mdlgNickname = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
    protected void onDestroy() {

		if (mUpdateProfileRequest != null) {
			mUpdateProfileRequest.cancel();
			mUpdateProfileRequest = null;
		}
    	super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		YGApplication app = (YGApplication) getApplication();
		YGPlatformEventManager manager = app.getPFEventManager();
		if (manager  != null) {
			manager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_OPEN_USER_FLOW, null);
		}
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", mContentsName, System.currentTimeMillis());
	}

	@Override
	protected void onPause() {
		// Only when finishing, so the close event and log flush happen once rather than on each
		// pause.
		if (isFinishing()) {
			YGApplication app = (YGApplication) getApplication();

			YGPlatformEventManager manager = app.getPFEventManager();
			if (manager  != null) {
				manager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_CLOSE_USER_FLOW, null);
			}

			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", mContentsName, System.currentTimeMillis());
			YGLogManager.getInstance().postLogs();
		}
		super.onPause();
	}

	@Override
	protected void init() {
		super.init();
		mUseLoadingSplash = true;

		String contentName = null;

		Intent intent = getIntent();
		if (intent != null) {
			contentName = intent.getStringExtra(USERFLOW_NAME);
		}

		if (contentName == null) {
			contentName = CONTENTS_NAME;
		}

		String contentPath = getContentPath(contentName);
		if (contentPath.contains("://")) {
			loadContents(contentName);
		} else {
			String filePath = "file:///data/data/" + getApplication().getPackageName() +"/"+ contentPath;

			try {
				URL url = new URL(filePath);
				filePath = url.getPath();
			} catch (MalformedURLException e) {

			}
			File page = new File(filePath);
			if (page.exists()) {
				loadContents(contentName);
			} else {
				showAlertNotAvailableNow();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		FBSession.getInstance().authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	protected void onClickBack() {
		// Back only leaves before the content has loaded; afterwards it does nothing here.
		if (mContentsLoaded == false) {
			finish();
		}
	}

	@Override
	protected void onContentsFinished(ContentsStatusEvent evt) {
		String json= (String)evt.getData();
		parseUserInfo(json);

		// While the nickname prompt shows or its update is on its way, they finish the flow.
		if (mdlgNickname == null && mUpdateProfileRequest == null) {
			finish();
		}
	}

	protected void parseUserInfo(String userInfo) {
		// Null or empty input changes nothing; malformed JSON finishes the activity.
		if (userInfo != null && userInfo.length() != 0) {
			ContentResultObject result = null;
			try {
				result = new ContentResultObject(userInfo);
			} catch (JSONException e) {
				finish();
				return;
			}
			YGApplication app = (YGApplication)getApplication();

			String value = result.getYoinkToken();
			if (value != null && value.length() > 0) {
				app.getPreferences().setYoinkToken(value);

				Intent broadcastIntent = new Intent(YGApplication.ACTION_UPDATE_PLAYER_INFO);
				// The broadcast is limited to this package.
				broadcastIntent.setPackage(app.getPackageName());
				broadcastIntent.putExtra(YGApplication.INFO_YOINK_TOKEN, value);
				app.sendBroadcast(broadcastIntent);

				YGBaseActivity base = app.getBaseActivity();
				if (base != null) {
					base.submitLocalHighScores();
				}
			}

			Player player = app.getPlayer();

			value = result.getNickname();
			if (value != null && value.length() > 0) {
				player.setNickname(value);
			} else {
				// A missing nickname in the result leads to the prompt, or a resend of the stored
				// nickname.
				checkNickname();
			}
			value = result.getFirstName();
			if (value != null) {
				player.setFirstName(value);
			}
			value = result.getLastName();
			if (value != null) {
				player.setLastName(value);
			}
			int number = result.getYoinkId();
			// Only positive ids and genders are copied, so a 0 keeps the player's earlier value.
			if (number > 0) {
				player.setYoinkId(number);
			}
			number = result.getGender();
			if (number > 0) {
				player.setGender(number);
			}
			Date birthday = result.getBirthday();
			if (birthday != null) {
				player.setBirthday(birthday);
			}
			// Saved once at the end so all field updates persist together.
			app.getPreferences().savePlayer(player);
		}
	}

	/**
	 * Check nickname.
	 */
	protected void checkNickname() {
		YGApplication app = (YGApplication)getApplication();
		Player player = app.getPlayer();
		String nickname = player.getNickname();
		if (nickname == null || nickname.length() == 0) {
			if (mdlgNickname == null) {
				mdlgNickname = new YGNicknameDialog(this);
				// Clearing the field on dismiss lets onContentsFinished and receivedResponse
				// finish the activity.
				mdlgNickname.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						mdlgNickname = null;
					}
				});
				mdlgNickname.setNicknameListener(new YGNicknameDialog.OnNicknameListener() {
					public void onConfirmed(String nickname) {
						boolean submitted = updateNickname(nickname);
						// If no request could be submitted, nothing else will end the flow, so it
						// finishes here.
						if (submitted == false) {
							finish();
						}
					}
				});
				mdlgNickname.show();
				YGLogManager.getInstance().addLog("nickname.prompt", "", System.currentTimeMillis());
			}
		} else {
			// A nickname already stored is sent again to the server rather than prompting.
			boolean submitted = updateNickname(nickname);
			if (submitted == false) {
				finish();
			}
		}
	}

	private boolean updateNickname(String nickname) {
		boolean submitted = false;
		if (nickname != null) {
			String userProfile;
			try {
				YGApplication app = (YGApplication) getApplication();
				Player me = app.getPlayer();
				// The nickname is saved locally and broadcast before the server request, so it
				// stays on the device even if the request fails.
				me.setNickname(nickname);
				app.getPreferences().savePlayer(me);

				broadcastNickname(nickname);

				JSONObject jsonProfile = new JSONObject();
				jsonProfile.put("display_name", nickname);

				// Cancels an earlier update so only the newest response matches
				// mUpdateProfileRequest.
				if (mUpdateProfileRequest != null) {
					mUpdateProfileRequest.cancel();
				}
				userProfile = jsonProfile.toString();
				WSRequestFactory requestFactory = app.getRequestFactory();
				mUpdateProfileRequest = requestFactory.createRequestSetUserProfile(this, app.getAppId(), userProfile);
				if (mUpdateProfileRequest != null) {
					mUpdateProfileRequest.submit();
					// True only once a request was actually submitted; a JSON failure or null
					// request returns false.
					submitted = true;
				}
			} catch (JSONException e) {
			}
		}
		return submitted;
	}

	private void broadcastNickname(String nickname) {
		if (nickname != null && nickname.length() > 0) {
			YGApplication app = (YGApplication) getApplicationContext();
			Intent broadcastIntent = new Intent(YGApplication.ACTION_UPDATE_PLAYER_INFO);
			broadcastIntent.setPackage(app.getPackageName());
			broadcastIntent.putExtra(YGApplication.INFO_NICKNAME, nickname);
			app.sendBroadcast(broadcastIntent);
		}
	}

	private void loginFBConnect(YGAuthenticationListener listener) {
		FBSession.getInstance().addAuthListener(listener);
		FBSession.getInstance().login(this);
	}

	@Override
	public void onContentStatusChanged(ContentsStatusEvent evt) {
		super.onContentStatusChanged(evt);
		int evtType = evt.getType();
		Message msg = new Message();
		msg.what = evtType;
		switch (evtType) {
		case ContentsStatusEvent.WS_RESPONSE_SUCCESS:
		case ContentsStatusEvent.WS_RESPONSE_ERROR:
			HashMap<String,String> data = new HashMap<String, String>();
			data.put("callback", evt.getMessage());
			data.put("json", (String)evt.getData());
			msg.obj = data;
			mHandler.sendMessage(msg);
			break;
		case ContentsStatusEvent.FACEBOOK_CONNECT_REQUIRED:
			// For this event the data is the YGAuthenticationListener to notify; the handler
			// starts Facebook login on its own thread.
			msg.obj = evt.getData();
			mHandler.sendMessage(msg);
			break;
		default:
			// do nothing
			break;
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ContentsStatusEvent.FACEBOOK_CONNECT_REQUIRED:
				// login request from the contents
				YGAuthenticationListener listener = (YGAuthenticationListener)msg.obj;
				loginFBConnect(listener);
				break;
			default:
				// do nothing
				break;
			}
		}
	};


	private void showAlertNotAvailableNow() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getText(R.string.nuf_not_available_title));
		dialog.setMessage(getText(R.string.nuf_not_available_text));
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Closing the alert ends the flow, since there is no content to show.
				finish();
			}
		});
		dialog.create();
		dialog.show();
	}

	public void receivedResponse(WSRequest request) {
		if (request == mUpdateProfileRequest) {
			mUpdateProfileRequest = null;
			// A successful profile update ends the flow.
			finish();
		}
	}

	public void receivedError(WSRequest request) {
		if (request == mUpdateProfileRequest) {
			mUpdateProfileRequest = null;

			switch (request.getResultStatusCode()) {
			// No network shows a connection error that finishes on dismiss or cancel; every other
			// code finishes immediately.
			case WSRequestDispatcher.HTTP_STATUS_APP_NO_NETWORK_ERROR:
				YGErrorDialog dialog = new YGErrorDialog(this);
				dialog.setBackgroundImage(R.drawable.error_popup_bg_connection);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				dialog.show();
				break;
			default:
				finish();
				break;
			}
		}
	}
}
