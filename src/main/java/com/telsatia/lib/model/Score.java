/*
 * Plain holder for one leaderboard score: the value, its type, global and friend ranks, creation
 * time and a yoink id, set and read through matching accessors.
 */
package com.telsatia.lib.model;

public class Score {
	
	private int mYoinkId;
	private long mScore;
	/**
	 * Player keys its score map by this value when setScore is called; changing it afterwards does
	 * not move the entry.
	 */
	private int mScoreType;
	private long mGlobalRank;
	private long mFriendRank;
	private long mCreatedTime;
	
	public void setYoinkId(int id) {
		mYoinkId = id;
	}
	
	public int getYoinkId() {
		return mYoinkId;
	}
	
	public void setScore(long score) {
		mScore = score;
	}
	
	public long getScore() {
		return mScore;
	}
	
	public void setScoreType(int type) {
		mScoreType = type;
	}
	
	public int getScoreType() {
		return mScoreType;
	}
	
	public void setGlobalRank(long rank) {
		mGlobalRank = rank;
	}
	
	public long getGlobalRank() {
		return mGlobalRank;
	}
	
	public void setFriendRank(long rank) {
		mFriendRank = rank;
	}
	
	public long getFriendRank() {
		return mFriendRank;
	}
	
	public void setCreatedTime(long time) {
		mCreatedTime = time;
	}
	
	public long getCreatedTime() {
		return mCreatedTime;
	}
	
	
}
