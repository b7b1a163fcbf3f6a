package com.telsatia.lib.app;

import air.com.adobe.appentry.AppEntry;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;

import com.telsatia.lib.R;
import com.telsatia.lib.ads.chartboost.CBSession;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.service.YGLibraryBridgeService;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.ContentsStatusListener;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.widget.YGPlatformEventListener;
import com.telsatia.lib.widget.YGWebView;
import com.telsatia.lib.ws.model.MethodParamArray;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class for platform enabled Adobe AIR NativeActivity.
 * 
 */
public class YGAIRAppActivity extends AppEntry implements YGPlatformEventListener,
    ContentsStatusListener {
  /** The width of the game contents on the scene graph. */
  private static final float GAME_CONTENTS_X = 800f;

  /** The height of the game contents on the scene graph. */
  private static final float GAME_CONTENTS_Y = 480f;

  /** The widget for the contents App. */
  protected YGWebView mContentsView = null;

  /** The contents name. */
  protected String mContentsName = null;

  /** The layout resource ID for showing the loading screen. */
  protected int mLoadingScreenBG = R.layout.splash_screen;

  /** The app ID. */
  private int mAppId = 0;

  /** The bridge between the library and the native code. */
  private YGLibraryBridgeService mAPIBridgeService = null;

  /** The CBSession for posting the ads. */
  private CBSession mCB = null;

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Window flags and requestWindowFeature must be set before super.onCreate sets up content, or
    // requestWindowFeature throws.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Runs before super.onCreate so the bridge port is published before the AIR runtime starts.
    // init blocks until the bridge is ready.
    init();

    super.onCreate(savedInstanceState);

    YGApplication app = (YGApplication) getApplication();
    YGBaseActivity base = app.getBaseActivity();
    // With no base activity the application is asked to reset it, so later market launches can
    // find one.
    if (base == null)
      app.resetBaseActivity();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onDestroy() {
    // Stops the bridge and removes the "yg_app" port file together, so no stale port stays on disk
    // after the bridge is gone.
    if (mAPIBridgeService != null) {
      mAPIBridgeService.stopTask();
      mAPIBridgeService = null;
      // Only deleted when a bridge existed, which is the only case where init wrote the file.
      deleteFile("yg_app");
    }

    super.onDestroy();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onStart() {
    super.onStart();

    YGApplication app = (YGApplication) getApplication();
    YGPlatformEventManager manager = app.getPFEventManager();
    // The listener is registered only while started. onStop removes it, so no events reach a
    // stopped activity.
    if (manager != null)
      manager.registerListener(this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onStop() {
    YGApplication app = (YGApplication) getApplication();
    YGPlatformEventManager manager = app.getPFEventManager();
    if (manager != null)
      manager.unregisterListener(this);

    super.onStop();
  }

  /**
   * Intialize.
   */
  private void init() {
    // set the layout resource ID through inheritance.
    setLayoutResourceIds();

    YGApplication app = (YGApplication) getApplication();
    mAppId = app.getAppId();

    // get the port number of the bridge.
    getAPIBridgeService();
    // Must come after mAppId is set, since the bridge service is built with the app ID. The port
    // is then published to the app state and the "yg_app" file for the AIR side to read.
    int port = getAPIBridgePort();
    try {
      savePortNumber(port);
    } catch (IOException e) {
      Log.e("YGAIRAppActivity", "Fail to write the port number to files.");
    }
  }

  /**
   * @see android.app.Activity#onResume()
   */
  @Override
  public void onResume() {
    super.onResume();

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (mContentsView != null) {
      mContentsView.onResumeView();
    }
  }

  /**
   * @see android.app.Activity#onPause()
   */
  @Override
  public void onPause() {
    if (mContentsView != null) {
      mContentsView.onPauseView();
    }
    // Keep-screen-on is cleared while paused and set again in onResume.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onPause();
  }

  /**
   * Sets the layout resource IDs. This method is to be override in inherited classes.
   */
  protected void setLayoutResourceIds() {

  }

  /**
   * Gets the bridge service.
   * 
   * @return the bridge service.
   */
  private final YGLibraryBridgeService getAPIBridgeService() {
    if (mAPIBridgeService == null) {
      mAPIBridgeService = new YGLibraryBridgeService(this, mAppId);
    }

    return mAPIBridgeService;
  }

  /**
   * Gets the port number of the bridge to the library API.
   * 
   * @return port number.
   */
  public int getAPIBridgePort() {
    int port = 0;

    if (mAPIBridgeService == null) {
      getAPIBridgeService();
    }

    if (mAPIBridgeService == null)
      return port;

    // wait until the bridge is ready.
    while (mAPIBridgeService.isReady() == false);
    port = mAPIBridgeService.getPort();
    return port;
  }

  /**
   * Saves the port number to files.
   * 
   * @param port
   *          The port number.
   * @throws IOException
   */
  private void savePortNumber(int port) throws IOException {
    // sets to the application.
    YGApplication app = (YGApplication) getApplication();
    // The same port is also kept in the app state under "air.bridge.port", so readers in this
    // process do not need the file.
    app.setAppState("air.bridge.port", String.valueOf(port));

    // save to files.
    FileOutputStream fos = null;
    BufferedWriter br = null;
    try {
      // MODE_PRIVATE replaces any earlier file, so the file holds only the current port as decimal
      // text, for example "8080".
      fos = openFileOutput("yg_app", Context.MODE_PRIVATE);
      br = new BufferedWriter(new OutputStreamWriter(fos));
      br.write(String.valueOf(port));
      br.flush();
    } finally {
      // fos is closed before br. If openFileOutput throws, both are null and the IOException
      // reaches the caller.
      if (fos != null)
        fos.close();
      if (br != null)
        br.close();
    }
  }

  /**
   * Handle the LOADED status of ContentsStatusEvent. The default implementation is to do
   * nothing.
   * 
   * @param event
   *          The ContentsStatusEvent object.
   */
  protected void onContentsLoaded(ContentsStatusEvent event) {
    // do nothing.
  }

  /**
   * Handle the FINISHED status of ContentsStatusEvent. The default implementation is to finish
   * this activity. The inherited class should call the matched super's method.
   * 
   * @param event
   *          The ContentsStatusEvent object.
   */
  protected void onContentsFinished(ContentsStatusEvent event) {
    finish();
  }

  /**
   * Handle the FULLSCREEN_MODE_CHANGED. The default implementation is to do nothing.
   * 
   * @param fullscreened
   *          true for full screen. false for not full screen.
   */
  protected void onContentsFullscreenModeChanged(boolean fullscreened) {
    // do nothing.
  }

  /**
   * Handle the GET_DATA_FROM_APP. The default implementation is to get the value from the
   * application state.
   * 
   * @param event
   *          The ContentsStatusEvent object.
   */
  protected void onGetAppData(ContentsStatusEvent event) {
    DataOutputStream writer = (DataOutputStream) event.getSource();
    MethodParamArray method = new MethodParamArray((JSONArray) event.getData());
    if (method != null) {
      String paramKey = method.get("key");
      if (paramKey != null) {
        YGApplication app = (YGApplication) getApplicationContext();
        String appState = app.getAppState(paramKey);
        // A missing state value is sent back as an empty string, so the reply always has
        // return_data.
        if (appState == null) {
          appState = "";
        }

        String dataOutput;
        JSONObject jsonData = new JSONObject();
        try {
          jsonData.put("return_data", appState);
          dataOutput = jsonData.toString();
        } catch (JSONException e) {
          dataOutput = "{}";
        }
        sendBackDataViaSocket(writer, dataOutput);
      }
    }
  }

  /**
   * Handles setting the app data. The default implementation is to save the key-value pair to
   * the application state.
   * 
   * @param event
   *          The ContentsStatusEvent object.
   */
  protected void onSetAppData(ContentsStatusEvent event) {
    MethodParamArray method = new MethodParamArray((JSONArray) event.getData());
    if (method != null) {
      String paramKey = method.get("key");
      String paramValue = method.get("value");

      // Both key and value are required. A partial request is ignored without any reply.
      if (paramKey != null && paramValue != null) {
        YGApplication app = (YGApplication) getApplicationContext();
        app.setAppState(paramKey, paramValue);
      }
    }
  }

  /**
   * Handles the LAUNCH_MARKETPLACE. The default implementation is to launch the marketplace
   * application. The default implementation handles all market places. However, you can
   * override this method to implement the limitation.
   * 
   * @param method
   *          The parameter array.
   */
  protected void onLaunchMarket(MethodParamArray method) {
    if (method == null)
      return;

    String marketName;
    int appId;
    try {
      marketName = method.get("market");
      // A missing or non-numeric appId, or one not above zero, ends the request with nothing
      // launched.
      appId = Integer.parseInt(method.get("appId"));
      if (appId <= 0)
        return;
    } catch (Exception e) {
      return;
    }

    YGApplication app = (YGApplication) getApplicationContext();
    // An empty market name falls back to the application's target marketplace.
    if (marketName == null || marketName.length() == 0)
      marketName = app.getTargetMarketplace();

    // launch the market.
    YGBaseActivity base = app.getBaseActivity();
    if (base != null) {
      // The base activity is told about this activity before it launches the market.
      base.setAIRGameActivity(this);
      base.launchMarketPlace(appId, marketName);
    }
  }

  /**
   * Handles the IS_REGISTERED_PLAYER.
   * 
   * @param event
   *          The event.
   */
  protected void onIsRegisteredPlayer(ContentsStatusEvent event) {
    YGApplication app = (YGApplication) getApplicationContext();

    String playerData;
    // The reply holds "true" or "false" as text, true only when isRegisteredPlayer returns a
    // positive count.
    Boolean registered = app.isRegisteredPlayer() > 0;
    JSONObject jsonData = new JSONObject();
    try {
      jsonData.put("return_data", registered.toString());
      playerData = jsonData.toString();
    } catch (JSONException e) {
      playerData = "{}";
    }

    DataOutputStream writer = (DataOutputStream) event.getSource();
    sendBackDataViaSocket(writer, playerData);
  }

  /**
   * Called when the gameover is initiated.
   * 
   * @param event
   *          The event that has the score on <b>getData()</b>.
   */
  protected void onGameover(ContentsStatusEvent event) {
    // do nothing.
  }

  /**
   * Called bacause the content wants to post a comment on facebook.
   * 
   * @param event
   *          The event.
   */
  protected void onPostOnFacebook(ContentsStatusEvent event) {
    // do nothing.
  }

  /**
   * Called bacause the content wants to show the platform screen.
   * 
   * @param screenType
   *          The platform screen type.
   * @param isShown
   *          true to show the screen, false to hide it.
   * @param data
   *          The parameters of the request.
   */
  protected void onShowPlatformScreen(int screenType, boolean isShown, Object data) {
    // do nothing.
  }

  /**
   * Called bacause the content wants to show defined advertizing provider.
   * 
   * @param method
   *          The parameter array.
   */
  protected void onShowAds(MethodParamArray method) {
    String providerName = null;
    String adName = null;

    if (method != null) {
      try {
        providerName = method.get("provider");
        adName = method.get("name");
      } catch (Exception e) {
        return;
      }
    }
    showAds(providerName, adName);
  }

  /**
   * Shows the advertizing bannder.
   * 
   * @param providerName
   *          The provider name.
   * @param adName
   *          The ad name.
   */
  protected void showAds(String providerName, String adName) {
    // Only the "cb" provider is handled, in any case. Other names, and null, show nothing.
    if ("cb".equalsIgnoreCase(providerName))
      showCBAds(adName);
  }

  /**
   * Show the advertizing banner of chartboost.
   * 
   * @param adName
   *          The ad name.
   */
  protected void showCBAds(String adName) {
    // The session is created on first use and reused for later ads.
    if (mCB == null) {
      YGApplication app = (YGApplication) getApplication();
      mCB = new CBSession(this, app.getCBAppId(), app.getCBAppSignature());
    }
    mCB.showAds(adName);
  }

  /** Called when the device's back key is clicked. */
  protected void onClickBack() {
    // do nothing by default.
  }

  /**
   * Loads the contents.
   * 
   * @param contentName
   *          The contents name.
   */
  public void loadContents(String contentName) {
  }

  /**
   * Gets the contents name.
   * 
   * @return The contents name.
   */
  public final String getContentsName() {
    return mContentsName;
  }

  /**
   * Send the data to the platform.
   * 
   * @param writer
   *          The writer of the socket to the platform.
   * @param data
   *          The data to send.
   * 
   */
  protected void sendBackDataViaSocket(DataOutputStream writer, String data) {
    // Same frame as raiseYGPlatformEvent: "ygpf", app ID as int, then the JSON via writeUTF. A
    // null writer or null data sends nothing, and a failed write is dropped, so the caller gets no
    // error.
    if (writer != null && data != null)
      try {
        writer.write("ygpf".getBytes());
        writer.writeInt(mAppId);
        writer.writeUTF(data);
        writer.flush();
      } catch (IOException e) {
        // ignore write failures.
      }
  }

  /**
   * The touch listener.
   */
  private OnTouchListener mlistenerOnTouch = new OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      int actionCode = event.getAction();
      if (actionCode == MotionEvent.ACTION_DOWN) {
        // Converts screen pixels to scene coordinates: remove the letterbox offset, then scale by
        // mConvRatio.
        float x = (event.getX() - mConvOffsetX) * mConvRatio;
        float y = (event.getY() - mConvOffsetY) * mConvRatio;

        String strEvent = actionCode + "," + x + "," + y;
        // Sends "action,x,y" as one quoted string argument to the named JavaScript function.
        String url = "javascript:" + mcallbackInputEvent + "('" + strEvent + "')";
        mContentsView.loadUrl(url);
      }

      // Returns false so the view still handles the touch itself.
      return false;
    }
  };

  /** The name of the JavaScript callback for input events. */
  private String mcallbackInputEvent = null;

  /** The ratio between the screen display and the contents scene graph. */
  float mConvRatio = (float) 0.0;
  /** The x offset between the screen display and the contents scene graph. */
  float mConvOffsetX = (float) 0.0;
  /** The y offset between the screen display and the contents scene graph. */
  float mConvOffsetY = (float) 0.0;

  /**
   * Sets the input event listener.
   * 
   * @param listenerName
   *          The listener name.
   */
  public void setInputEventListener(String listenerName) {
    // A null or empty name removes forwarding. Both branches use mContentsView, which must already
    // be set.
    if (listenerName == null || listenerName.length() == 0) {
      // remove the callback.
      mContentsView.setOnTouchListener(null);
      mcallbackInputEvent = null;
    } else {
      // Ratios are recomputed each time a listener is set, so they match the display size at that
      // moment.
      resetConversionParameters();

      // set the callback for capture and forward motion event.
      mContentsView.setOnTouchListener(mlistenerOnTouch);
      mcallbackInputEvent = listenerName;
    }
  }

  /**
   * Reset the conversion parameters between the scene graph and the device display.
   */
  private void resetConversionParameters() {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    float dispY = displayMetrics.heightPixels;
    float dispX = displayMetrics.widthPixels;

    float dispRat = dispX / dispY;
    float mediaRat = GAME_CONTENTS_X / GAME_CONTENTS_Y;
    // Letterbox fitting to the 800x480 scene. With a wider display the height sets the scale.
    // Example: 1280x720, dispRat 1.78 > 1.67, ratio 480/720 = 0.667, scaled width 1200, offsetX
    // (1280-1200)/2 = 40.
    if (dispRat > mediaRat) {
      mConvRatio = GAME_CONTENTS_Y / dispY;
      mConvOffsetX = (dispX - GAME_CONTENTS_X / mConvRatio) / 2;
      mConvOffsetY = 0;
    } else {
      // With a taller or equal display the width sets the scale. Example: 800x600, ratio 1.0,
      // offsetY (600-480)/2 = 60, so the scene is centred vertically.
      mConvRatio = GAME_CONTENTS_X / dispX;
      mConvOffsetY = (dispY - GAME_CONTENTS_Y / mConvRatio) / 2;
      mConvOffsetX = 0;
    }
  }

  /**
   * The stream for YGPlatformEvent.
   */
  private DataOutputStream mwriterYGPFEvent = null;

  /**
   * Set the listener for YGPlatformEvent.
   * 
   * @param writer
   *          The data output stream of the socket.
   */
  public void setYGPlatformEventListener(DataOutputStream writer) {
    mwriterYGPFEvent = writer;
  }

  /**
   * Raise an event of the I/O.
   * 
   * @param eventType
   *          The defined type that is defined on YGPlatformEventManager.
   */
  public void raiseYGPlatformEvent(int eventType) {
    // With no listener set, platform events are dropped.
    if (mwriterYGPFEvent == null)
      return;

    // send messages to the game.
    String data;
    JSONObject jsonData = new JSONObject();
    try {
      // The event type is sent as decimal text under return_data.
      jsonData.put("return_data", String.valueOf(eventType));
      data = jsonData.toString();
    } catch (JSONException e) {
      data = "{}";
    }

    try {
      mwriterYGPFEvent.write("ygpf".getBytes());
      mwriterYGPFEvent.writeInt(mAppId);
      mwriterYGPFEvent.writeUTF(data);
      mwriterYGPFEvent.flush();
    } catch (IOException e) {
      // ignore write failures.
    }
  }

  /**
   * Gets the path to the contents game.
   * 
   * @param contentName
   *          The contents name.
   * @return the path.
   */
  protected String getContentPath(String contentName) {
    YGApplication app = (YGApplication) getApplication();
    SQLiteDatabase db = app.getReadableDatabase();

    String rootPath = null;
    String where = "tag=?";
    Cursor cur;
    // Keys are "<contentName>.root" and "<contentName>.start_page". A value saved under the
    // ".save" suffix wins over the base key, and for each key the newest row by modifieded_time is
    // used.
    String key = contentName + ".root";
    cur = db.query("app_data", null, where, new String[] { key + ".save" }, null, null,
        "modifieded_time DESC");
    if (cur != null) {
      if (cur.moveToFirst())
        rootPath = cur.getString(cur.getColumnIndex("value"));
      cur.close();
    }

    if (rootPath == null) {
      cur = db.query("app_data", null, where, new String[] { key }, null, null,
          "modifieded_time DESC");
      if (cur != null) {
        if (cur.moveToFirst())
          rootPath = cur.getString(cur.getColumnIndex("value"));
        cur.close();
      }
    }

    String contentPath = null;
    key = contentName + ".start_page";
    cur = db.query("app_data", null, where, new String[] { key + ".save" }, null, null,
        "modifieded_time DESC");
    if (cur != null) {
      if (cur.moveToFirst())
        contentPath = cur.getString(cur.getColumnIndex("value"));
      cur.close();
    }

    if (contentPath == null) {
      cur = db.query("app_data", null, where, new String[] { key }, null, null,
          "modifieded_time DESC");
      if (cur != null) {
        if (cur.moveToFirst())
          contentPath = cur.getString(cur.getColumnIndex("value"));
        cur.close();
      }
    }

    // Either part missing is written as the text "null", so a missing root gives a path like
    // "null/<start_page>".
    return rootPath + "/" + contentPath;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.telsatia.lib.widget.YGPlatformEventListener#onReceivedEvent(com.telsatia.lib.widget.YGPlatformEvent)
   */
  @Override
  public void onReceivedEvent(YGPlatformEvent event) {
    int eventType = event.getType();
    raiseYGPlatformEvent(eventType);
  }

  /**
   * Handler for the ContentsStatusEvent;
   */
  private Handler mhandlerContentStatusChanged = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      ContentsStatusEvent event = (ContentsStatusEvent) msg.obj;
      DataOutputStream writer = (DataOutputStream) event.getSource();
      MethodParamArray method = null;
      // A non-array payload throws here and leaves method null. Cases that need parameters then do
      // nothing, and cases that pass method on may get null.
      try {
        method = new MethodParamArray((JSONArray) event.getData());
      } catch (Exception e) {
      }

      switch (event.getType()) {
        case ContentsStatusEvent.CONTENTS_LOADED:
          onContentsLoaded(event);
          break;

        case ContentsStatusEvent.CONTENTS_FINISHED:
          onContentsFinished(event);
          break;

        case ContentsStatusEvent.ANDROID_BACK_BUTTON:
          onClickBack();
          break;

        // The score is forwarded only when present and non-empty. It is wrapped in a new event so
        // onGameover reads it from getData().
        case ContentsStatusEvent.GAME_OVER:
          if (method != null) {
            String score = method.get("scores");
            if (score != null && score.length() > 0) {
              ContentsStatusEvent newev =
                  new ContentsStatusEvent(event.getSource(), event.getType(), "GAME_OVERED",
                      score);
              onGameover(newev);
            }
          }
          break;

        case ContentsStatusEvent.POST_ON_FACEBOOK:
          onPostOnFacebook(event);
          break;

        // The first argument is the platform screen type handed to onShowPlatformScreen. Cases 7
        // and 8 both use type 1 and differ only in the isShown flag.
        case ContentsStatusEvent.FEEDS_SHOW:
          onShowPlatformScreen(ContentsStatusEvent.PF_FEEDS, true, method);
          break;

        case ContentsStatusEvent.FEEDS_HIDE:
          onShowPlatformScreen(ContentsStatusEvent.PF_FEEDS, false, method);
          break;

        case ContentsStatusEvent.LEADERBOARD_SHOW:
          onShowPlatformScreen(ContentsStatusEvent.PF_LEADERBOARD, true, method);
          break;

        case ContentsStatusEvent.NEW_USER_FLOW_SHOW:
          onShowPlatformScreen(ContentsStatusEvent.PF_NEW_USER_FLOW, true, method);
          break;

        // An empty callbackName turns platform event forwarding off. Any other non-null name
        // routes later events to this request's socket writer. The name itself is not kept.
        case ContentsStatusEvent.SET_YGPF_EVENT_LISTENER:
          if (method != null) {
            // callback for platform events.
            String strListener = method.get("callbackName");
            if (strListener != null) {
              if (strListener.length() == 0)
                setYGPlatformEventListener(null);
              else
                setYGPlatformEventListener(writer);
            }
          }
          break;

        case ContentsStatusEvent.GET_APP_DATA:
          onGetAppData(event);
          break;

        case ContentsStatusEvent.FEEDBACK_SHOW:
          onShowPlatformScreen(ContentsStatusEvent.PF_FEEDBACK, true, method);
          break;

        case ContentsStatusEvent.INVITE_SHOW:
          onShowPlatformScreen(ContentsStatusEvent.PF_INVITE, true, method);
          break;

        case ContentsStatusEvent.LAUNCH_MARKET:
          onLaunchMarket(method);
          break;

        case ContentsStatusEvent.IS_REGISTERED:
          onIsRegisteredPlayer(event);
          break;

        case ContentsStatusEvent.SHOW_ADS:
          onShowAds(method);
          break;

        case ContentsStatusEvent.SET_APP_DATA:
          onSetAppData(event);
          break;

        case ContentsStatusEvent.ADD_LOG:
          if (method != null) {
            String key = method.get("tag");
            if (key != null) {
              String value = method.get("value");
              // Always true here because the outer check already excluded null. The value may
              // still be null.
              if (key != null) {
                YGLogManager.getInstance().addLog(key, value, System.currentTimeMillis());
              }
            }
          }
          break;
        default:
          break;
      }
    }
  };

  @Override
  public void onContentStatusChanged(ContentsStatusEvent event) {
    // what mirrors the event type, but handleMessage switches on the event in obj, not on what.
    Message msg = new Message();
    msg.what = event.getType();
    msg.obj = event;

    mhandlerContentStatusChanged.sendMessage(msg);
  }
}
