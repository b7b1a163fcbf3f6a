/*
 * Runs a native sign-up screen where the user registers through Facebook or Google instead of web
 * content. A button click records the method in mAuthMethod, getAgreements checks or asks for the
 * terms, and authenticate hands off to FBSession or GoogleAuthActivity with this activity as
 * listener. The loginSucceeded and loginFailed callbacks post to MyHandler, which reads
 * mAuthMethod again to unregister the listener and submit the matching register request.
 * receivedResponse feeds the returned user record to the inherited parseUserInfo, sets RESULT_OK
 * and finishes unless a nickname prompt is open. The progress overlay and the main layout swap
 * visibility throughout.
 */
package com.telsatia.lib.app;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.auth.facebook.FBSession;
import com.telsatia.lib.auth.google.GoogleAuthActivity;
import com.telsatia.lib.js.YGAuthenticationListener;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestDispatcher;
import com.telsatia.lib.ws.request.WSRequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class YGNativeUserFlowActivity.
 */
public class YGNativeUserFlowActivity extends YGUserFlowActivity implements WSRequest.IWSRequestCallback, YGAuthenticationListener {

	/**
	 * Values for mAuthMethod; they are separate from the REG_FB and REG_GG bits read from the
	 * AuthType extra.
	 */
	public final static int AUTH_NONE = 0;
	public final static int AUTH_FB = 1;
	public final static int AUTH_GMAIL = 2;

	/**
	 * Request code for UserAgreementActivity; onActivityResult treats every other code as a
	 * Facebook result.
	 */
	public final static int ACT_USER_AGREEMENT = 201;

	// PRIVATE VARIABLES DECLARATION
	private int mAuthMethod = AUTH_NONE;

	private RelativeLayout	mMainLayout = null;
	private RelativeLayout	mProgressDialog = null;
	private MyHandler mHandler = new MyHandler();
	/**
	 * The one register request in flight; receivedResponse and receivedError match on this
	 * reference, so a replaced request's callbacks are ignored.
	 */
	private WSRequest	mRegisterRequest = null;

	protected String LOG_TAG_PREFIX = "nuf.v2";
	private Dialog mdlgExit = null;

