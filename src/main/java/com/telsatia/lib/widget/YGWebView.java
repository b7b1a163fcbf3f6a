/*
 * WebView that is set up at construction: cache cleared, transparent background, JavaScript and
 * plugins on, and a YGJSLibrary exposed to page script as YGJsLib. Every navigation the page
 * starts is handed to an outside activity. Mailto links get a feedback subject and body with
 * device details, and all other links get ACTION_VIEW. The loadUrl override maps bundled_assets
 * paths to the host activity's local HTTP service and maps scheme-less paths to files under the
 * app's data directory. The remaining public methods pass application state, registration status,
 * the request factory and event logging through YGApplication. The context must be a
 * YGLocalWebActivity that implements ContentsStatusListener, and its application must be a
 * YGApplication.
 */
package com.telsatia.lib.widget;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.app.YGLocalWebActivity;
import com.telsatia.lib.js.YGJSLibrary;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class YGWebView extends WebView {
	
	/**
	 * Page script reaches the handler as the global object of this name.
	 */
	protected static final String YG_JS_LIB                 	= "YGJsLib";

	/**
	 * loadUrl replaces this prefix with the local host and the activity's port.
	 */
	protected static final String YG_BUNDLED_ASSETS_PATH        = "bundled_assets";
	protected static final String LOCAL_HTTP_SERVICE_HOST       = "http://127.0.0.1";

	private YGJSLibrary mjsHandler = null;
	
	/**
	 * Every cast to the host activity, the status listener and YGApplication starts from this
	 * context.
	 */
	private Context mContext = null;

	public YGWebView(Context context) {
		super(context);
		mContext = context;
		initView();
	}
	
	public YGWebView(Context context, AttributeSet attrs)  {
		super(context, attrs);
		mContext = context;
		initView();
	}
	
	public YGWebView(Context context,  AttributeSet attrs,  int defStyle)  {
	    super(context, attrs, defStyle);
		mContext = context;
		initView();
	}

	private void initView() {
		// Passing true also drops cached disk files, so each new view starts without cached pages.
		clearCache(true);
		
		// Color value 0 is fully transparent, so whatever is behind the view shows through until
		// the page paints.
		setBackgroundColor(0);
		getSettings().setPluginState(WebSettings.PluginState.ON);
	    getSettings().setJavaScriptEnabled(true);
	    
	    setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	    
	    // deal with our javascript library
	    mjsHandler = new YGJSLibrary(this, (ContentsStatusListener)mContext);
	    addJavascriptInterface(mjsHandler, YG_JS_LIB);

	    
	    setWebViewClient(new WebViewClient() {
	    	
	        // Always returning true means the WebView never loads a clicked link itself; each link
	        // leaves the view as an Intent.
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	
	        	if (url.startsWith("mailto:")) {
	        		YGApplication app = (YGApplication)mContext.getApplicationContext();
	        		Player me = app.getPlayer();
	        		
	        		Uri uri = Uri.parse(url);
	        		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
	        		
	        		String templateSubject = app.getString(R.string.feedback_subject);
	        		// The subject template takes the nickname as its one argument; the Player from
	        		// getPlayer must be non-null here.
	        		String subject = String.format(templateSubject, me.getNickname());
	        		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	        		
	        		String templateBody = app.getString(R.string.feedback_body_app_info);
	        		// The body template receives app name, app version, manufacturer, model and
	        		// SDK level, in that order.
	        		String strBody = String.format(templateBody, app.getAppName(), app.getAppVersion(), Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK);

	        		intent.putExtra(Intent.EXTRA_TEXT, strBody);
	        		mContext.startActivity(intent);
	        	}
	        	else {
	                Uri uri = Uri.parse(url);
	        		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
	        		// startActivity is not guarded, so a link no installed app can handle throws
	        		// ActivityNotFoundException from this callback.
	        		mContext.startActivity(intent);
	        	}
	        	return true;
	        }
	    });
	}
	
	@Override
	public void loadUrl(String url) {

        String urlToGo = url;
        
        YGLocalWebActivity hostActivity = (YGLocalWebActivity)mContext;
        YGApplication app = (YGApplication)hostActivity.getApplicationContext();
        
        Uri uri = Uri.parse(url);
        
        if(url.startsWith(YG_BUNDLED_ASSETS_PATH)) {
            int port = hostActivity.getHttpServicePort();
            urlToGo = LOCAL_HTTP_SERVICE_HOST + ":" + port +  url.substring(YG_BUNDLED_ASSETS_PATH.length());
        }
        else
        if(uri != null) {
        	String scheme = uri.getScheme();
        	if(scheme == null) {
        		urlToGo = "file:///data/data/" + app.getPackageName() + "/" + url;
        	}
         }
        
        super.loadUrl(urlToGo);
	}
	
	/**
	 * Flags the page as being in the background and not visible.
	 * The method is hidden, so it is invoked through reflection.
	 */
	public void onPauseView() {
		callHiddenWebViewMethod("onPause");
	}

	/**
	 * Flags the page as being in the foreground and visible.
	 * The method is hidden, so it is invoked through reflection.
	 */
	public void onResumeView() {
		callHiddenWebViewMethod("onResume");
	}

	/**
	 * Invoke a hidden public method of WebView by reflection
	 */
	private void callHiddenWebViewMethod(final String name) {
		try {
			// getMethod finds only public, no-argument methods; if the method itself throws, the
			// InvocationTargetException is swallowed too, so both calls fail silently.
			Method method = WebView.class.getMethod(name);
			method.invoke(this);
		} catch (SecurityException | NoSuchMethodException | InvocationTargetException | IllegalArgumentException
				| IllegalAccessException e) {
			// method not available; ignore
		}
	}
	
	public Application getApplication() {
		return (YGApplication)mContext.getApplicationContext();
	}
	
	public WSRequestFactory getWSRequestFactory() {
		YGApplication app = (YGApplication)mContext.getApplicationContext();
		// The request factory comes from the application, so all views share the same one.
		return app == null ? null : app.getRequestFactory();
	}
	
	/*
	 * @summary: Indicator of the registration of the current player
	 */			
	public boolean isRegisteredPlayer() {
		YGApplication app = (YGApplication)mContext.getApplicationContext();
		// The application reports registration as an int; any value above zero counts as
		// registered.
		return (app == null ? false : app.isRegisteredPlayer()>0);
	}
	
	/*
	 * @summary: Set app "state" for js usage
	 */
	public void setAppState(String tag, String value) {
		YGApplication app = (YGApplication)mContext.getApplicationContext();
		// State lives in the application, so values set here outlast this view and are visible to
		// other views.
		app.setAppState(tag, value);
	}
	
	/*
	 * @summary: Get app "state" for js usage
	 */
	public String getAppState(String tag) {
		YGApplication app = (YGApplication)mContext.getApplicationContext();
		return app.getAppState(tag);
	}
	
	public void addLog(String tag, String value) {
		// The timestamp is taken at the moment of the call, in epoch milliseconds.
		YGLogManager.getInstance().addLog(tag, value, System.currentTimeMillis());
	}
}
