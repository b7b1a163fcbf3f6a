package com.telsatia.lib.js;

import android.webkit.JavascriptInterface;

import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.ContentsStatusListener;
import com.telsatia.lib.widget.YGWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JavaScript bridge of YGWebView, exposed to pages as "YGJsLib". Each call named in
 * ContentsStatusEvent.MethodMap raises that event on the hosting listener: scores and user info
 * as JSON text, listener names as text, other parameters as the JSON array
 * [{"name", "value"}] the page passes. App data, logs and the registration state are answered
 * here through the web view, calling the page's callback on the UI thread.
 */
public class YGJSLibrary {

	private final YGWebView mWebView;
	private final ContentsStatusListener mListener;

	public YGJSLibrary(YGWebView view, ContentsStatusListener listener) {
		mWebView = view;
		mListener = listener;
	}

	private void raise(String method, Object data) {
		Integer type = ContentsStatusEvent.MethodMap.get(method);
		if (type != null && mListener != null) {
			mListener.onContentStatusChanged(new ContentsStatusEvent(this, type, method, data));
		}
	}

	private void raiseWithParams(String method, String paramsJson) {
		JSONArray params;
		try {
			params = (paramsJson == null || paramsJson.length() == 0) ? new JSONArray() : new JSONArray(paramsJson);
		} catch (JSONException e) {
			params = new JSONArray();
		}
		raise(method, params);
	}

	/** Calls the page's function with one value, on the UI thread. */
	private void callBack(String callbackName, Object value) {
		if (callbackName == null || callbackName.length() == 0) {
			return;
		}
		final String url = "javascript:" + callbackName + "(" + (value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value)) + ")";
		mWebView.post(new Runnable() {
			public void run() {
				mWebView.loadUrl(url);
			}
		});
	}

	@JavascriptInterface
	public void contentsLoaded() {
		raise("contentsLoaded", null);
	}

	@JavascriptInterface
	public void contentsFinished(String userInfoJson) {
		raise("contentsFinished", userInfoJson);
	}

	@JavascriptInterface
	public void gameOvered(String scoresJson) {
		raise("gameOvered", scoresJson);
	}

	@JavascriptInterface
	public void setInputEventListener(String callbackName) {
		raise("setInputEventListener", callbackName);
	}

	@JavascriptInterface
	public void setYGPlatformEventListener(String callbackName) {
		raise("setYGPlatformEventListener", callbackName);
	}

	@JavascriptInterface
	public void showFeeds(String paramsJson) {
		raiseWithParams("showFeeds", paramsJson);
	}

	@JavascriptInterface
	public void hideFeeds(String paramsJson) {
		raiseWithParams("hideFeeds", paramsJson);
	}

	@JavascriptInterface
	public void showLeaderboard(String paramsJson) {
		raiseWithParams("showLeaderboard", paramsJson);
	}

	@JavascriptInterface
	public void showNewUserFlow(String paramsJson) {
		raiseWithParams("showNewUserFlow", paramsJson);
	}

	@JavascriptInterface
	public void showFeedback(String paramsJson) {
		raiseWithParams("showFeedback", paramsJson);
	}

	@JavascriptInterface
	public void showInvite(String paramsJson) {
		raiseWithParams("showInvite", paramsJson);
	}

	@JavascriptInterface
	public void showAds(String paramsJson) {
		raiseWithParams("showAds", paramsJson);
	}

	@JavascriptInterface
	public void launchMarket(String paramsJson) {
		raiseWithParams("launchMarket", paramsJson);
	}

	@JavascriptInterface
	public void postOnFacebook(String paramsJson) {
		raiseWithParams("postOnFacebook", paramsJson);
	}

	@JavascriptInterface
	public void postMessageOnFacebook(String paramsJson) {
		raiseWithParams("postMessageOnFacebook", paramsJson);
	}

	@JavascriptInterface
	public void getAppData(String key, String callbackName) {
		String value = mWebView.getAppState(key);
		callBack(callbackName, value == null ? "" : value);
	}

	@JavascriptInterface
	public void setAppData(String key, String value) {
		if (key != null) {
			mWebView.setAppState(key, value);
		}
	}

	@JavascriptInterface
	public void addLog(String tag, String value) {
		if (tag != null) {
			mWebView.addLog(tag, value);
		}
	}

	@JavascriptInterface
	public void isRegisteredPlayer(String callbackName) {
		callBack(callbackName, mWebView.isRegisteredPlayer());
	}
}
