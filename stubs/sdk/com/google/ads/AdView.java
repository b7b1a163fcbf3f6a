/*
 * Stand-in for the legacy AdMob banner view (not the real SDK). It fetches no ads: loadAd shows a
 * plain placeholder banner and reports it to the listener on the UI thread; without an ad unit id
 * it reports INVALID_REQUEST.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
    private final String mAdUnitId;
    private AdListener mListener;
    private boolean mLoading;

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        mAdUnitId = adUnitId;
        setMinimumHeight((int) (size.getHeight() * activity.getResources().getDisplayMetrics().density));
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(255, 220, 90));
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        mLoading = true;
        post(new Runnable() {
            public void run() {
                if (!mLoading) {
                    return;
                }
                mLoading = false;
                if (mAdUnitId == null || mAdUnitId.length() == 0) {
                    if (mListener != null) {
                        mListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.INVALID_REQUEST);
                    }
                    return;
                }
                setText("Ad");
                if (mListener != null) {
                    mListener.onReceiveAd(AdView.this);
                }
            }
        });
    }

    public void stopLoading() {
        mLoading = false;
    }

    public void destroy() {
        mLoading = false;
        mListener = null;
    }
}
