/*
 * Stand-in for the Chartboost ad SDK (not the real SDK): it keeps its settings and records the
 * interstitial locations asked for; it fetches and shows no ads.
 */
package com.chartboost.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ChartBoost {
    private static ChartBoost sShared;
    private String mAppId;
    private String mAppSignature;
    private boolean mInstalled;
    private final List<String> mShownLocations = new ArrayList<String>();

    public static synchronized ChartBoost getSharedChartBoost(Context context) {
        if (sShared == null) {
            sShared = new ChartBoost();
        }
        return sShared;
    }

    public void setAppId(String appId) { mAppId = appId; }
    public void setAppSignature(String appSignature) { mAppSignature = appSignature; }
    public String getAppId() { return mAppId; }
    public String getAppSignature() { return mAppSignature; }

    public void install() {
        if (mAppId == null || mAppSignature == null) {
            throw new IllegalStateException("app id and signature must be set before install()");
        }
        mInstalled = true;
    }

    public void showInterstitial() { showInterstitial("Default"); }

    public void showInterstitial(String location) {
        if (mInstalled) {
            mShownLocations.add(location);
        }
    }

    public List<String> getShownLocations() { return mShownLocations; }
}
