/*
 * Sets up the shared ChartBoost object and relays interstitial events to registered listeners. The
 * constructor rejects null arguments, then sets the app id and signature and calls install, after
 * which showAds can request an interstitial, optionally for a named location. Delegates are kept
 * in a list without duplicates or nulls, and each on* method passes one event to every delegate in
 * that list.
 */
package com.telsatia.lib.ads.chartboost;

import android.content.Context;
import android.view.View;

import com.chartboost.sdk.ChartBoost;
import com.chartboost.sdk.ChartBoostDelegate;

import java.util.ArrayList;
import java.util.ListIterator;

//-------------------------------------------------------------------

public class CBSession
{
	//-------------------------------------------------------------------
	private ChartBoost mCB = null;
	private String mAppId = null;
	private String mAppSignature = null;
	/**
	 * Listener list; addDelegate keeps nulls and duplicates out of it.
	 */
	ArrayList<ChartBoostDelegate> mDelegates =
			new ArrayList<ChartBoostDelegate>();

	//-------------------------------------------------------------------
	public CBSession(Context context, String appId, String appSignature) {
		// All three checks run before any SDK call, so a bad argument leaves the SDK untouched.
		if(context == null) {
			throw new IllegalArgumentException(
					"The argument 'context' cannot be null");
		}
		if(appId == null) {
			throw new IllegalArgumentException(
					"The argument 'appId' cannot be null");
		}
		if(appSignature == null) {
			throw new IllegalArgumentException(
					"The argument 'appSignature' cannot be null");
		}

		mAppId = appId;
		mAppSignature = appSignature;

		initChartBoost(context);
	}

	//-------------------------------------------------------------------
	private void initChartBoost(Context context)
	{
		// The app id and signature are set on the SDK object before install() is called.
		mCB = ChartBoost.getSharedChartBoost(context);
        mCB.setAppId(mAppId);
        mCB.setAppSignature(mAppSignature);
		mCB.install();
	}

	//-------------------------------------------------------------------

	public void showAds(String location)
	{
		// A null location uses the call without a location instead of passing null on.
		if (location == null) {
			mCB.showInterstitial();
		}
		else {
			mCB.showInterstitial(location);
		}
	}

	//-------------------------------------------------------------------

	public void addDelegate(ChartBoostDelegate delegate)
	{
		// contains() compares with equals, so a delegate that is already registered is not added a
		// second time.
		if ((delegate != null) && (mDelegates.contains(delegate) == false)) {
			mDelegates.add(delegate);
		}
	}

	public void removeDelegate(ChartBoostDelegate delegate)
	{
		if (delegate != null) {
			// Since duplicates are never added, remove() takes out at most the one matching entry.
			mDelegates.remove(delegate);
		}
	}
	//=======================Chart Boost Callback====================

	public void onShouldRequestInterstitial() {
		// Iterating a shallow clone means a delegate that adds or removes delegates during its
		// callback changes the real list without causing a ConcurrentModificationException in this
		// loop.
		@SuppressWarnings("unchecked")
		ArrayList<ChartBoostDelegate> clonedDelegates = (ArrayList<ChartBoostDelegate>)mDelegates.clone();
		ListIterator<ChartBoostDelegate> iter = clonedDelegates.listIterator();
		while(iter.hasNext()) {
			ChartBoostDelegate delegate = iter.next();
			delegate.shouldRequestInterstitial();
		}
    }

    /**
     * Same snapshot-and-forward pattern as above, passing the interstitial view to each delegate.
     */
    public void onShouldDisplayInterstitial(View interstitialView) {
		@SuppressWarnings("unchecked")
		ArrayList<ChartBoostDelegate> clonedDelegates = (ArrayList<ChartBoostDelegate>)mDelegates.clone();
		ListIterator<ChartBoostDelegate> iter = clonedDelegates.listIterator();
		while(iter.hasNext()) {
			ChartBoostDelegate delegate = iter.next();
			delegate.shouldDisplayInterstitial(interstitialView);
		}
    }

    /**
     * Forwards the click event to each delegate in a snapshot of the list.
     */
    public void onDidClickInterstitial(View interstitialView) {
		@SuppressWarnings("unchecked")
		ArrayList<ChartBoostDelegate> clonedDelegates = (ArrayList<ChartBoostDelegate>)mDelegates.clone();
		ListIterator<ChartBoostDelegate> iter = clonedDelegates.listIterator();
		while(iter.hasNext()) {
			ChartBoostDelegate delegate = iter.next();
			delegate.didClickInterstitial(interstitialView);
		}
    }

    /**
     * Forwards the close event to each delegate in a snapshot of the list.
     */
    public void onDidCloseInterstitial(View interstitialView) {
		@SuppressWarnings("unchecked")
		ArrayList<ChartBoostDelegate> clonedDelegates = (ArrayList<ChartBoostDelegate>)mDelegates.clone();
		ListIterator<ChartBoostDelegate> iter = clonedDelegates.listIterator();
		while(iter.hasNext()) {
			ChartBoostDelegate delegate = iter.next();
			delegate.didCloseInterstitial(interstitialView);
		}
    }

    /**
     * Forwards the dismiss event to each delegate in a snapshot of the list.
     */
    public void onDidDismissInterstitial(View interstitialView) {
		@SuppressWarnings("unchecked")
		ArrayList<ChartBoostDelegate> clonedDelegates = (ArrayList<ChartBoostDelegate>)mDelegates.clone();
		ListIterator<ChartBoostDelegate> iter = clonedDelegates.listIterator();
		while(iter.hasNext()) {
			ChartBoostDelegate listener = iter.next();
			listener.didDismissInterstitial(interstitialView);
		}
    }

    //-------------------------------------------------------------------
}
