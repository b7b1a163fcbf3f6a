package com.telsatia.lib.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.service.YGLocalContactsScraper;
import com.telsatia.lib.widget.YGGallery;
import com.telsatia.lib.widget.YGGalleryIndicator;
import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.model.AppProfileArray;
import com.telsatia.lib.ws.model.AppProfileObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import org.json.JSONArray;

public class YGMainMenuActivity extends Activity implements
		WSRequest.IWSRequestCallback {
	public static final String LOG_TAG_PREFIX = "main_menu";
	private Context mContext = null; // Used in the intent system
	private YGMainMenuActivity mActivity = null;
	YGApplication mApp  = null;

	private WSRequest mRequestAppList = null;
	private boolean isLoading = false;
	private boolean mHasNetworkError = false;
	
	private static final int MSG_UPDATE_INDICATOR = 0;
	private static final int MSG_SHOW_FEED_OVERLAY = 1;
	private static final int MSG_LOAD_GALLERY_CONTENTS = 2;
	private static final int MSG_SHOW_LOADING = 3;
	private static final int MSG_HIDE_LOADING = 4;
	private static final int MSG_ENABLE_GO_BTN = 5;
	private static final int MSG_DISABLE_GO_BTN = 6;
	private static final int MSG_SHOW_ERROR = 7;
	private static final int MSG_HIDE_ERROR = 8;
	private static final int MSG_HIDE_FEED_OVERLAY = 9;
	private static final int MSG_SHOW_JOIN_BTN = 10;
	private static final int MSG_HIDE_JOIN_BTN = 11;
	private static final int MSG_DISABLE_PROFILE_BTN = 12;
	private static final int MSG_ENABLE_PROFILE_BTN = 13;
	private static final int MSG_DISABLE_FRIEND_BTN = 14;
	private static final int MSG_ENABLE_FRIEND_BTN = 15;
	
	private static final int FEATURED_APP_NUM = 5;
	private static final int VIEWPORT_NUM = 5;
	private MyHandler mHandler;
	
	// Layouts used by the feed overlay; subclasses may change them
	protected int mID_LAYOUT_FEED_SCREEN = R.layout.feed_overlay_screen;
	protected int mID_LAYOUT_FEED_ITEM = R.layout.feed_item_in_slide;
	protected int mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;
	
	
	private YGGallery mGallery = null;
	private	YGGalleryIndicator mIndicator = null;
	private ImageButton mCloseBtn = null;
	private ImageButton mPlaceholderNom = null;
	private FeedOverlay mFeedOverlay = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which happens later in init().
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove window title.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Each instance has its own handler, so messages reach the instance that sent them.
		mHandler = new MyHandler();
		
		mApp = (YGApplication)getApplication();
		// These references point at this instance.
		mContext = this; // Used in the intent system
		mActivity = this;
		
		init();
	}
	
	@Override
	protected void onDestroy() {
		// Cancelled so that a late response does not reach views that are being torn down.
		if (mRequestAppList != null) {
			mRequestAppList.cancel();
		}
		mGallery.cleanUp();
		// The overlay's window must not outlive the activity.
		hideFeedOverlay();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A value of 0 or less is treated as an unregistered player, who gets the join button and
		// disabled profile and friend buttons.
		if (mApp.isRegisteredPlayer() > 0) {
			this.sendMessage(MSG_ENABLE_PROFILE_BTN);
			this.sendMessage(MSG_ENABLE_FRIEND_BTN);
			// Registered players get the feed overlay whenever it isn't already showing
			this.sendMessage(MSG_SHOW_FEED_OVERLAY);
			this.sendMessage(MSG_HIDE_JOIN_BTN);
		} else {
			this.sendMessage(MSG_DISABLE_PROFILE_BTN);
			this.sendMessage(MSG_DISABLE_FRIEND_BTN);
			this.sendMessage(MSG_SHOW_JOIN_BTN);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A failed earlier load is retried each time the activity becomes visible again.
		if (mHasNetworkError){
			this.sendMessage(MSG_LOAD_GALLERY_CONTENTS);
		}
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", "", System.currentTimeMillis());
	}
	
	@Override
	protected void onPause() {
		// The end of the session is logged and logs are posted only when the activity is really
		// closing, not on every pause.
		if (this.isFinishing()) {
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", "", System.currentTimeMillis());
			YGLogManager.getInstance().postLogs();
		}
		super.onPause();
	}

	// <---------- Initialization functions for setting up page data ---------->
	private void init() {
		setContentView(R.layout.main_menu_screen);
		
		// Go stays disabled until the gallery reports its data as loaded. Until then there is no
		// current item for mainMenuAction to act on.
		this.sendMessage(MSG_DISABLE_GO_BTN);
		
		mPlaceholderNom = (ImageButton)findViewById(R.id.iv_main_menu_logo);
		mCloseBtn = (ImageButton) findViewById(R.id.btn_close_button);
		mCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cleanupAndFinish();
			}
		});
	
		mIndicator = (YGGalleryIndicator)findViewById(R.id.gal_indicator);
		mIndicator.setViewNumber(VIEWPORT_NUM);
		
		// Game gallery initialization.
		mGallery = (YGGallery) findViewById(R.id.gal_game_gallery);
		mGallery.setOnLoadedListener(new YGGallery.OnLoadedListener() {
			
			// This is the point where the gallery holds data: loading ends, Go becomes usable and
			// the gallery is unlocked for scrolling.
			public void onDataLoaded() {
				YGMainMenuActivity.this.sendMessage(MSG_HIDE_LOADING);
				YGMainMenuActivity.this.sendMessage(MSG_ENABLE_GO_BTN);
				mGallery.unLock();
			}
		});
		mGallery.setOnItemSelectedListener(new YGGallery.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id, int origin) {
				YGGallery.GalleryAdapter ga = ((YGGallery.GalleryAdapter)parent.getAdapter());
				int len = ga.getCount();
				// In endless mode the first and last adapter slots are wrap-around padding.
				// Landing on one jumps to the matching real item at the other end. With len = 7,
				// position 0 becomes 5 and position 6 becomes 1.
				if (mGallery.isEndless()) {
					if (position < 1) {
						position = len - 2;
						parent.setSelection(position);
					} else if (position > len - 2) {
						position = 1;
						parent.setSelection(position);
					}
				}
				ga.setCurrentPosition(position);

				// Origin 0 is logged as an icon click and origin 1 as a gallery selection. Any
				// other origin is not logged.
				if (origin == 0) {
					YGLogManager.getInstance().addLog(
							LOG_TAG_PREFIX + ".gallery.icon.click."
									+ getTrackingTag(), "",
							System.currentTimeMillis());
				} else if (origin == 1) {
					YGLogManager.getInstance().addLog(
							LOG_TAG_PREFIX + ".gallery.select."
									+ getTrackingTag(), "",
							System.currentTimeMillis());
				}

				final Message msg = new Message();
				msg.what = MSG_UPDATE_INDICATOR;
				// The indicator counts real items only, so the endless padding offset is
				// subtracted. With an offset of 1, gallery position 3 lights indicator slot 2.
				msg.arg1 = position - mGallery.getEndlessOffset();

				// Dropping the pending update and delaying the new one by 65 ms means a fast run of
				// selections moves the indicator only once, to the last position.
				mHandler.removeMessages(MSG_UPDATE_INDICATOR);
				mHandler.sendMessageDelayed(msg, 65);
			}
		});
		// Populate the list of featured apps.
		this.sendMessage(MSG_LOAD_GALLERY_CONTENTS);
		
	}

	// Starts scraping the local contacts once contact permission was granted.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode , resultCode, data);
		switch (requestCode) {
		// The user flow opened by the join button answers with this request code. Scraping starts
		// only when the result is RESULT_OK.
		case YGBaseActivity.ACT_USER_FLOW:
			if (resultCode == RESULT_OK) {
				// we have permission to the local contacts.
				YGLocalContactsScraper task = new YGLocalContactsScraper(
						(YGApplication) this.getApplication());
				task.start();
			}
			break;
		}
	}
	
	/**
	 * Returns null when the current app has no name. String concatenation at the call sites then
	 * produces the tag "null".
	 */
	public String getTrackingTag() {
		// Return the lowercased name of the current app
		AppProfileObject currentObj = ((AppProfileObject) ((YGGallery.GalleryAdapter)mGallery.getAdapter()).getCurrentItem());
		String name = currentObj.getAppName();
		return name != null ? name.toLowerCase() : null;
	}
	
	// Send the request to load the gallery contents
	private void loadGalleryContents() {
		// A retry first clears the error state left by receivedError, then shows the loading
		// screen again.
		if (mHasNetworkError) {
			this.sendMessage(MSG_HIDE_ERROR);
		}
		this.sendMessage(MSG_SHOW_LOADING);
		WSRequestFactory requestFactory = mApp.getRequestFactory();
		mRequestAppList = requestFactory.createRequestGetAppList(mActivity,
				"featured", FEATURED_APP_NUM);
		// If no request could be created, nothing is submitted and the loading screen stays up.
		if (mRequestAppList != null) {
			// Submitting is posted to the handler, so it runs after the current callback has
			// returned and mRequestAppList has been assigned.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mRequestAppList.submit();
				}
			});
		}
	}

	/**
	 * Despite the name, this dispatches synchronously on the calling thread and does not queue
	 * anything. Only MyHandler goes through the message queue, and it routes every code except
	 * MSG_UPDATE_INDICATOR back here.
	 */
	public void sendMessage(int msgID) {
		switch (msgID) {
		case MSG_SHOW_FEED_OVERLAY:
			this.showFeedOverlay();
			break;
		case MSG_LOAD_GALLERY_CONTENTS:
			this.loadGalleryContents();
			break;
		case MSG_SHOW_LOADING:
			this.showLoadingScreen();
			break;
		case MSG_HIDE_LOADING:
			this.hideLoadingScreen();
			break;
		case MSG_ENABLE_GO_BTN:
			this.enableGoButton();
			break;
		case MSG_DISABLE_GO_BTN:
			this.disableGoButton();
			break;
		case MSG_SHOW_ERROR:
			this.showErrorScreen();
			break;
		case MSG_HIDE_ERROR:
			this.hideErrorScreen();
			break;
		case MSG_HIDE_FEED_OVERLAY:
			this.hideFeedOverlay();
			break;
		case MSG_SHOW_JOIN_BTN:
			this.showJoinButton();
			break;
		case MSG_HIDE_JOIN_BTN:
			this.hideJoinButton();
			break;
		case MSG_ENABLE_PROFILE_BTN:
			this.enableProfileButton();
			break;
		case MSG_DISABLE_PROFILE_BTN:
			this.disableProfileButton();
			break;
		case MSG_ENABLE_FRIEND_BTN:
			this.enableFriendButton();
			break;
		case MSG_DISABLE_FRIEND_BTN:
			this.disableFriendButton();
			break;
		}
	}
	
	private void disableGoButton() {
		((ImageButton)(findViewById(R.id.btn_go_button))).setEnabled(false);
		((ImageButton)(findViewById(R.id.btn_go_button))).setColorFilter(getResources().getColor(R.color.mm_indicator_unselected));
	}

	private void enableGoButton() {
		((ImageButton)(findViewById(R.id.btn_go_button))).setEnabled(true);
		((ImageButton)(findViewById(R.id.btn_go_button))).clearColorFilter();
	}
	
	private void disableProfileButton() {
		((ImageButton)(findViewById(R.id.btn_profile))).setEnabled(false);
		((ImageButton)(findViewById(R.id.btn_profile))).setImageResource(R.drawable.mainmenu_btn_profile_disabled);
	}

	private void enableProfileButton() {
		((ImageButton)(findViewById(R.id.btn_profile))).setEnabled(true);
		((ImageButton)(findViewById(R.id.btn_profile))).setImageResource(R.drawable.mainmenu_btn_profile);
	}
	
	private void disableFriendButton() {
		((ImageButton)(findViewById(R.id.btn_friend_list))).setEnabled(false);
		((ImageButton)(findViewById(R.id.btn_friend_list))).setImageResource(R.drawable.mainmenu_btn_friends_disabled);
	}

	private void enableFriendButton() {
		((ImageButton)(findViewById(R.id.btn_friend_list))).setEnabled(true);
		((ImageButton)(findViewById(R.id.btn_friend_list))).setImageResource(R.drawable.mainmenu_btn_friends);
	}
	
	private void hideErrorScreen() {
		mHasNetworkError = false;
		((ImageView)findViewById(R.id.iv_network_error)).setVisibility(View.INVISIBLE);
	}
	
	private void showErrorScreen() {
		mHasNetworkError = true;
		((ImageView)findViewById(R.id.iv_network_error)).setVisibility(View.VISIBLE);
	}
	
	private void showJoinButton() {
		((ImageButton)findViewById(R.id.btn_join)).setVisibility(View.VISIBLE);
		((RelativeLayout)findViewById(R.id.grp_join_wrapper)).setVisibility(View.VISIBLE);
		}
	
	private void hideJoinButton() {
		((ImageButton)findViewById(R.id.btn_join)).setVisibility(View.INVISIBLE);
		((RelativeLayout)findViewById(R.id.grp_join_wrapper)).setVisibility(View.INVISIBLE);
		}

	private void showLoadingScreen() {
		isLoading = true;
		((RelativeLayout)findViewById(R.id.grp_loading)).setVisibility(View.VISIBLE);
	}

	/**
	 * Guarded so that repeated hide calls, for example from both onDataLoaded and receivedError,
	 * do nothing once loading has ended.
	 */
	private void hideLoadingScreen() {
		if (this.isLoading) {
			((RelativeLayout)findViewById(R.id.grp_loading)).setVisibility(View.INVISIBLE);
			this.isLoading = false;
		}
	}
	
	protected void showFeedOverlay() {
		// Only one overlay exists at a time. The dismiss listener resets the field to null, so the
		// next onResume of a registered player creates a new overlay.
		if (mFeedOverlay == null) {
			mFeedOverlay = new FeedOverlay(this);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_SCREEN, mID_LAYOUT_FEED_SCREEN);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_ITEM, mID_LAYOUT_FEED_ITEM);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_LEADERBOARD_SCREEN, mID_LAYOUT_LEADERBOARD_SCREEN);
			mFeedOverlay.setOnDismissListener(mlistenerOnDismiss);
			mFeedOverlay.show();
			mPlaceholderNom.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void hideFeedOverlay() {
		if (mFeedOverlay != null) {
			mFeedOverlay.dismiss();
		}
	}
	
	private void onAppListLoadedFromServer(WSRequest request) {
		Object result = request.getResult();
		// A null result leaves the gallery empty. The Go button then stays disabled, because only
		// onDataLoaded enables it.
		if (result != null) {
			AppProfileArray profileListResult = new AppProfileArray(
					(JSONArray) result);
			mGallery.setGalleryData(profileListResult);
			mGallery.setIndicator(mIndicator);
		}
	}
	
	@Override
	public void receivedResponse(WSRequest request) {
		// The identity check drops responses from a request that has been replaced or already
		// answered. Clearing the field afterwards means a repeated callback for the same request
		// is also ignored.
		if (request == mRequestAppList) {
			this.onAppListLoadedFromServer(request);
			mRequestAppList = null;
		}
	}

	@Override
	public void receivedError(WSRequest request) {
		// Loading is hidden before the error is shown. showErrorScreen sets mHasNetworkError,
		// which makes onStart and the next loadGalleryContents retry the load and clear the error
		// image.
		if (request == mRequestAppList) {
			this.sendMessage(MSG_HIDE_LOADING);
			this.sendMessage(MSG_SHOW_ERROR);
			mRequestAppList = null;
		}
	}
	
	public void mainMenuAction(View view) {
		if (view.getId() == R.id.btn_go_button) {  // "Go" button
			// Get data about the app
			AppProfileObject currentObj = ((AppProfileObject) ((YGGallery.GalleryAdapter)mGallery.getAdapter()).getCurrentItem());
			ActionObject action = currentObj.getActionData();
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".go.click." + this.getTrackingTag(), "",
					System.currentTimeMillis());
			YGBaseActivity base = mApp.getBaseActivity();
			// When there is no base activity or the item carries no action, the click is logged
			// but nothing happens.
			if (base != null && action != null) {
				base.doAction(this, action);
			}
		} else if (view.getId() == R.id.btn_profile) { // "My Profile"
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".my_profile.click", "", System.currentTimeMillis());
			final Intent intent = new Intent(this, UserProfileActivity.class);
			startActivity(intent);
		} else if (view.getId() == R.id.btn_friend_list) { // "Friends"
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".friends.click", "", System.currentTimeMillis());
			final Intent intent = new Intent(this, FriendsManagerActivity.class);
			intent.putExtra("DefaultListType", "suggested");
			startActivity(intent);
		} else if (view.getId() == R.id.btn_feedback) {
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".feedback.click", "", System.currentTimeMillis());
			Player me = mApp.getPlayer();
			String address = "mailto:";
			Uri uri = Uri.parse(address + getResources().getString(R.string.feedback_to_address));
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			String templateSubject = mApp.getString(R.string.feedback_subject);
			// The subject template is filled with the player's nickname, and the body with app
			// name, app version, manufacturer, model and SDK level.
			String subject = String.format(templateSubject, me.getNickname());
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			
			String templateBody = mApp.getString(R.string.feedback_body_app_info);
			String strBody = String.format(templateBody, mApp.getAppName(), mApp.getAppVersion(), Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK);
			intent.putExtra(Intent.EXTRA_TEXT, strBody);
			// When no app can handle mailto, a toast is shown instead of letting the exception end
			// the activity.
			try {
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				String errorMessage = getResources().getString(
						R.string.error_no_activity);
				Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
			}
		} else if (view.getId() == R.id.btn_join) {
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".join.click", "", System.currentTimeMillis());
			YGBaseActivity base = mApp.getBaseActivity();
			if (base != null) {
				mApp.getBaseActivity().openUserFlow(this);
			} else {
				Log.e("YG Platform", "Error fetching base activity.");
			}
			
		}
	}
	
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_INDICATOR: {
				mIndicator.setSelection(msg.arg1);
				break;
			}
			// Every other code is forwarded to sendMessage, so a new MSG_ constant needs a case
			// there to have any effect.
			default:
				YGMainMenuActivity.this.sendMessage(msg.what);
				break;
			}
		}
	}

	android.content.DialogInterface.OnDismissListener mlistenerOnDismiss = new android.content.DialogInterface.OnDismissListener() {	
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Allows showFeedOverlay to build a fresh overlay after this one closes.
			mFeedOverlay = null;
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The close log entry and overlay dismissal happen before super handles Back, which
			// finishes the activity as well.
			cleanupAndFinish();
			result = super.onKeyDown(keyCode, event);
			break;
		default:
			result  = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void cleanupAndFinish() {
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".close.click", "", System.currentTimeMillis());
		// The overlay is dismissed before finish() so it does not outlive the activity.
		this.sendMessage(MSG_HIDE_FEED_OVERLAY);
		finish();
	}
}
