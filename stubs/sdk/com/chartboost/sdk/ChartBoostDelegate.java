/*
 * Stand-in for the Chartboost SDK's delegate type (not the real SDK).
 */
package com.chartboost.sdk;

import android.view.View;

public class ChartBoostDelegate {
    public boolean shouldRequestInterstitial() { return true; }
    public boolean shouldDisplayInterstitial(View interstitialView) { return true; }
    public void didClickInterstitial(View interstitialView) {}
    public void didCloseInterstitial(View interstitialView) {}
    public void didDismissInterstitial(View interstitialView) {}
}
