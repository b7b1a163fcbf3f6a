/*
 * Hosts packaged web content in a full-screen activity, loading the URL of a named content bundle
 * whose root directory and start page are read from the application's SQLite app_data table. The
 * page reports status changes through onContentStatusChanged, which posts them to a Handler whose
 * switch calls the matching protected hook; most hooks are empty, for subclasses to override. The
 * page can register JavaScript callback names, after which touch-downs, back-key presses and
 * platform events are pushed back into it as javascript: URLs. Platform events arrive only between
 * onStart and onStop, while the listener is registered.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.service.YGHttpService;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.ContentsStatusListener;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.widget.YGPlatformEventListener;
import com.telsatia.lib.widget.YGWebView;
import com.telsatia.lib.ws.model.MethodParamArray;

import org.json.JSONArray;

public class YGLocalWebActivity extends Activity implements YGPlatformEventListener, ContentsStatusListener{
	
	/**
	 * Logical size of the game content; resetConversionParameters maps screen touches into this
	 * 800x480 space.
	 */
	private static final float GAME_CONTENTS_X = 800.0f;
	private static final float GAME_CONTENTS_Y = 480.0f;
	
	protected YGWebView mWebView = null;
	protected RelativeLayout mLoadingScreen = null;

	protected String mContentsName = null;
	protected boolean mUseLoadingSplash = false;
	protected boolean mContentsLoaded = false;
	protected int mLoadingScreenBG = R.layout.splash_screen;
	
	private YGHttpService mHttpService = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags and features go in before init calls setContentView, because
		// requestWindowFeature must be called before content is set.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		init();
	}
	@Override
	protected void onDestroy() {
		if (mWebView != null){
			mWebView.clearView();
			mWebView = null;
		}
		if (mHttpService != null){
			mHttpService.stopTask();
			mHttpService = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    YGApplication app = (YGApplication)this.getApplication();
	    YGPlatformEventManager pfm = app.getPFEventManager();
	    // Registration is paired with unregistration in onStop, so platform events are forwarded
	    // only while the activity is started.
	    if (pfm != null)pfm.registerListener(this);
	}
	
	@Override
	protected void onStop() {
	    YGApplication app = (YGApplication)this.getApplication();
	    YGPlatformEventManager pfm = app.getPFEventManager();
	    if (pfm != null)pfm.unregisterListener(this);
	    super.onStop();
	}
	
	protected void init(){
		// Hook for subclasses, run before the layout is inflated.
		setLayoutResourceIds();
		setContentView(R.layout.web_contents_screen);
		mWebView = (YGWebView)findViewById(R.id.wv_contents);
	}

	protected void setLayoutResourceIds(){
	}
	
	/**
	 * Created lazily on first use from the application's AssetManager; onDestroy stops it and
	 * drops the reference.
	 */
	private final YGHttpService getHttpService(){
		if (mHttpService == null){
			mHttpService =  new YGHttpService(getApplicationContext().getAssets());
		}
		return mHttpService;
	}
	
	/**
	 * Creates the service if needed, then spins on isReady, blocking the calling thread until it
	 * reports true; 0 is returned only when no service exists.
	 */
	public int getHttpServicePort(){
		if (mHttpService == null)getHttpService();
		int port = 0;
		if (mHttpService != null){
			// busy-wait until the service has bound its port
			while(mHttpService.isReady() == false){
			}
			port = mHttpService.getPort();
		}
		return port;
	}
	
	protected void showLoadingScreen(){
		// The splash appears only when enabled and the current content has not yet reported
		// loading.
		if ((mUseLoadingSplash)&&(mContentsLoaded == false)){
			findViewById(R.id.grp_loading_screen).setVisibility(View.VISIBLE);
		}
	}
	protected void hideLoadingScreen(){
		findViewById(R.id.grp_loading_screen).setVisibility(View.GONE);
	}
	
	/**
	 * Runs from the handler on CONTENTS_LOADED; overrides should call super to keep the flag and
	 * the splash in step.
	 */
	protected void onContentsLoaded(ContentsStatusEvent event){
		mContentsLoaded = true;
		hideLoadingScreen();
	}

	protected void onContentsFinished(ContentsStatusEvent event){
		mContentsLoaded = false;
	}

	protected void onContentsFullscreenModeChanged(boolean isFullscreen){
	}
	
	protected void onGameover(ContentsStatusEvent event){
	}
	
	protected void onShowPlatformScreen(int displayType, boolean isShow,Object data){
	}
	
	protected void onClickBack(){
		finish();
	}
	protected void onPostOnFacebook(ContentsStatusEvent event){
	}
	public void loadContents(String contentsName){
		if (mWebView != null){
			// The flag is cleared before showLoadingScreen, which checks it; clearCache(true) also
			// drops disk-cached files so an earlier load is not reused.
			mContentsLoaded = false;
			showLoadingScreen();
			mContentsName = contentsName;
			mWebView.clearCache(true);
			mWebView.loadUrl(getContentPath(contentsName));
		}
	}
	
	
	public final String getContentsName(){
		return mContentsName;
	}
	
	private String mcallbackInputEvent = null;
	/**
	 * A null or empty name detaches touch forwarding; otherwise the mapping is recomputed before
	 * the listener is attached. Nothing changes while the web view is null.
	 */
	public void setInputEventListener(String  callbackFunc){
		
		if (mWebView != null){
			if ((callbackFunc == null)||(callbackFunc.length() == 0)){
				mWebView.setOnTouchListener(null);
				mcallbackInputEvent = null;
			} else {
				resetConversionParameters();
				mWebView.setOnTouchListener( mlistenerOnTouch);
				mcallbackInputEvent = callbackFunc;
			}
		}

	}
	
	private View.OnTouchListener mlistenerOnTouch =new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int type = event.getAction();
			// Only ACTION_DOWN is forwarded, as "action,x,y", for example "0,400.0,240.0";
			// returning false lets the web view still handle the touch itself.
			if (type == MotionEvent.ACTION_DOWN){
				// The letterbox offset is removed first, then the result is scaled into content
				// coordinates.
				float x = (event.getX() - mConvOffsetX) * mConvRatio;
				float y = (event.getY() - mConvOffsetY) * mConvRatio;
				String strEvent = String.valueOf(type) + "," + String.valueOf(x) + "," + String.valueOf(y);
				String url = "javascript:" + mcallbackInputEvent + "('" + strEvent +"')";
				if (mWebView != null){
					mWebView.loadUrl(url);
				}
			}

		return false;
		}
	};
	
	float mConvRatio = 0.0f;
	float mConvOffsetX = 0.0f;
	float mConvOffsetY = 0.0f;
	/**
	 * On a 1280x720 display dispRat is 1.78, above 1.67, so the ratio is 480/720 = 0.667, the
	 * content spans 800/0.667 = 1200 pixels and offsetX = (1280-1200)/2 = 40; a touch at (640,360)
	 * maps to (400,240).
	 */
	private void resetConversionParameters() {
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    float dispY =  metrics.heightPixels;
	    float dispX =  metrics.widthPixels;
	    float dispRat = dispX / dispY; 
	    
	    float mediaRat = GAME_CONTENTS_X / GAME_CONTENTS_Y;
	    
	    if (dispRat > mediaRat){		// display wider than contents: fit height
	    	mConvRatio =  GAME_CONTENTS_Y / dispY;
	    	mConvOffsetX = (dispX - (GAME_CONTENTS_X / mConvRatio)) / 2.0f;
	    	mConvOffsetY = 0.0f;
	    } else {						// display taller than contents: fit width
	    	// On an 800x1280 display the ratio is 800/800 = 1 and offsetY = (1280-480)/2 = 400,
	    	// leaving equal bands above and below.
	    	mConvRatio =  GAME_CONTENTS_X / dispX;
	    	mConvOffsetY = (dispY - (GAME_CONTENTS_Y / mConvRatio)) / 2.0f;
	    	mConvOffsetX = 0.0f;
	    }
	}
	
	private String mcallbackYGPFEvent = null;
	public void setYGPlatformEventListener(String  callbackFunc){
		if ((callbackFunc == null)||(callbackFunc.length() == 0)){
			mcallbackYGPFEvent = null;
		} else {
			mcallbackYGPFEvent = callbackFunc;
		}
	}
	
	/**
	 * Event type 3 becomes callback('3'); with no registered name the event is dropped.
	 */
	public void raiseYGPlatformEvent(int eventType){
		if (mcallbackYGPFEvent != null){
			String strEvent = String.valueOf(eventType);
			String url = "javascript:" + mcallbackYGPFEvent + "('" + strEvent +"')";
			mWebView.loadUrl(url);
		}
	}
	
	/**
	 * Each value is looked up first under its tag plus ".save", then under the plain tag, newest
	 * modifieded_time first; for content "puzzle" the tags are puzzle.root.save, puzzle.root,
	 * puzzle.start_page.save and puzzle.start_page.
	 */
	protected String getContentPath(String contentName) {
		String path = null;
		YGApplication app = (YGApplication)this.getApplication();
		SQLiteDatabase db = app.getReadableDatabase();
		
		String tag = contentName +  "." + "root" ;
		String selection = "tag=?";
		Cursor cursor = db.query("app_data", null, 
				selection, new String[]{tag + ".save"},
				null, null, "modifieded_time DESC");
		
		if (cursor != null){
			// Only the first row, the most recently modified, is used.
			if (cursor.moveToFirst()){
				path = cursor.getString(cursor.getColumnIndex("value"));
			}
			cursor.close();
		}
		
		// The plain tag is consulted only when no saved row was found.
		if (path == null){
			cursor = db.query("app_data", null, 
					selection, new String[]{tag},
					null, null, "modifieded_time DESC");
			
			if (cursor != null){
				if (cursor.moveToFirst()){
					path = cursor.getString(cursor.getColumnIndex("value"));
				}
				cursor.close();
			}
		}
		
		String startPage = null;
		
		tag = contentName +  "." + "start_page" ;
		cursor = db.query("app_data", null, 
				selection, new String[]{tag + ".save"},
				null, null, "modifieded_time DESC");
		
		if (cursor != null){
			if (cursor.moveToFirst()){
				startPage = cursor.getString(cursor.getColumnIndex("value"));
			}
			cursor.close();
		}
		
		if (startPage == null){
			cursor = db.query("app_data", null, 
					selection, new String[]{tag},
					null, null, "modifieded_time DESC");
			
			if (cursor != null){
				if (cursor.moveToFirst()){
					startPage = cursor.getString(cursor.getColumnIndex("value"));
				}
				cursor.close();
			}
		}
		

		return path + "/" + startPage;	
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret;
		int keyCode = event.getKeyCode();
		int type = event.getAction();
		// Only ACTION_DOWN of the back key is consumed here; onClickBack runs first, and by
		// default finishes the activity, before the key is forwarded to the page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (type == KeyEvent.ACTION_DOWN)) {
			onClickBack();
			if (mcallbackInputEvent != null){
				// key code in the upper 16 bits, action in the lower
				int keyData = (type + (keyCode * 0x10000));
				String strEvent = String.valueOf(keyData)  + "," + 
						String.valueOf(0) + "," + String.valueOf(0);
				
				
				String url = "javascript:" + mcallbackInputEvent + "('" + strEvent +"')";

				mWebView.loadUrl(url);

			}
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}
	


	/**
	 * Created during construction, so it is bound to that thread's Looper and every hook below
	 * runs there, whatever thread called onContentStatusChanged.
	 */
	private Handler mhandlerContentStatusChanged = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	ContentsStatusEvent statusEvent = (ContentsStatusEvent)msg.obj;
    		MethodParamArray data = null;
        	// Conversion is attempted for every event; when the payload is not a JSONArray, such
        	// as the String for SET_INPUT_EVENT_LISTENER, the exception is swallowed and data
        	// stays null.
        	try{
            	data  = new MethodParamArray((JSONArray)statusEvent.getData());
        	}catch(Exception ex){
        	}
			switch(statusEvent.getType()){
				case ContentsStatusEvent.CONTENTS_LOADED:
					onContentsLoaded(statusEvent);
					break;
				case ContentsStatusEvent.CONTENTS_FINISHED:
					onContentsFinished(statusEvent);
					break;
				case ContentsStatusEvent.CONTENTS_FULLSCREEN_ON:
					onContentsFullscreenModeChanged(true);
					break;
				case ContentsStatusEvent.CONTENTS_FULLSCREEN_OFF:
					onContentsFullscreenModeChanged(false);
					break;
				case ContentsStatusEvent.GAME_OVER:
					onGameover(statusEvent);
					break;
				case ContentsStatusEvent.ANDROID_BACK_BUTTON:
					onClickBack();
					break;
				case ContentsStatusEvent.POST_ON_FACEBOOK:
					onPostOnFacebook(statusEvent);
					break;
				case ContentsStatusEvent.SET_INPUT_EVENT_LISTENER:
					setInputEventListener((String)statusEvent.getData());
					break;
				case ContentsStatusEvent.SET_YGPF_EVENT_LISTENER:
					setYGPlatformEventListener((String)statusEvent.getData());
					break;
				case ContentsStatusEvent.FEEDS_SHOW:
					onShowPlatformScreen(ContentsStatusEvent.PF_FEEDS, true, data);
					break;
				case ContentsStatusEvent.FEEDS_HIDE:
					onShowPlatformScreen(ContentsStatusEvent.PF_FEEDS, false, data);
					break;
				case ContentsStatusEvent.LEADERBOARD_SHOW:
					onShowPlatformScreen(ContentsStatusEvent.PF_LEADERBOARD, true, data);
					break;
				case ContentsStatusEvent.NEW_USER_FLOW_SHOW:
					onShowPlatformScreen(ContentsStatusEvent.PF_NEW_USER_FLOW, true, data);
					break;
				case ContentsStatusEvent.FEEDBACK_SHOW:
					onShowPlatformScreen(ContentsStatusEvent.PF_FEEDBACK, true, data);
					break;
				default:
					break;
			}
		}
    	
    };


	@Override
	public void onReceivedEvent(YGPlatformEvent event) {
		int eventType = event.getType();

		raiseYGPlatformEvent(eventType);
	}

	@Override
	public void onContentStatusChanged(ContentsStatusEvent event) {
        // msg.what mirrors the type, but the handler switches on the event object carried in obj.
        Message msg = new Message();
        msg.what = event.getType();
        msg.obj = event;
        mhandlerContentStatusChanged.sendMessage(msg);
	}
}
