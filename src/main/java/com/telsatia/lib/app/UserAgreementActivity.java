/*
 * Shows a full-screen terms screen whose layout can be replaced through the LAYOUT_ID intent
 * extra. Agreeing records acceptance in Preferences and returns RESULT_OK with STATUS_AGREEMENT
 * set to true. The close button finishes with no result set. The terms and privacy buttons open a
 * non-cancelable dialog that loads the policy page in a WebView, shows a progress bar until the
 * page finishes, and hands every link tapped inside it to another app. Screen start, each button
 * tap and screen end are logged, and the logs are posted when the activity is destroyed.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;

public class UserAgreementActivity extends Activity {
	
	public static final String STATUS_AGREEMENT = "AgreementStatus";
	
	public static final String LAYOUT_ID = "LayoutId";
	
	/**
	 * Default layout. Any layout passed in instead must contain btn_agree, btn_tos, btn_privacy
	 * and btn_close, because init looks them up and calls them without null checks.
	 */
	protected int mID_LAYOUT_USER_AGREEMENT_SCREEN = R.layout.nuf_agreement_screen;
	
	public static final String LOG_TAG_PREFIX = "user_agreement";
	public static final String URL_TOS = "https://prod.platform.example/other/TOS_HTML.htm";
	public static final String URL_PRIVACY_POLICY = "https://prod.platform.example/other/PP_HTML.htm";
	
	private int mLayoutId = mID_LAYOUT_USER_AGREEMENT_SCREEN;
	private ImageButton mbtnAgreed = null; 
	private ImageButton mbtnTOS = null; 
	private ImageButton mbtnPrivacy = null; 
	private ProgressBar mpbLoading = null;
	private WebView mwvPolicy = null;
	
	private Animation manimFadeIn = null;
	private Animation manimFadeOut = null;
	
	private String murlTOS = null;
	private String murlPrivacy = null;
	
	/**
	 * Non-null only while a policy dialog is open; showPolicy opens a new one only while this is
	 * null.
	 */
	private Dialog mdlgPolicy = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which init calls, so this order
		// is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		init();
		// == Logging ==
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", "", System.currentTimeMillis());
	}
	
	@Override
	protected void onDestroy() {
		// The policy dialog and its WebView must not outlive the activity.
		if (mdlgPolicy != null) {
			mdlgPolicy.dismiss();
			mwvPolicy.destroy();
		}
		// == Logging ==
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", "", System.currentTimeMillis());
		// Sends the start, click and end entries collected during this screen's lifetime.
		YGLogManager.getInstance().postLogs();
		super.onDestroy();
	}
	
	private void init() {
		// Get any custom attributes received through Intent-extra.
		Intent intent = getIntent();
		if ( intent != null ) {
			// Falls back to the default layout when the extra is absent.
			mLayoutId = intent.getIntExtra(LAYOUT_ID, mID_LAYOUT_USER_AGREEMENT_SCREEN);
		}
		// Set the layout view.
		setContentView(mLayoutId);
		manimFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		manimFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		// I Agree button.
		mbtnAgreed = (ImageButton)findViewById(R.id.btn_agree);
		mbtnAgreed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// == Log ==
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".agree.click", "", System.currentTimeMillis());
				
				YGApplication app = (YGApplication)getApplication();
				Preferences pref = app.getPreferences();
				pref.setAgreedOnTOS(true);
				// The result intent needs a data Uri. The caller reads only the STATUS_AGREEMENT
				// extra.
				Uri data = Uri.parse("content://dummy");
				Intent intent = new Intent(null, data);
				intent.putExtra(STATUS_AGREEMENT, true);
				setResult(Activity.RESULT_OK, intent);			
				finish();
			}
		});		
		// View TOS button.
		mbtnTOS = (ImageButton)findViewById(R.id.btn_tos);
		mbtnTOS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// == Log ==
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".tos.click", "", System.currentTimeMillis());
				showPolicy(URL_TOS);
			}
		});		
		// View Privacy Policy button.
		mbtnPrivacy = (ImageButton)findViewById(R.id.btn_privacy);
		mbtnPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// == Log ==
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".privacy.click", "", System.currentTimeMillis());
				showPolicy(URL_PRIVACY_POLICY);
			}
		});		
		// Close button.
		ImageButton btn = (ImageButton)findViewById(R.id.btn_close);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// == Log ==
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".exit.click", "", System.currentTimeMillis());
				// Without setResult, the calling activity receives the default RESULT_CANCELED.
				finish();		
			}
		});		
	}
	
	private void showPolicy(String policy) {
		// Ignores a null or empty URL and any request made while a dialog is already showing, so
		// at most one policy dialog exists at a time.
		if ((mdlgPolicy == null) && (policy != null) && policy.length() != 0) {
			mdlgPolicy = new Dialog(this, R.style.PopupDialog);
			mdlgPolicy.setContentView(R.layout.nuf_policy_screen);

			ImageButton btn = (ImageButton)mdlgPolicy.findViewById(R.id.btn_close);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Dismiss the WebView upon user action.
					mdlgPolicy.dismiss();
					// Clearing the field lets the next TOS or privacy tap build a fresh dialog.
					mdlgPolicy = null;
				}
			});
			
			mpbLoading = (ProgressBar)mdlgPolicy.findViewById(R.id.pb_loading);
			mwvPolicy = (WebView)mdlgPolicy.findViewById(R.id.wv_policy);
			mwvPolicy.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			mwvPolicy.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					hideLoadingScreen();
				}
				
				// Every link is opened outside the dialog and true keeps the WebView on the policy
				// page. For mailto links, the policy feedback subject is appended as a query
				// parameter before the mail app is launched.
				public boolean shouldOverrideUrlLoading(WebView view,String url) {
					if (url.startsWith("mailto:")) {
						String subject = getApplication().getString(R.string.feedback_subject_policy);
						Uri parsedUri = Uri.parse(url + "?subject=" + subject);
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO, parsedUri);
						startActivity(emailIntent);
					} else {
						Uri parsedUri = Uri.parse(url);
						Intent viewIntent = new Intent(Intent.ACTION_VIEW, parsedUri);
						startActivity(viewIntent);
					}
					return true;
				}
			});

			// The back key cannot dismiss the dialog, so its close button is the only way to close
			// it.
			mdlgPolicy.setCancelable(false);
			
			// The progress bar stays visible until onPageFinished calls hideLoadingScreen.
			showLoadingScreen();
			mwvPolicy.loadUrl(policy);
			mdlgPolicy.show();
		}
	}
	
	private void showLoadingScreen() {
		mpbLoading.setVisibility(View.VISIBLE);
	}
	
	private void hideLoadingScreen() {
		// Fades the progress bar out and the WebView in once the page has loaded.
		mpbLoading.startAnimation(manimFadeOut);
		mpbLoading.setVisibility(View.GONE);
		
		mwvPolicy.startAnimation(manimFadeIn);
		mwvPolicy.setVisibility(View.VISIBLE);
	}
}
