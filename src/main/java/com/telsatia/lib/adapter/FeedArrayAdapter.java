package com.telsatia.lib.adapter;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Feed;
import com.telsatia.lib.widget.AsyncImageView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Shows feed rows and highlights the ones that have a usable action for this app.
 */
public class FeedArrayAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Application mApplication;
        private int mLayout;
        private ArrayList<Feed> mFeeds;
        private Resources mRes;
        private int mAppId = 0;
                
        public FeedArrayAdapter(Application application, ArrayList<Feed> feeds, int layout) {
            mApplication = application;
            mFeeds = feeds;
            mLayout = layout;
            // Casts the application to YGApplication, so any other Application subclass fails
            // here.
            mAppId = ((YGApplication)application).getAppId();
            mInflater = (LayoutInflater) mApplication.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mRes = mApplication.getResources();
        }

        public int getCount() {
            return mFeeds.size();
        }

        public Object getItem(int position) {
            return mFeeds.get(position);
        }

        public long getItemId(int position) {
            return mFeeds.get(position).getId();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Feed feed = mFeeds.get(position);
            RelativeLayout rl;
            boolean bClickable = false;
            
            if (convertView == null) {
                // Create a new view into the list.
                rl = (RelativeLayout) mInflater.inflate(
                        mLayout, null);
            } else {
                rl = (RelativeLayout) convertView;
            }

            if(feed != null) {
                int action = feed.getFeedAction();
                // Action 1 is clickable only when pic.appid equals this app's ID. Action 3 needs a
                // positive appid different from this app's ID. Action 2 only needs a "pic" object,
                // because optString never returns null. Any other action stays unclickable.
                if(action == 1) {
                    // clickable only if the app id is the current app's
                    JSONObject joParams = feed.getFeedActionParamsInJSON();
                    if(joParams != null) {
                        JSONObject joPic = joParams.optJSONObject("pic");
                        if(joPic != null) {
                            // optInt yields 0 when appid is missing, so a missing appid matches
                            // action 1 only if mAppId is also 0.
                            int appid = joPic.optInt("appid");
                            if(appid == mAppId) {
                                bClickable = true;
                            }
                        }
                    }
                } else if(action == 3) {
                    // clickable only if the app id is another app's
                    JSONObject joParams = feed.getFeedActionParamsInJSON();
                    if(joParams != null) {
                        JSONObject joPic = joParams.optJSONObject("pic");
                        if(joPic != null) {
                            int appid = joPic.optInt("appid");
                            if(appid > 0 && appid != mAppId) {
                                bClickable = true;
                            }
                        }
                    }
                } else if(action == 2) {
                    JSONObject joParams = feed.getFeedActionParamsInJSON();
                    if(joParams != null) {
                        JSONObject joPic = joParams.optJSONObject("pic");
                        if(joPic != null) {
                            String fm_type = joPic.optString("fm_type");
                            if(fm_type != null) {
                                bClickable = true;
                            }
                        }
                    }
                }
            }
            if(bClickable) {
                rl.setBackgroundResource(R.drawable.feed_item_bg_clickable);                
            } else {
                rl.setBackgroundResource(R.drawable.feed_item_bg_default);
            }
            // Setting the background resource can change the padding, so the fixed padding is
            // reapplied after it.
            rl.setPadding(10, 0, 0, 2);
                        
            TextView tv = (TextView) rl.findViewById(R.id.tv_feed_message);
            tv.setTextColor(parent.getResources().getColor(R.color.feed_message_text));
			// feed is dereferenced here without a null check, unlike the check above.
			tv.setText(feed.getMessage());
               
            tv = (TextView) rl.findViewById(R.id.tv_feed_time);
            tv.setTextColor(parent.getResources().getColor(R.color.feed_time_stamp));
			tv.setText(feed.getAgo(mRes));
            
            AsyncImageView aiv = (AsyncImageView) rl.findViewById(R.id.iv_photo);
            if(feed != null) {
                // A missing URL is fetched too: it shows the layout's image in place of a reused
                // row's photo.
                String urlPhoto = feed.getPhotoUrl();
                aiv.fetch(urlPhoto, (YGApplication)mApplication);
            }
            
            return rl;
        }
    }
