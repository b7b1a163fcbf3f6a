/*
 * Shows one user's profile (nickname, photo and last played app) loaded from the server, and lets
 * the viewer switch into an edit mode to change the nickname and photo and send them back. init
 * wires the views and listeners and submits the user-profile request. Its response fills the
 * views, enables editing and then submits the app-profile request for the user's last played app
 * id. Each request field is non-null only while its request is pending: the callbacks match the
 * request by identity, handle it and clear the field, and onDestroy cancels any that are still
 * set. A save runs hasError and isDirty first; on success the submitted values are copied into the
 * logged-in Player and stored preferences, and on failure the values from before the save are put
 * back.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.widget.SelectPhotoDialog;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.model.AppProfileObject;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestDispatcher;
import com.telsatia.lib.ws.request.WSRequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User profile activity
 *
 */
public class UserProfileActivity extends Activity implements WSRequest.IWSRequestCallback, TextWatcher {
	/**
	 * Prefix for every log event name of this screen, so onStart logs "user_profile.start".
	 */
	public static final String LOG_TAG_PREFIX = "user_profile";

	
	/**
	 * Intent extra keys read in init; both are optional and fall back to defaults there.
	 */
	public static final String LAYOUT_ID = "LayoutId";
	/**
	 * Int extra naming the profile to show; without it init uses the logged-in player's id, so the
	 * screen shows the player's own profile.
	 */
	public static final String USER_ID = "YoinkId";

	/** User profile screen layout resource ID. **/
	protected int mID_LAYOUT_USER_PROFILE_SCREEN = R.layout.user_profile_screen;
	
	/** Layout ID used by this activity. **/
	private int mLayoutId = this.mID_LAYOUT_USER_PROFILE_SCREEN;
	
	/** User ID. **/
	private int mUserId = 0;
	/** Application ID. 0 means not set. **/
	private int mAppId = 0;
	/** Hold response from get user profile server API call.**/
	private LeaderboardScoreObject mUserData = null;
	/** Hold response from get application profile server API call.**/
	private AppProfileObject mAppData = null;
	/** Logged in player. */
	private Player mMe = null;
	
	/**
	 * Nickname as last loaded or submitted; isDirty compares the edit box against it and
	 * switchToViewMode displays it. A null nickname from the server is stored as "", so equals
	 * calls on it cannot hit null.
	 */
	private String mNickname = "";
	
	/** True when in edit mode. **/
	private boolean mInEdit = false;
	/** Nickname display TextView. **/
	private TextView mtvNickname = null;
	/** Nickname edit box. **/
	private EditText metNickname = null;
	/** Market IMAGE button. **/
	private Button mbtnApp = null;
	/** App text. **/
	private TextView mAppText = null;
	/** App icon. **/
	private AsyncImageView mivAppIcon = null;
	/** User photo. **/
	private AsyncImageView mivPhoto = null;
	/** Edit image button. **/
	private ImageButton mbtnEdit = null;
	/** Save click button. **/
	private ImageButton mbtnSave = null;
	/** Cancel click button. **/
	private ImageButton mbtnCancel = null;
	/** Exit button. **/
	private ImageButton mbtnExit = null;
	/** progress bar shown when loading user profile. **/
	private ProgressBar mpbLoadingUser = null;
	/** progress bar shown when loading app profile. **/
	private ProgressBar mpbLoadingApp = null;

	/** Dialog box ID for dialog displayed for photo selection. **/
	private static final int DLG_SELECT_PHOTO = 0;
	/** User photo URL. **/
	private String murlPhoto = null;
	/** User photo URL new selected with photo selection dialog box. **/
	private String mnewUrlPhoto = null;
	/** Pencil overlay icon. **/
	private ImageView mivPhotoEdit = null;
	/** New image selected. **/
	private Drawable mNewImage = null;
	/** Confirmation dialog displayed when exit with unsaved data. **/
	private Dialog mdlgExit = null;
	/** Nickname and photo URL before the pending save, put back if it fails. **/
	private String mOldNickname = null;
	private String mOldUrlPhoto = null;

