/*
 * Models a player profile with names, photo URLs, last-played data and a map of scores keyed by
 * score type. The PlayerObject constructor copies names, nickname, photo URLs and the yoink id,
 * and turns each non-null entry of its score array into a Score, so a later entry with the same
 * type replaces an earlier one. PlayerComparator orders players either by nickname ignoring case
 * or by last-played time, most recent first, with nickname breaking ties.
 */
package com.telsatia.lib.model;

import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.model.PlayerObject;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class Player {
	
	/**
	 * Length bounds exposed for callers; setNickname stores any value without checking them.
	 */
	public static final int NICKNAME_MIN_CHARS = 4;
	public static final int NICKNAME_MAX_CHARS = 16;

	public static class PlayerComparator implements Comparator<Player> {
		
		public static final int SORT_A2Z = 0;
		public static final int SORT_RECENT_PLAY = 1;
		
		/**
		 * Any value other than the two constants makes compare return 0, so every pair counts as
		 * equal.
		 */
		private int mSortType = SORT_A2Z;
		
		public PlayerComparator(int sortType) {
			mSortType = sortType;
		}
	
		@Override
		public boolean equals(Object object) {
			return super.equals(object);
		}
	
		@Override
		public int compare(Player player1, Player player2) {
			int retVal = 0;
			
			switch(mSortType) {
			case SORT_A2Z:
					retVal = compareByNickname(player1, player2);
				break;
			case SORT_RECENT_PLAY:
					retVal = compareByLastPlayed(player1, player2);
				break;
			}
			
			return retVal;
		}
		
		private int compareByNickname(Player player1, Player player2) {
			String nick1 = player1.getNickname();
			String nick2 = player2.getNickname();
			
			// A null nickname compares as an empty string and so sorts before any non-empty one
			// under SORT_A2Z.
			if (nick1 == null) {
				nick1 = "";
			}
			if (nick2 == null) {
				nick2 = "";
			}
			
			return nick1.compareToIgnoreCase(nick2);
		}
		
		private int compareByLastPlayed(Player player1, Player player2) {
			int retVal = 0;
			
			long p1LastPlayedDate = player1.getLastPlayedTime();
			long p2LastPlayedDate = player2.getLastPlayedTime();
			
			if (p1LastPlayedDate == p2LastPlayedDate) {
				retVal = compareByNickname(player1, player2);
			}
			else {
				// Larger times come first: with 200 and 100, 200 < 100 is false, so -1 puts
				// player1 first; equal times fall back to nickname order.
				retVal = p1LastPlayedDate < p2LastPlayedDate ? 1 : -1;
			}
			
			return retVal;
		}
		
	}
	
	private String mNickname = "";
	private long mId;
	private int mYoinkId;
	private String mFirstname;
	private String mLastname;
	private String mDescription;
	private String mFriendType;
	private int mGender;
	private Date mBirthday;
	/**
	 * One Score per type; setScore and the PlayerObject constructor both replace any existing
	 * entry of that type.
	 */
	private HashMap<Integer, Score> mScores = new HashMap<Integer, Score>();
	private String mPhotoUrl1;
	private String mPhotoUrl2;
	private int mLastPlayedAppId;
	private String mLastPlayedAppIconUrl;
	//Times
	private long mServerTime;
	private long mCreatedTime;
	private long mModifiedTime;
	private long mLastPlayedTime;
	//End of Times
	
	public Player() {
		
	}
	
	/**
	 * The id, description, gender, birthday, last-played app and all times are not copied and keep
	 * their defaults.
	 */
	public Player(PlayerObject json) {
		mFirstname = json.getFirstName();
		mLastname = json.getLastName();
		mNickname = json.getNickName();
		mPhotoUrl1 = json.getPhotoUrl1();
		mPhotoUrl2 = json.getPhotoUrl2();		
		mYoinkId = json.getYoinkId();
		LeaderboardScoreArray arrayScore = json.getScores();
		
		if (arrayScore != null){
			LeaderboardScoreObject objScore = null;
			int num = arrayScore.length();
			
			for (int i = 0; i < num; i++){
				objScore = arrayScore.get(i);
				if (objScore != null){
					Score score = new Score();
					score.setFriendRank(objScore.getFriendRank());
					score.setGlobalRank(objScore.getGlobalRank());
					score.setScore(objScore.getScore());
					score.setScoreType(objScore.getScoreType());
					// The score's time earned is stored as its created time.
					score.setCreatedTime(objScore.getTimeEarned());
					mScores.put(score.getScoreType(), score);
				}
			}
		}
	}
	
	/**
	 * The int is widened into the long id field.
	 */
	public void setId(int id) {
		mId = id;
	}
	
	public long getId() {
		return mId;
	}
	
	public void setYoinkId(int id) {
		mYoinkId = id;
	}
	
	public int getYoinkId() {
		return mYoinkId;
	}
	
	public void setNickname(String nickname) {
		mNickname = nickname;
	}
	
	public String getNickname() {
		return mNickname;
	}
	
	public void setFirstName(String firstname) {
		mFirstname = firstname;
	}
	
	public String getFirstName() {
		return mFirstname;
	}
	
	public void setLastName(String lastname) {
		mLastname = lastname;
	}
	
	public String getLastName() {
		return mLastname;
	}
	
	public void setDescription(String desc) {
		mDescription = desc;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public void setFriendType(String type) {
		mFriendType = type;
	}
	
	public String getFriendType() {
		return mFriendType;
	}
	
	public void setGender(int gender) {
		mGender = gender;
	}
	
	public int getGender() {
		return mGender;
	}
	
	public void setBirthday(Date date) {
		mBirthday = date;
	}
	
	public Date getBirthday() {
		return mBirthday;
	}
	
	public void setScore(Score score) {
		mScores.put(score.getScoreType(), score);
	}
	
	public Score getScore(int scoreType) {
		//A score may be null
		return mScores.get(scoreType);
	}
	
	/**
	 * Only the map is copied; the Score objects are shared, so changing one through the copy
	 * changes it here.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<Integer, Score> getScores() {
		//Clone to prevent user from adding directly to the original
		return (HashMap<Integer, Score>) mScores.clone();
	}
	
	public void setPhotoUrl1(String url) {
		mPhotoUrl1 = url;
	}
	
	public String getPhotoUrl1() {
		return mPhotoUrl1;
	}
	
	public void setPhotoUrl2(String url) {
		mPhotoUrl2 = url;
	}
	
	public String getPhotoUrl2() {
		return mPhotoUrl2;
	}
	
	public void setLastPlayedAppId(int id) {
		mLastPlayedAppId = id;
	}
	
	public int getLastPlayedAppId() {
		return mLastPlayedAppId;
	}
	
	public void setLastPlayedAppIconUrl(String url) {
		mLastPlayedAppIconUrl = url;
	}
	
	public String getLastPlayedAppIconUrl() {
		return mLastPlayedAppIconUrl;
	}
	
	public void setCreatedTime(long time) {
		mCreatedTime = time;
	}
	
	public long getCreatedTime() {
		return mCreatedTime;
	}
	
	public void setModifiedTime(long time) {
		mModifiedTime = time;
	}
	
	public long getModifiedTime() {
		return mModifiedTime;
	}
	
	public void setLastPlayedTime(long time) {
		mLastPlayedTime = time;
	}
	
	public long getLastPlayedTime(){
		return mLastPlayedTime;
	}
	
	public long getServerTime() {
		return mServerTime;
	}
	
}
