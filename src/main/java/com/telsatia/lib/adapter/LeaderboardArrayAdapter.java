package com.telsatia.lib.adapter;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.LeaderboardItemView;

import java.util.ArrayList;

public class LeaderboardArrayAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Application mApplication;
    private Player mPlayer;
    private ArrayList<Player> mPlayers;
    private int mScoreType;
    private int mLayout;
    
    public LeaderboardArrayAdapter(Application application, ArrayList<Player> players, int layout, int scoreType) {
        mApplication = application;
        mPlayers = players;
        mScoreType = scoreType;
        mLayout = layout;
        // Cached for getPlayersPosition. getView refreshes it on each call because the player may
        // change.
        mPlayer = ((YGApplication)mApplication).getPlayer();
        mInflater = (LayoutInflater) mApplication.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void setScoreType(int scoreType) {
        mScoreType = scoreType;
    }
    
    /**
     * Returns the index of the current player by YoinkId, or -1 if there is no player, no list, or
     * no match.
     */
    public int getPlayersPosition() {
        int pos = -1;
        if(mPlayer != null && mPlayers != null) {
            int num = mPlayers.size();
            int myYoinkId = mPlayer.getYoinkId();
            int i = 0;
            Player player;
            for(i = 0; i < num; i++) {
                player = mPlayers.get(i);
                if(player != null && player.getYoinkId() == myYoinkId) {
                    pos = i;
                    break;
                }
            }
        }
        return pos;
    }

    public int getCount() {
        return mPlayers.size();
    }

    public Object getItem(int position) {
        return mPlayers.get(position);
    }

    public long getItemId(int position) {
        return mPlayers.get(position).getId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        mPlayer = ((YGApplication)mApplication).getPlayer();
        int myId = mPlayer.getYoinkId();
        Player player = mPlayers.get(position);
        LeaderboardItemView rl;
        if (convertView == null) {
            // Create a new view into the list.
            rl = (LeaderboardItemView) mInflater.inflate(mLayout, null);
        } else {
            rl = (LeaderboardItemView) convertView;
        }
        // Ranks are 1-based, so position 0 is shown as rank 1.
        rl.setContents(player, position + 1, mScoreType);        
        
        if(player.getYoinkId() == myId) {
            long thisHighScore = 0;
            Score thisHighScoreObj = null;
            Score myLatestScoreObj = null;
            thisHighScoreObj = player.getScore(mScoreType);
            myLatestScoreObj = mPlayer.getScore(mScoreType);
            
            if(thisHighScoreObj != null && myLatestScoreObj != null) {
                thisHighScore = thisHighScoreObj.getScore();
                if(myLatestScoreObj != null) {
                    long myLatestScore = myLatestScoreObj.getScore();
                    // 2 means this row's score equals the latest score, which must be non-zero. 1
                    // is the current player otherwise, and 0 is anyone else.
                    if(thisHighScore == myLatestScore && myLatestScore != 0) {
                        rl.setHighlighted(LeaderboardItemView.SCORE_PLAYER_NEW_HIGH);
                    } else {
                        rl.setHighlighted(LeaderboardItemView.SCORE_PLAYER);
                    }
                }
            } else {
                rl.setHighlighted(LeaderboardItemView.SCORE_PLAYER);
            }
                
            String displayName = player.getNickname();
            // An empty nickname falls back to the player's own nickname, then to the general "you"
            // string. The fallback is written back into the list item.
            if(displayName == null || displayName.length() == 0) {
                
                String nickname = mPlayer.getNickname();
                
                if(nickname == null || nickname.length() == 0) {
                    nickname = mApplication.getString(R.string.general_you);
                }
                player.setNickname(nickname);
                TextView tv = (TextView) rl.findViewById(R.id.tv_nickname);
                tv.setText(nickname);
            }
        } else {
            rl.setHighlighted(LeaderboardItemView.SCORE_OTHER);
        }
        return rl;
    }
}