	/**
	 * Pending requests: non-null from submit until receivedResponse or receivedError clears them,
	 * which is what the load methods check to avoid a second submit.
	 */
	private WSRequest mrequestUserProfile;
	private WSRequest mrequestAppProfile;
	private WSRequest mrequestUpdateUserProfile;
	
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is added, and setContentView only runs
		// inside init, so this line has to stay ahead of init.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		init();
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		// Cancels each request still pending; handled requests have already been set back to null
		// by the callbacks.
		if (mrequestUserProfile != null) {
			mrequestUserProfile.cancel();
		}
		
		if (mrequestAppProfile != null) {
			mrequestAppProfile.cancel();
		}
		
		if (mrequestUpdateUserProfile != null) {
			mrequestUpdateUserProfile.cancel();
		}
		
		super.onDestroy();
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onStart() {
		super.onStart();
		
		// onStart runs after onCreate, so mUserId already holds the value init read from the
		// intent.
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", "user_id:" + mUserId, System.currentTimeMillis());
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		// The end event is logged and the logs posted only when the activity is really closing,
		// not when it is merely covered by another screen.
		if (isFinishing()) {
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", "user_id:" + mUserId, System.currentTimeMillis());			
			YGLogManager.getInstance().postLogs();
		}
		super.onPause();
	}
	
	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
			case DLG_SELECT_PHOTO:
				// Managed dialogs are built once per id and then reused by showDialog, so the
				// photo URL passed here is the one current at the first display.
				dlg = new SelectPhotoDialog(UserProfileActivity.this, this.murlPhoto);
				((SelectPhotoDialog)dlg).setOnItemSelectedListener(new SelectPhotoDialog.OnItemSelectedListener() {
					/** {@inheritDoc} */
					public void itemSelected(String urlPhoto, Drawable image) {
						mnewUrlPhoto = urlPhoto;
						mNewImage = image;						
						mivPhoto.setImageDrawable(image);
						// Picking the photo that is already current drops the pending choice and
						// disables save, so isDirty sees no photo change.
						if (!mnewUrlPhoto.equals(murlPhoto)) {
							mbtnSave.setEnabled(true);
						} else { 
							mbtnSave.setEnabled(false);
							mnewUrlPhoto = null;
							mNewImage = null;
						}
					}
				});
				break;
		}
		// Null is returned for any id other than DLG_SELECT_PHOTO.
		return dlg;
	}

	/**
	 * Validates input data.
	 * @return true if data is not valid.
	 */
	private boolean hasError() {
		// Runs the trimmed check in validateNickname and then a check on the untrimmed length;
		// either failure shows the error icon, disables save and makes the result true.
		boolean bHasError = false;
		
		// NIck name.
		String nickname = this.metNickname.getText().toString();
		if (!validateNickname(nickname)) {
			bHasError = true;
		}
		// Counts the raw text including spaces, whereas validateNickname counts it trimmed.
		int nNickname = (nickname == null) ? 0 : nickname.length();
		if (nNickname < Player.NICKNAME_MIN_CHARS || nNickname > Player.NICKNAME_MAX_CHARS) {
			((ImageView)findViewById(R.id.iv_nickname_error)).setVisibility(View.VISIBLE);
			this.mbtnSave.setEnabled(false);
			bHasError = true;
		}
		return bHasError;
	}

	/**
	 * Indicates if user data were modified since last save.
	 * @return true if modified data exists.
	 */
	private boolean isDirty() {
		// Dirty when a newly picked photo URL differs from the current one, or when the edit box
		// text differs from mNickname; for example "Ann" against "Ann " counts as changed.
		boolean bEnableSave = false;
		// Photo
		if ((this.mnewUrlPhoto != null) && (!this.mnewUrlPhoto.equals(this.murlPhoto))) {
			bEnableSave = true;
		}
		
		// Nick name.
		String nickname = this.metNickname.getText().toString();
		if (nickname != null) {
			if (!this.mNickname.equals(nickname)) {
				bEnableSave = true;
			}
		}
		
		return bEnableSave;
	}
	
	/** 
	 * Inits activity.
	 */
	private void init() {

		// The application object must be a YGApplication; its player supplies the default user id
		// below.
		YGApplication app = (YGApplication)getApplication();
		this.mMe = app.getPlayer();
		
		Intent intent = getIntent();
		if (intent != null) {
			this.mUserId = intent.getIntExtra(USER_ID, this.mMe.getYoinkId());
			this.mLayoutId = intent.getIntExtra(LAYOUT_ID, this.mID_LAYOUT_USER_PROFILE_SCREEN);
		}
		
		// The view lookups below only work after this call, and a layout passed through LAYOUT_ID
		// must contain the same view ids.
		setContentView(this.mLayoutId);
		
		mivAppIcon = (AsyncImageView) findViewById(R.id.iv_app_icon);
		
		this.mivPhotoEdit = (ImageView) findViewById(R.id.iv_photo_edit);
		this.mivPhoto = (AsyncImageView)findViewById(R.id.iv_user_photo);

		this.mivPhoto.setOnClickListener(new View.OnClickListener() {
			/** {@inheritDoc} */
			public void onClick(View v) {
				// The photo picker opens only in edit mode; in view mode a tap on the photo does
				// nothing.
				if (mInEdit) {
					YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".profilepicture.click", "", System.currentTimeMillis());					
					showDialog(DLG_SELECT_PHOTO);
				}
			}
		});
		
		this.mpbLoadingUser = (ProgressBar) findViewById(R.id.pb_loading_user);
		this.mpbLoadingApp = (ProgressBar) findViewById(R.id.pb_loading_app);

		this.mtvNickname = (TextView) findViewById(R.id.tv_nickname);
		this.metNickname = (EditText) findViewById(R.id.et_nickname);
		// The activity is its own TextWatcher, so each change to the box runs validateNickname,
		// which updates the error icon and the save button.
		this.metNickname.addTextChangedListener(this);
		this.metNickname.setOnClickListener(new View.OnClickListener() {
			/** {@inheritDoc} */
			public void onClick(View v) {
				if (mInEdit) {
					YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".nickname.click", "", System.currentTimeMillis());
				}
			}
		});
		// The editor action, such as Done, revalidates the nickname and hides the keyboard;
		// returning true consumes the action.
		this.metNickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			/** {@inheritDoc} */
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
					EditText et = (EditText) v;
					validateNickname(et.getText().toString());
					// Close keyboard.
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					return true;
			}
		});
		this.mAppText = (TextView) findViewById(R.id.tv_app_text);
		
		this.mbtnApp = (Button) findViewById(R.id.btn_market);
		this.mbtnApp.setOnClickListener(new View.OnClickListener() {
			/** {@inheritDoc} */
			public void onClick(View v) {

				// Check user has last played app. Otherwise do nothing
				if (mUserData != null && mUserData.getLastPlayedAppId() > 0) {
					// The log value is the app id the user last played.
					YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".app.click", String.valueOf(mUserData.getLastPlayedAppId()), System.currentTimeMillis());
					
					// Runs only when viewing rather than editing a set user id, and only after the
					// app-profile response has filled mAppData.
					if (mUserId != 0 && !mInEdit) {
						// Check mAppData is not null. Otherwise, do nothing
						if (mAppData != null) {
							ActionObject actionObject = mAppData.getActionData();
							if (actionObject != null) {
								YGApplication app = (YGApplication)getApplication();
								// The action is carried out by the base activity held by the
								// application; if there is none, the tap has no effect.
								YGBaseActivity base = app.getBaseActivity();
								if (base != null) {
									base.doAction(UserProfileActivity.this, actionObject);										
								}
							}
						}
					}
				}
			}
		});

		this.mbtnEdit = (ImageButton)findViewById(R.id.btn_edit);
		this.mbtnEdit.setEnabled(false);		// Don't allow edit while loading data.
		this.mbtnEdit.setOnClickListener(new View.OnClickListener() {
			/** {@inheritDoc} */
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".edit.click", "", System.currentTimeMillis());
				switchToEditMode();
			}
		});
		this.mbtnSave = (ImageButton)findViewById(R.id.btn_save);
		// Save starts disabled; it is enabled by validateNickname on a valid name or by the photo
		// picker on a new photo.
		this.mbtnSave.setEnabled(false);
		
		this.mbtnSave.setOnClickListener(new View.OnClickListener() {
			/** {@inheritDoc} */
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".save.click", "", System.currentTimeMillis());
				saveUserProfile();
			}
		});
		this.mbtnCancel = (ImageButton)findViewById(R.id.btn_cancel);
		this.mbtnCancel.setOnClickListener(new View.OnClickListener() {
			/** {@inheritDoc} */
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".cancel.click", "", System.currentTimeMillis());
				// Cancel uses the same confirmation flow as the back key in edit mode.
				confirmExitFromEditMode();
			}
		});
		this.mbtnExit = (ImageButton)findViewById(R.id.btn_close);
		this.mbtnExit.setOnClickListener(new View.OnClickListener() {
			/** {@inheritDoc} */
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".exit.click", "", System.currentTimeMillis());
				finish();
			}
		});
		
		// Only the user profile is requested here; the app profile request follows from its
		// response, because the app id comes from that data.
		loadUserProfileFromServer();
	}

	/**
	 * Gets profile of the user from the server and shows progress bar during load.
	 */
	private void loadUserProfileFromServer() {
		// A non-null field means a request is already pending, so a repeated call submits nothing.
		if (this.mrequestUserProfile == null) {
			YGApplication app = (YGApplication)getApplication();
			WSRequestFactory factory = app.getRequestFactory();
			this.mrequestUserProfile = factory.createRequestGetUserProfile(UserProfileActivity.this, this.mUserId);
			if (this.mrequestUserProfile != null) {
				this.mrequestUserProfile.submit();
				// The progress bar is hidden again by receivedResponse or receivedError.
				this.mpbLoadingUser.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Gets application information from server API.
	 */
	private void loadAppProfileFromServer() {
		if (this.mrequestAppProfile == null) {
			YGApplication app = (YGApplication)getApplication();
			WSRequestFactory factory = app.getRequestFactory();
			// Uses whatever last-played app id the user data carried, including 0.
			this.mrequestAppProfile = factory.createRequestGetAppProfile(UserProfileActivity.this, this.mAppId);
			if (this.mrequestAppProfile != null) {
				this.mrequestAppProfile.submit();
				this.mpbLoadingApp.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Proccess user profile data.
	 */
	private void onUserProfileLoadedFromServer(WSRequest request) {
		// With a null result nothing is filled in and edit stays disabled; the caller still hides
		// the progress bar.
		Object json = request.getResult();
		if (json != null) {
			// The result must be a JSONObject for this cast to succeed.
			this.mUserData = new LeaderboardScoreObject((JSONObject)json);
			
			if (this.mUserData != null) {
				YGApplication app = (YGApplication)getApplication();
	
				this.mNickname = this.mUserData.getNickName();
				if (this.mNickname == null) {
					this.mNickname = "";
				}
				
				this.mtvNickname.setText(this.mNickname);
				// Setting the box text fires onTextChanged, so validateNickname runs here and sets
				// the error icon and save button state.
				this.metNickname.setText(this.mNickname);
				this.murlPhoto = this.mUserData.getPhotoUrl1();
				this.mivPhoto.fetch(this.murlPhoto, app);

				// Enable edit button.
				this.mbtnEdit.setEnabled(true);

				// Get application information.
				this.mAppId = this.mUserData.getLastPlayedAppId();
				// Chains the second load now that mAppId is known.
				loadAppProfileFromServer();
			}
		}
	}
	
	/**
	 * Proccess application data.
	 */
	private void onAppProfileLoadedFromServer(WSRequest request) {
		Object json = request.getResult();
		if (json != null) {
			this.mAppData = new AppProfileObject((JSONObject)json);
			
			if (mAppData != null) {
				String iconUrl = mAppData.getIconUrl();
				mivAppIcon.fetch(iconUrl, (YGApplication) getApplication());
				mAppText.setText(mAppData.getAppTitle());
				// The market button is made clickable only for a positive user id, but it is
				// enabled in every case.
				this.mbtnApp.setClickable(this.mUserId > 0);
				this.mbtnApp.setEnabled(true);
			}
		}
	}
	
	/**
	 * Switch activity to Edit mode.
	 */
	private void switchToEditMode() {
		// The edit box is reset from the displayed nickname, which drops any earlier unsaved
		// typing; this also fires validateNickname.
		this.metNickname.setText(mtvNickname.getText());
		this.mivPhotoEdit.setVisibility(View.VISIBLE);

		this.mtvNickname.setVisibility(View.GONE);
		
		this.metNickname.setVisibility(View.VISIBLE);
		this.metNickname.clearFocus();
		
		this.mbtnEdit.setVisibility(View.GONE);
		this.mbtnExit.setVisibility(View.GONE);		
		// This comes after setText above because validation there may have enabled save; edit mode
		// always starts with save off until something changes.
		this.mbtnSave.setEnabled(false);
		this.mbtnSave.setVisibility(View.VISIBLE);
		this.mbtnCancel.setVisibility(View.VISIBLE);
		
		findViewById(R.id.iv_edit_mode).setVisibility(View.VISIBLE);
		
		// Hide keyboard.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(metNickname.getWindowToken(), 0);
		
		// Set last; the photo and nickname click listeners and the back key check this flag.
		this.mInEdit = true;
	}
	
	/**
	 * Switch activity to View mode.
	 */
	private void switchToViewMode() {
		// After a failed save mNickname holds the restored old value, so the old nickname is
		// shown.
		this.mtvNickname.setText(this.mNickname);

		this.mivPhotoEdit.setVisibility(View.INVISIBLE);
		// A picked drawable is shown directly when one is held; otherwise the photo is fetched
		// again from murlPhoto.
		if (mNewImage != null) {
			this.mivPhoto.setImageDrawable(mNewImage);
		} else {
			this.mivPhoto.fetch(this.murlPhoto, (YGApplication)getApplication());
		}
		
		this.mtvNickname.setVisibility(View.VISIBLE);
		
		this.metNickname.setVisibility(View.GONE);
		this.metNickname.clearFocus();
		
		this.mbtnSave.setVisibility(View.GONE);
		this.mbtnSave.setEnabled(false);
		this.mbtnCancel.setVisibility(View.GONE);

		findViewById(R.id.iv_edit_mode).setVisibility(View.GONE);
		// Clears any error icon left over from validation while editing.
		findViewById(R.id.iv_nickname_error).setVisibility(View.GONE);
		
		this.mbtnEdit.setVisibility(View.VISIBLE);
		this.mbtnExit.setVisibility(View.VISIBLE);

		this.mInEdit = false;
	}

	/**
	 * Saves user data.
	 */
	private void saveUserProfile() {
		// An invalid nickname leaves the screen in edit mode with the error icon showing.
		if (hasError()) {
			return;
		}
		// Nothing changed, so edit mode is closed without any request.
		if (!isDirty()) {
			switchToViewMode();
		} else {
			// Snapshot that receivedError puts back if the update fails.
			this.mOldNickname = this.mNickname;
			this.mOldUrlPhoto = this.murlPhoto;
			String nickname = metNickname.getText().toString();
			String profile = null;
			try {
				JSONObject jsonUserProfile = new JSONObject();
				// The nickname is always sent and the photo only when a new one was picked; a
				// nickname-only change sends just {"display_name": ...}.
				jsonUserProfile.put("display_name", nickname);
				
				if (this.mnewUrlPhoto != null) {
					jsonUserProfile.put("profile_pic", this.mnewUrlPhoto);
					// The new photo URL becomes the current one before the request is sent; a
					// failed save puts the old one back.
					this.murlPhoto = this.mnewUrlPhoto;
					this.mnewUrlPhoto = null;
				}
				profile = jsonUserProfile.toString();
			} catch (JSONException e) {
				// No request is sent, and the screen stays in edit mode.
				return;
			}
			YGApplication app = (YGApplication) getApplication();
			WSRequestFactory factory = app.getRequestFactory();
			// The request carries the application's own app id, not mAppId from the profile data.
			mrequestUpdateUserProfile = factory.createRequestSetUserProfile(UserProfileActivity.this, app.getAppId(), profile);
			// If the factory returns no request, mNickname stays unchanged and edit mode stays
			// open.
			if (mrequestUpdateUserProfile != null) {
				mrequestUpdateUserProfile.submit();
				// update nick name value for displaying.
				this.mNickname = nickname;
				this.mpbLoadingUser.setVisibility(View.VISIBLE);
								
			}
		}
	}
	
	
	/** {@inheritDoc} */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A back key press in edit mode goes to the confirmation flow and is consumed; any other
		// key, or back outside edit mode, gets the default handling.
		boolean bUsed = false;
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) &&
			(event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (this.mInEdit) {
				confirmExitFromEditMode();
				bUsed = true;
			}
		}
		if (!bUsed) {
			bUsed = super.dispatchKeyEvent(event);
		}
		return bUsed;
	}
	
	/**
	 * Confirm user exit from edit if edited data exists
	 */
	private void confirmExitFromEditMode() {

		// Only one exit dialog can exist at a time; each button and the cancel listener set the
		// field back to null.
		if (mdlgExit != null) {
			return;
		}
		
		// An invalid nickname keeps the screen in edit mode without a dialog; hasError has already
		// shown the error icon.
		if (hasError()) {
			return;
		}
		
		if (!isDirty()) {
			switchToViewMode();
		} else {
			// The confirmation dialog is shown only when there are unsaved changes.
			mdlgExit = new Dialog(UserProfileActivity.this, R.style.PopupDialog);
			mdlgExit.setContentView(R.layout.user_profile_exit_edit_popup);

			ImageButton btnYes = (ImageButton)mdlgExit.findViewById(R.id.btn_yes);
			btnYes.setOnClickListener(new View.OnClickListener() {
				/** {@inheritDoc} */
				public void onClick(View v) {
					YGLogManager.getInstance().addLog("edit.prompt.save", "", System.currentTimeMillis());
					
					mdlgExit.dismiss();
					mdlgExit = null;
					
					// The save is started and view mode is entered at once; the later response or
					// error calls switchToViewMode again.
					saveUserProfile();
					switchToViewMode();
				}
			});

			ImageButton btnNo = (ImageButton)mdlgExit.findViewById(R.id.btn_no);
			btnNo.setOnClickListener(new View.OnClickListener() {
				/** {@inheritDoc} */
				public void onClick(View v) {
					YGLogManager.getInstance().addLog("edit.prompt.not_save", "", System.currentTimeMillis());
					
					// Reset local data to original.
					metNickname.setText(mtvNickname.getText());
					mnewUrlPhoto = null;
					mNewImage = null;
					
					mdlgExit.dismiss();
					mdlgExit = null;
					switchToViewMode();
				}
			});
			
			mdlgExit.setOnCancelListener(new DialogInterface.OnCancelListener() {
				/** {@inheritDoc} */
				public void onCancel(DialogInterface dialog) {
					// Cancelling only clears the field so that a later confirmation can open a new
					// dialog; edit mode stays.
					mdlgExit = null;
				}
			});
			mdlgExit.show();
			
			YGLogManager.getInstance().addLog("exit.prompt", "", System.currentTimeMillis());
		}
		
	}
	
	/**
	 * Displays error dialog.
	 * @param resultCode result code returned by server responce.
	 */
	private void showErrorDialog(int resultCode) {
		// Server error.
		int idErrorMessage = R.drawable.error_msg_server;
		// The no-network status picks the connection message; every other status shows the server
		// message.
		if (resultCode == WSRequestDispatcher.HTTP_STATUS_APP_NO_NETWORK_ERROR) {
			idErrorMessage = R.drawable.error_msg_connection;
		}
		YGErrorDialog dlg = new YGErrorDialog(this);
		// The dialog cannot be cancelled, and dismissing it closes the activity, so a failed
		// profile load always ends the screen.
		dlg.setCancelable(false);
		dlg.setMessageImage(idErrorMessage);
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Close activity.
				finish();
			}
		});
		dlg.show();
	}
	
	/**
	 * WSRequest callback which handles a response from server.
	 * 
	 * @param request which returned server response.
	 */
	public void receivedResponse(WSRequest request) {
		// Responses are matched to pending requests by identity; a request that is no longer
		// stored in a field is ignored.
		if (request == this.mrequestUserProfile) {
			onUserProfileLoadedFromServer(request);
			// The progress bar is hidden after processing, whether or not the result held data.
			this.mpbLoadingUser.setVisibility(View.GONE);
			this.mrequestUserProfile = null;
		} else if (request == this.mrequestAppProfile) {
			onAppProfileLoadedFromServer(request);
			this.mpbLoadingApp.setVisibility(View.GONE);
			this.mrequestAppProfile = null;
		} else if (request == this.mrequestUpdateUserProfile) {
			this.mpbLoadingUser.setVisibility(View.GONE);
			
			// On success the logged-in Player takes the submitted nickname and photo URL and is
			// saved to preferences.
			this.mMe.setNickname(this.mNickname);
			this.mMe.setPhotoUrl1(this.murlPhoto);
			YGApplication app = (YGApplication)getApplication();
			app.getPreferences().savePlayer(this.mMe);
			
			switchToViewMode();
			this.mrequestUpdateUserProfile = null;
		}
	}

	/**
	 * Handles an error returned by the server.
	 * @param request WSRequest object which return an error from server.
	 */
	public void receivedError(WSRequest request) {
		// A failed profile load shows the error dialog, which closes the activity once dismissed.
		if (request == this.mrequestUserProfile) {
			this.mpbLoadingUser.setVisibility(View.GONE);
			this.mrequestUserProfile = null;
			showErrorDialog(request.getResultStatusCode());
		} else if (request == this.mrequestAppProfile) {
			// A failed app-profile load only hides its progress bar; the app views stay empty.
			this.mpbLoadingApp.setVisibility(View.GONE);
			this.mrequestAppProfile = null;
		} else if (request == this.mrequestUpdateUserProfile) {
			this.mpbLoadingUser.setVisibility(View.GONE);
			// A failed save still leaves edit mode, showing the values from before it, so the
			// change counts as unsaved again.
			this.mNickname = this.mOldNickname;
			this.murlPhoto = this.mOldUrlPhoto;
			// Clearing the drawable makes switchToViewMode fetch the restored URL instead of
			// showing the picked image.
			this.mNewImage = null;
			switchToViewMode();
			this.mrequestUpdateUserProfile = null;
		}
	}

	/** {@inheritDoc} */
	public void afterTextChanged(Editable s) {
	}

	/** {@inheritDoc} */
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/** {@inheritDoc} */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each text change revalidates the current box contents.
		validateNickname(s.toString());
	}

	/**
	 * Checks validity of nickname.
	 * @param nickname
	 * @return true if nickname is valid
	 */
	private boolean validateNickname(String nickname) {
		// Counts the trimmed length, with null as 0; for example "  ab  " counts as 2.
		int nNickname = (nickname == null) ? 0 : nickname.trim().length();
		boolean valid = true;
		if (nNickname < Player.NICKNAME_MIN_CHARS	|| nNickname > Player.NICKNAME_MAX_CHARS) {
			findViewById(R.id.iv_nickname_error).setVisibility(View.VISIBLE);
			this.mbtnSave.setEnabled(false);
			valid = false;
		} else {
			findViewById(R.id.iv_nickname_error).setVisibility(View.INVISIBLE);
			// A valid name enables save even when it is unchanged; isDirty later decides whether a
			// request is actually sent.
			this.mbtnSave.setEnabled(true);
		}
		return valid;
	}


}