	private final static int DLG_ERROR = 1;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Cancelling first keeps a late response from reaching a destroyed activity.
		if (mRegisterRequest != null) {
			mRegisterRequest.cancel();
			mRegisterRequest = null;
		}
		hideProgressSpinner();

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see com.telsatia.lib.app.YGUserFlowActivity#init()
	 */
	@Override
	protected void init() {

		// Does not call super.init(), so the web-content loading of YGUserFlowActivity.init is
		// skipped and the native layout is used.
		mUseLoadingSplash = true;

		int permitted = 0;
		String contentsName = null;
		Intent intent = getIntent();
		if (intent != null) {
			contentsName = intent.getStringExtra(USERFLOW_NAME);
			permitted = intent.getIntExtra(AUTH_TYPES, AUTH_NONE);
		}

		setLayoutResourceIds();

		setContentView(R.layout.nuf_title_screen);
		mMainLayout = (RelativeLayout)findViewById(R.id.grp_nuf_main);
		mProgressDialog = (RelativeLayout)findViewById(R.id.grp_nuf_progress);

		ImageButton fbbtn = (ImageButton) findViewById(R.id.btn_login_facebook);
		fbbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX, ".signup.fb", System.currentTimeMillis());
				mAuthMethod = AUTH_FB;
				// Both buttons run the same agreement-then-authenticate path; only mAuthMethod
				// differs.
				getAgreements();
			}
		});

		ImageButton ggbtn = (ImageButton) findViewById(R.id.btn_login_google);
		ggbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX, ".signup.gmail", System.currentTimeMillis());
				mAuthMethod = AUTH_GMAIL;
				getAgreements();
			}
		});

		if (permitted > 0) {
		// The REG_FB bit (2) of the AuthType extra enables Facebook and the REG_GG bit (4) enables
		// Google; these are not the AUTH_FB and AUTH_GMAIL values, so e.g. permitted 6 enables both
		// and permitted 2 only Facebook.
		fbbtn.setEnabled((permitted & YGApplication.REG_FB) > 0);
		ggbtn.setEnabled((permitted & YGApplication.REG_GG) > 0);
		} else {
			// only enable the button for the authentication type not registered yet.
			int curRegistered = ((YGApplication) getApplication()).isRegisteredPlayer();
			// For example, curRegistered 2 (REG_FB set) disables Facebook and leaves Google
			// enabled.
			fbbtn.setEnabled((curRegistered & YGApplication.REG_FB) == 0);
			ggbtn.setEnabled((curRegistered & YGApplication.REG_GG) == 0);
		}

		ImageButton ebtn = (ImageButton) findViewById(R.id.btn_close);
		ebtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".exit.click", "", System.currentTimeMillis());
				confirmExit();
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DLG_ERROR:
			YGErrorDialog errdialog = new YGErrorDialog(this);
			errdialog.setBackgroundImage(R.drawable.error_popup_bg_auth);
			dialog = errdialog;
			break;
		}

		return dialog;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACT_USER_AGREEMENT:
			if (resultCode == RESULT_OK) {
				// An agreement screen that returns OK without agreeing just restores the buttons,
				// as does a cancelled one.
				boolean agreed = data.getBooleanExtra("AgreementStatus", false);
				if (agreed == true) {
					authenticate();
				} else {
					hideProgressSpinner();
				}
			} else {
				hideProgressSpinner();
			}
			break;
		default:
			// Any other request code is taken as Facebook's login activity returning; the spinner
			// stays up until the login callbacks arrive.
			showProgressSpinner();
			FBSession.getInstance().authorizeCallback(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Confirm exit.
	 */
	private void confirmExit() {

		// The non-null check keeps a second tap from stacking another exit popup; both buttons
		// clear the field so the next tap builds a fresh one.
		if (mdlgExit == null) {
			mdlgExit = new Dialog(this, R.style.PopupDialog);
			mdlgExit.setContentView(R.layout.nuf_exit_popup);

			ImageButton btn = (ImageButton)mdlgExit.findViewById(R.id.btn_yes);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					YGLogManager.getInstance().addLog("exit.prompt.leave", "", System.currentTimeMillis());
					mdlgExit.dismiss();
					finish();
					mdlgExit = null;
				}
			});

			btn = (ImageButton)mdlgExit.findViewById(R.id.btn_no);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					YGLogManager.getInstance().addLog("exit.prompt.cancel", "", System.currentTimeMillis());
					mdlgExit.dismiss();
					mdlgExit = null;
				}
			});
			mdlgExit.show();
			YGLogManager.getInstance().addLog("exit.prompt", "", System.currentTimeMillis());
		}
	}

	/**
	 * Authenticates right away if the terms were accepted, otherwise asks for the user agreement first.
	 */
	private void getAgreements() {
		// The spinner goes up before either branch; onActivityResult hides it again if the
		// agreement is not given.
		showProgressSpinner();
		YGApplication app = (YGApplication)getApplication();
		Preferences pref = app.getPreferences();
		boolean agreed = pref.isAgreedOnTOS();
		if (agreed == true) {
			authenticate();
		} else {
			Intent intent = new Intent (this, UserAgreementActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(intent, ACT_USER_AGREEMENT);
		}
	}

	/**
	 * Authenticate.
	 */
	private void authenticate() {
		// AUTH_NONE matches no case, so nothing is started.
		switch (mAuthMethod) {
		case AUTH_FB:
			showProgressSpinner();
			loginFBConnect(this);
			break;
		case AUTH_GMAIL:
			showProgressSpinner();
			loginWithGmail(this);
			break;
		}
	}

	private void loginFBConnect(YGAuthenticationListener listener) {
		// The listener must be registered before login so the result reaches loginSucceeded or
		// loginFailed; the success and error paths remove it.
		FBSession.getInstance().addAuthListener(listener);
		FBSession.getInstance().login(this);
	}

	private void loginWithGmail(YGAuthenticationListener listener) {
		// Registered statically because GoogleAuthActivity is started without a result code and
		// reports through the listener.
		GoogleAuthActivity.registerAuthListener(listener);
		Intent intent = new Intent(this, GoogleAuthActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	private void onAuthenticated(String userInfo) {
		parseUserInfo(userInfo);
	}

	private void showProgressSpinner() {
		TextView tv = (TextView)findViewById(R.id.tv_nuf_progress_text);

		tv.setText( getResources().getString(R.string.msg_in_progress_registeration));

		// The visibility checks skip redundant setVisibility calls; hiding the main layout also
		// takes the buttons off screen while work runs.
		if (mProgressDialog.getVisibility() != View.VISIBLE) {
			mProgressDialog.setVisibility(View.VISIBLE);
		}
		if (mMainLayout.getVisibility() != View.GONE) {
			mMainLayout.setVisibility(View.GONE);
		}
	}

	private void hideProgressSpinner() {
		if (mMainLayout.getVisibility() != View.VISIBLE) {
			mMainLayout.setVisibility(View.VISIBLE);
		}
		if (mProgressDialog.getVisibility() != View.GONE) {
			mProgressDialog.setVisibility(View.GONE);
		}
	}

	/**
	 * Built at field initialisation, so it runs messages on the thread that created the activity
	 * whatever thread the login callbacks come from.
	 */
	private class MyHandler extends Handler {
		public static final int MSG_SUCCESS = 0;
		public static final int MSG_ERROR = 1;

		public MyHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				// mAuthMethod decides which register request to build; a success with AUTH_NONE is
				// dropped.
				switch (mAuthMethod) {
				case AUTH_FB:
					onSuccessFacebookConnect((String)msg.obj);
					break;
				case AUTH_GMAIL:
					onSuccessGmailConnect((String)msg.obj);
					break;
				default:
					break;
				}
				break;
			case MSG_ERROR:
				// Only the status code travels in the message; the error text is passed on as
				// null.
				onErrorAuthConnect(msg.arg1, null);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	public void loginSucceeded(String token) {
		Message msg = new Message();
		msg.what = MyHandler.MSG_SUCCESS;
		msg.obj = token;
		mHandler.sendMessage(msg);
	}

	public void loginFailed(int statusCode, String message) {
		Message msg = new Message();
		msg.what = MyHandler.MSG_ERROR;
		msg.arg1 = statusCode;
		mHandler.sendMessage(msg);
	}

	private void onSuccessFacebookConnect(String token) {
		// Removing the listener here keeps a later Facebook callback from starting a second
		// registration.
		FBSession.getInstance().removeAuthListener(this);

		// Cancels any earlier register request so only the newest can complete the flow.
		if (mRegisterRequest != null) {
			mRegisterRequest.cancel();
		}
		YGApplication app = (YGApplication) getApplication();
		WSRequestFactory requestFactory = app.getRequestFactory();
		mRegisterRequest = requestFactory.createRequestAuthByFB(this, token);
		if (mRegisterRequest != null) {
			showProgressSpinner();
			mRegisterRequest.submit();
		}
	}

	private void onSuccessGmailConnect(String token) {
		GoogleAuthActivity.unregisterAuthListener(this);

		if (mRegisterRequest != null) {
			mRegisterRequest.cancel();
		}
		YGApplication app = (YGApplication) getApplication();
		WSRequestFactory requestFactory = app.getRequestFactory();
		mRegisterRequest = requestFactory.createRequestAuthByGmail(this, token);
		if (mRegisterRequest != null) {
			showProgressSpinner();
			mRegisterRequest.submit();
		}
	}

	private void onErrorAuthConnect(int statusCode, String message) {
		// This does not notify error message on the progress view....

		switch (mAuthMethod) {
		case AUTH_FB:
			FBSession.getInstance().removeAuthListener(this);
			// DLG_ERROR is a managed dialog built once by onCreateDialog and reused on each
			// showDialog.
			showDialog(DLG_ERROR);
			break;
		case AUTH_GMAIL:
			GoogleAuthActivity.unregisterAuthListener(this);
			// A cancelled Google sign-in closes quietly without an error dialog; any other code
			// shows one.
			if (statusCode != GoogleAuthActivity.GMAIL_STATUS_AUTH_CANCELED) {
				showDialog(DLG_ERROR);
			}
			break;
		default:
			break;
		}
		// Restoring the main layout lets the user pick a method again.
		hideProgressSpinner();
	}

	public void receivedResponse(WSRequest request) {
		// Responses to other requests skip this block and go only to the superclass handler.
		if (request == mRegisterRequest) {
			try {
				JSONObject json = (JSONObject)request.getResult();
				if (json != null) {
					JSONObject jsonUser = json.optJSONObject("yuser");
					if (jsonUser != null) {
						// getString throws JSONException when "yoink_token" is missing, which
						// skips onAuthenticated.
						String yoinkToken = jsonUser.getString("yoink_token");
						onAuthenticated(jsonUser.toString());
					} else {
						jsonUser = new JSONObject();
					}
				}
			} catch (JSONException e) {
				// a user without "yoink_token" is not applied
			}

			Uri data = Uri.parse("content://dummy");
			Intent resultIntent = new Intent(null, data);
			// RESULT_OK is set whether or not a user record was parsed.
			setResult(RESULT_OK, resultIntent);
			mRegisterRequest = null;
			// parseUserInfo may open the nickname prompt; then the activity stays open and the
			// superclass finishes it after the profile update.
			if (mdlgNickname == null) {
				finish();
			}
		}
		// Always forwarded so the superclass can match its own profile-update request.
		super.receivedResponse(request);
	}

	private void showErrorDialog(int errorCode) {
		int msgId = R.drawable.error_msg_server;
		// No network shows the connection image; every other code shows the server error image.
		if (errorCode == WSRequestDispatcher.HTTP_STATUS_APP_NO_NETWORK_ERROR) {
			msgId = R.drawable.error_msg_connection;
		}

		YGErrorDialog dialog = new YGErrorDialog(this);
		dialog.setCancelable(false);
		dialog.setMessageImage(msgId);
		dialog.show();
	}

	public void receivedError(WSRequest request) {
		if (request == mRegisterRequest) {
			// Brings the sign-in buttons back so the user can retry after the dialog.
			hideProgressSpinner();

			mRegisterRequest = null;
			// The dialog image depends on the status code, e.g. the no-network code shows the
			// connection image.
			showErrorDialog(request.getResultStatusCode());
		}
		super.receivedError(request);
	}
}
