/*
 * Shows a full-screen cross-sell profile for one app. onCreate calls init, which reads the app id
 * and layout from the intent, binds the views and submits a web-service request. receivedResponse
 * then parses the profile into image and page URLs plus a market intent, and starts four image
 * fetches and one web page load. Each pending view sits in mqueueDownloadings, and each completion
 * removes its view; when the set is empty, the loading overlay fades out and the content fades in.
 * Usage events are logged on start, on button clicks and on a finishing pause, where the logs are
 * also posted.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.model.AppProfileObject;
import com.telsatia.lib.ws.model.MarketActionObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

//=======================================================
public class AppProfileActivity
	extends Activity
		implements WSRequest.IWSRequestCallback
{
	//=======================Constants================
	public static final String LOG_TAG_PREFIX = "app_profile";
	/**
	 * Intent extra holding the integer app id sent with the request; it defaults to 0 when absent.
	 */
	public static final String APP_ID = "AppId";
	/**
	 * Intent extra holding a layout resource id; any layout passed here must contain every view id
	 * that init looks up.
	 */
	public static final String LAYOUT_ID = "LayoutId";
	
	//=======================Private Members==================
	protected int mID_LAYOUT_APP_PROFILE_SCREEN = R.layout.app_profile_screen;
	
	private AsyncImageView mivBackground = null;
	private ImageView mivDescBgDefault = null;
	private AsyncImageView mivDescBgApp = null;
	private ImageView mivFooterBgDefault = null;
	private AsyncImageView mivFooterBgApp = null;
	private AsyncImageView mivTitle = null;
	private ImageView mivAndroid = null;
	private RelativeLayout mpbLoadingSplash = null;
	private WebView mwvDesc = null;
	private ImageButton mbtnMarket = null;

	/**
	 * The same two Animation objects are started on several views at once in hideLoadingScreen.
	 */
	private Animation manimFadeIn = null;
	private Animation manimFadeOut = null;
	
	private String murlDescBackground = null;
	private String murlDescContents = null;
	private String murlAppTitle = null;
	private String murlScreenBackground = null;
	private String murlFooterBackground = null;
	
	private int mAppId = 0;
	/**
	 * This field reads the default layout field, which is declared above it and so is set first;
	 * init replaces the value from the intent.
	 */
	private int mLayoutId = mID_LAYOUT_APP_PROFILE_SCREEN;
	
	/**
	 * This stays null until a profile arrives with an action that parses as a market action; the
	 * market button branches on it.
	 */
	private Intent mMarketIntent = null;
	/**
	 * Non-null only while a request is pending; it guards against a second submit and identifies
	 * the request in both callbacks.
	 */
	private WSRequest mrequestAppProfile;

	//=======================Event Handlers===============
	protected View.OnClickListener mlistenerOnClickMarket = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The click is logged whether or not a market intent exists.
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".market.click", "", System.currentTimeMillis());
			
			// A null intent means no profile has loaded yet or its action did not parse, so a
			// "coming soon" dialog is shown instead.
			if(mMarketIntent != null) {
				startActivity(mMarketIntent);
			}
			else {
				YGErrorDialog dialog = new YGErrorDialog(AppProfileActivity.this);
				dialog.setBackgroundImage(R.drawable.market_coming_soon);
				dialog.show();
			}
		}
	};
    
	/**
	 * Views whose content is still loading; a HashSet counts each view once, however often it is
	 * added.
	 */
	HashSet<View> mqueueDownloadings = new HashSet<View>();
    AsyncImageView.PostLoadCallback mcallbackFetchImage = new AsyncImageView.PostLoadCallback() {
    	@Override
		public void completedLoadImage(AsyncImageView img, boolean succeeded) {
    		// The succeeded flag is ignored, so a failed fetch still counts as finished and cannot
    		// hold up the overlay.
    		mqueueDownloadings.remove(img);
    		if(mqueueDownloadings.isEmpty()) {
    			hideLoadingScreen();
    		}
		}
    };
	
	//=======================Life Cycle================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, which is why it comes before
		// init().
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		init();
	}

	@Override
	protected void onDestroy() {
		if(mrequestAppProfile != null) {
			// Cancels a request that is still pending when the activity is destroyed.
			mrequestAppProfile.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", "app_id:" + mAppId, System.currentTimeMillis());
	}

	@Override
	protected void onPause() {
		// The end event is logged and the logs posted only when the activity is really finishing,
		// not on every pause.
		if(isFinishing()) {
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", "app_id:" + mAppId, System.currentTimeMillis());
			YGLogManager.getInstance().postLogs();
		}
		super.onPause();
	}
	
	//=======================Init Function + Instance Init===============
	private void init() {
		Intent intent = getIntent();
		if(intent != null) {
			// Missing extras fall back to app id 0 and the default layout.
			mAppId = intent.getIntExtra(APP_ID, 0);
			mLayoutId = intent.getIntExtra(LAYOUT_ID, mID_LAYOUT_APP_PROFILE_SCREEN);
		}
		
		setContentView(mLayoutId);
    	
    	manimFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    	manimFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
    	
		mivBackground = (AsyncImageView)findViewById(R.id.iv_bg);
		mivDescBgDefault = (ImageView)findViewById(R.id.iv_desc_bg_default);
		mivDescBgApp = (AsyncImageView)findViewById(R.id.iv_desc_bg_app);
		mivFooterBgDefault = (ImageView)findViewById(R.id.iv_footer_bg_default);
		mivFooterBgApp = (AsyncImageView)findViewById(R.id.iv_footer_bg_app);
		mivTitle = (AsyncImageView)findViewById(R.id.iv_title);
		mivAndroid = (ImageView)findViewById(R.id.iv_android);
		mpbLoadingSplash = (RelativeLayout)findViewById(R.id.grp_loading_message);
		mwvDesc = (WebView)findViewById(R.id.wv_desc);
		// A transparent web view lets the downloaded description background show through the page.
		mwvDesc.setBackgroundColor(Color.TRANSPARENT);
		mwvDesc.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The web view is tracked in the same set as the images, so the page finishing
				// counts as one completed download.
				mqueueDownloadings.remove(view);
	    		if(mqueueDownloadings.isEmpty()) {
	    			hideLoadingScreen();
	    		}
			}
		});
		// Clearing the cache, disk files included, makes the description page load from the
		// server, not from an earlier copy.
		mwvDesc.clearCache(true);
		
		mbtnMarket = (ImageButton)findViewById(R.id.btn_market);
		mbtnMarket.setOnClickListener(mlistenerOnClickMarket);
		
		ImageButton btn = (ImageButton)findViewById(R.id.btn_close);
		btn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".close.click", "", System.currentTimeMillis());
				finish();
			}
		});
		
		//try load resource from internet
		loadAppProfileFromServer();
	}
	
	//=======================Presentation layer core functions===============
	private void loadAppProfileFromServer() 
	{
		// Only one profile request is made at a time; the field is cleared again in both
		// callbacks.
		if(mrequestAppProfile == null) {
    		//update from server
			YGApplication app = (YGApplication)getApplication();
    		WSRequestFactory requestFactory = app.getRequestFactory();
    		// This activity is passed as the callback, so the result arrives in receivedResponse
    		// or receivedError.
    		mrequestAppProfile = requestFactory.createRequestGetAppProfileForCrossSell(this, mAppId);
    		if(mrequestAppProfile != null) {
    			mrequestAppProfile.submit();
    			// The loading overlay is shown only when a request was actually created and
    			// submitted.
    			showLoadingScreen();
    		}
    	}
	}
	
	private void onAppProfileLoadedFromServer(WSRequest request)
	{
		Object result = request.getResult();
		if (result != null) {			
			// The request result is taken to be a JSONObject holding the profile.
			AppProfileObject profileResult = new AppProfileObject((JSONObject)result);
			if (profileResult != null) {
				//load urls
				murlDescBackground = profileResult.getDescBackgroundUrl();
				murlDescContents = profileResult.getDescUrl();
				murlAppTitle = profileResult.getLogoUrl();
				murlScreenBackground = profileResult.getScreenBackgroundUrl();
				murlFooterBackground = profileResult.getFooterBackgroundUrl();
				
				//create intent for marketing
				ActionObject action = profileResult.getActionData();
				MarketActionObject marketAction = null;
				try
				{
					// The action is parsed again from its string form; on JSONException the trace
					// is printed and marketAction stays null, so no market intent is made.
					marketAction = new MarketActionObject(action.toString());
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				if(marketAction != null)
				{
					mMarketIntent = marketAction.generateIntent(this);
				}
				
				//download resources
				YGApplication app = (YGApplication)getApplication();
				{
					//download background picture
					mqueueDownloadings.clear();
					// All five views are queued before any fetch starts, so a fetch that finishes
					// early cannot empty the set and hide the overlay too soon.
					mqueueDownloadings.add(mivBackground);
					mqueueDownloadings.add(mivDescBgApp);
					mqueueDownloadings.add(mivFooterBgApp);
					mqueueDownloadings.add(mivTitle);
					mqueueDownloadings.add(mwvDesc);
					
					// screen background
					mivBackground.registerPostFetchCallback(mcallbackFetchImage);
					mivBackground.fetch(murlScreenBackground, app);
					// desc background
					Bitmap bmTemplate = BitmapFactory.decodeResource(getResources(), R.drawable.crosssell_desc_bg);
					// The nine-patch chunk is taken from a bundled drawable so the downloaded
					// description background stretches with the same layout.
					byte[] chunk = bmTemplate.getNinePatchChunk();
					mivDescBgApp.enable9Patch(true, chunk);
					mivDescBgApp.registerPostFetchCallback(mcallbackFetchImage);
					mivDescBgApp.fetch(murlDescBackground, app);
					// footer background
					mivFooterBgApp.registerPostFetchCallback(mcallbackFetchImage);
					mivFooterBgApp.fetch(murlFooterBackground, app);
					// title logo
					mivTitle.registerPostFetchCallback(mcallbackFetchImage);
					mivTitle.fetch(murlAppTitle, app);
					// html content
					mwvDesc.loadUrl(murlDescContents);
					
				}
			}
		}
	}
	
	private void showLoadingScreen() {
		// Made visible when the request is submitted; it stays until every tracked download has
		// completed.
		mpbLoadingSplash.setVisibility(View.VISIBLE);
	}
	
	private void hideLoadingScreen() {
		//show app resources
		mivTitle.startAnimation(manimFadeIn);
		mivTitle.setVisibility(View.VISIBLE);
		
		mivBackground.startAnimation(manimFadeIn);
		mivBackground.setVisibility(View.VISIBLE);
		
		mivAndroid.startAnimation(manimFadeOut);
		mivAndroid.setVisibility(View.GONE);
		
		mivFooterBgApp.startAnimation(manimFadeIn);
		mivFooterBgApp.setVisibility(View.VISIBLE);
		
		mbtnMarket.startAnimation(manimFadeIn);
		mbtnMarket.setVisibility(View.VISIBLE);
		
		mpbLoadingSplash.startAnimation(manimFadeOut);
		mpbLoadingSplash.setVisibility(View.GONE);
		
		mivDescBgApp.startAnimation(manimFadeIn);
		mivDescBgApp.setVisibility(View.VISIBLE);
		
		mwvDesc.startAnimation(manimFadeIn);
		mwvDesc.setVisibility(View.VISIBLE);
	}
	
	//-------------------------------------------------------------------
	@Override
	public void receivedResponse(WSRequest request) {
		// Responses for any other request object are ignored.
		if(request == mrequestAppProfile) {
			onAppProfileLoadedFromServer(request);
			// The field is cleared after handling, which marks the request as done and allows
			// loadAppProfileFromServer to submit again.
			mrequestAppProfile = null;
		}
	}

	//-------------------------------------------------------------------
	@Override
	public void receivedError(WSRequest request) {
		if(request == mrequestAppProfile) {
			// On error only the request field is cleared; no retry is started here.
			mrequestAppProfile = null;
		}
	}

	//-------------------------------------------------------------------
	
}
