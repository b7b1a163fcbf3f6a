package com.telsatia.lib.adapter;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.FriendRowView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Friend list adapter that also tracks per-friend submission status, keyed by YoinkId, and
 * survives row recycling.
 */
public class FriendArrayAdapter extends ArrayAdapter<Player> {
    private LayoutInflater mInflater;
    private Application mApplication;
    private ArrayList<Player> mFriends;
    private int mLayout;
    private FriendRowView.OnClickActionListener mlistenerClickAction = null;
    private HashMap<Integer, SubmissionStatus> mSubmissionStatus = new HashMap<Integer, SubmissionStatus>();
    private Handler mhandlerTimer = new Handler();
    /**
     * Time in milliseconds after which a failed status is cleared, so the row can be submitted
     * again.
     */
    private static final long STATUS_RESET_DELAY = 2000;
    
    public class SubmissionStatus {
        public static final int STS_NONE = 0;
        public static final int STS_SUBMITTED = 1;
        public static final int STS_SUCCEEDED = 10;
        public static final int STS_FAILED = 11;
            
        public int type;
        public int friendId;
        public int status;
        public long timeUpdated;
        public View view;
        
        public SubmissionStatus(int fid, int type, int stats, View view) {
            this.type = type;
            this.friendId = fid;
            this.status = stats;
            this.timeUpdated = System.currentTimeMillis();
            this.view = view;
        }
    }
    
    public FriendArrayAdapter(Context context, ArrayList<Player> friends, int layout) {
        super(context, layout, friends);
        mApplication = (Application) context.getApplicationContext();
        mFriends = friends;
        mLayout = layout;
        mSubmissionStatus.clear();
        // Cancels every pending callback on this handler, including reset tasks.
        mhandlerTimer.removeCallbacksAndMessages(null);
        mInflater = (LayoutInflater) mApplication.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void clearSubmissionStatus() {
        mSubmissionStatus.clear();
        mhandlerTimer.removeCallbacksAndMessages(null);
    }
    
    private class ResetStatusTask implements Runnable {
        private int mFriendId;
        ResetStatusTask(int fid) {
            mFriendId = fid;
        }
        @Override
        public void run() {
            mSubmissionStatus.remove(Integer.valueOf(mFriendId));  
        }
    }
    /**
     * Creates or updates the status record for a friend. Both branches of the type check end in
     * the same state.
     */
    public SubmissionStatus setSubmissionStatus(int fid, int type, int status, View view) {
        SubmissionStatus subs = mSubmissionStatus.get(fid);
        if(subs == null) {
            subs = new SubmissionStatus(fid, type, status, view);
            mSubmissionStatus.put(fid, subs);
        } else {
            if(type == subs.type) {
                subs.status = status;
                subs.timeUpdated = System.currentTimeMillis();
            } else {
                subs.type = type;
                subs.status = status;
                subs.timeUpdated = System.currentTimeMillis();
            }
        }
        // If the row has been recycled to show another friend, changeStatus returns false and the
        // stale view is detached.
        if(subs.view != null && subs.view instanceof FriendRowView) {
            boolean r = ((FriendRowView)subs.view).changeStatus(fid, type, status);
            if(!r) {
                subs.view = null;
            }
        }
        // Only failures expire. The reset removes the whole record after 2000 ms, even if a newer
        // status was set in between.
        if(status == SubmissionStatus.STS_FAILED) {
            ResetStatusTask reset = new ResetStatusTask(fid);
            mhandlerTimer.postDelayed(reset, STATUS_RESET_DELAY);
        }
        return subs;
    }
    public int getCount() {
        return mFriends.size();
    }

    public Player getItem(int position) {
        return mFriends.get(position);
    }

    public long getItemId(int position) {
        return mFriends.get(position).getYoinkId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Player friend = mFriends.get(position);
        FriendRowView viewFriend;
        Player prevFriend;
        if (convertView == null) {
            viewFriend = (FriendRowView) mInflater.inflate(mLayout, null);
        } else {
            viewFriend = (FriendRowView) convertView;
        }
        prevFriend = viewFriend.getFriend();
        // A recycled row is refreshed only when it now shows a different friend. Rows showing the
        // same friend keep their status from changeStatus calls.
        if(prevFriend == null || prevFriend.getYoinkId() != friend.getYoinkId()) {
            viewFriend.setFriend(friend);
            viewFriend.setOnClickActionListener(mlistenerClickAction);          
            int fid = friend.getYoinkId();
            SubmissionStatus subs = mSubmissionStatus.get(fid);
            if(subs != null) {
                viewFriend.changeStatus(fid, subs.type, subs.status);
            } else {
                viewFriend.changeStatus(fid, SubmissionStatus.STS_NONE, SubmissionStatus.STS_NONE);
            }            
        }                
        return viewFriend;
    }
    
    public void setOnClickActionListener(FriendRowView.OnClickActionListener click) {
        mlistenerClickAction = click;
    }
}
