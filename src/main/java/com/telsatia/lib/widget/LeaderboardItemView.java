/*
 * Binds one leaderboard row. setContents looks up the child views and fills in the ranks,
 * nickname, shortened contact name, score and a photo or avatar. setHighlighted then recolours the
 * row for an ordinary, own or new-high score, and must run after setContents, which is the only
 * place the view fields are assigned. The photo frame flips in a 3D turn: flipPhoto runs the first
 * half, DisplaySecondView swaps the two photo views and runs the second half, and RepeatAnimation
 * reposts runnerFlippingViews on timerFlip so the flip repeats.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.animation.Rotate3dAnimation;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;

public class LeaderboardItemView extends RelativeLayout {
	
	/**
	 * Score types handed to setContents, which passes them on to Player.getScore, and to
	 * setHighlighted, where any value other than 1 or 2 gets the plain SCORE_OTHER colours.
	 */
	public static final int SCORE_OTHER = 0;
	public static final int SCORE_PLAYER = 1;
	public static final int SCORE_PLAYER_NEW_HIGH = 2;
	
	private static final String STR_UNKNOWN_RANK = "--";
	private TextView mtvGameRank = null;
	private TextView mtvGlobalRank = null;
	private TextView mtvNickName = null;
	private TextView mtvPlayerName = null;
	private TextView mtvScoreTitle = null;
	private TextView mtvScore = null;
	private AsyncImageView mivPhoto1 = null;
	private ImageView mivNewScore = null;
	private ImageView mivBackground = null;
	private Context mContext = null;
	private int mScoreType;
	
	private View mvCurrent = null;
	private View mvFront = null, mvBack = null;
	private RelativeLayout mFramePhoto = null;
	private ViewGroup mContainer;
	private View mFirstView, mSecondView;
	private float mCenterX, mCenterY;
	private static final long ROTATION_INTERVAL_SHORT = 1000L;
	private static final long ROTATION_INTERVAL_LONG = 2000L;
	private Handler timerFlip;
	
	public LeaderboardItemView(Context context) {
		super(context);
		mContext = context;
	}
	
	public LeaderboardItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public LeaderboardItemView(Context context, AttributeSet attrs, 
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	/**
	 * Looks up the child views by id, so it only works once the row's layout has been inflated
	 * into this view. setContents calls it on each bind, which repeats the lookups and replaces
	 * timerFlip with a new Handler on the calling thread's Looper.
	 */
	private void init() {
		mtvGameRank = (TextView) findViewById(R.id.tv_rank_friend);
		mtvGlobalRank = (TextView) findViewById(R.id.tv_rank_global);
		mtvNickName = (TextView) findViewById(R.id.tv_nickname);
		mtvPlayerName = (TextView) findViewById(R.id.tv_playername);
		mtvScoreTitle = (TextView) findViewById(R.id.tv_score_title);
		mtvScore = (TextView) findViewById(R.id.tv_score);
		mivNewScore = (ImageView) findViewById(R.id.iv_new_score);
		mivBackground = (ImageView) findViewById(R.id.iv_leaderboard_item_background);
		
		//Photo flipping animation
		mFramePhoto = (RelativeLayout) findViewById(R.id.grp_photo);
		mvFront = findViewById(R.id.iv_photo1);
		mvBack = findViewById(R.id.iv_photo2);
		mvCurrent = mvBack; //current is back initially
		mivPhoto1 = (AsyncImageView) findViewById(R.id.iv_photo1);
		timerFlip = new Handler();
	}
	
	/**
	 * Fills the row for one player; rank is the friend ranking, shown as "#" plus the number, e.g.
	 * 3 gives "#3".
	 */
	public void setContents(Player player, int rank, int scoreType) {
		init();
		
		YGApplication application = (YGApplication) mContext
				.getApplicationContext();
		
		long globalRank = 0;
		long score = 0;
		String nickName = null;
		String contactName = null;
		
		mScoreType = scoreType;
		
		if (mtvGameRank != null) {
			mtvGameRank.setText("#" + rank);
		}
		
		// With no Score for this type, globalRank and score stay 0, so the row shows "#--" and
		// "0".
		Score scoreObject = player.getScore(scoreType);
		if (scoreObject != null) {
			globalRank = scoreObject.getGlobalRank();
			score = scoreObject.getScore();
		}
		
		String strRank;
		if (globalRank > 0) {
			strRank = String.valueOf(globalRank);
		} else {
			strRank = STR_UNKNOWN_RANK;
		}
		mtvGlobalRank.setText("#" + strRank);

		nickName = player.getNickname();
		// A missing or empty nickname becomes the local player's own nickname when the Yoink ids
		// match, and otherwise the generic other-player string.
		if (nickName == null || nickName.length() == 0) {
			int id = player.getYoinkId();
			int myId = application.getPlayer().getYoinkId();
			if (id == myId) {
				nickName = application.getPlayer().getNickname();
			} else {
				nickName = application.getString(R.string.general_other_player);
			}
		}
		
		String firstName = player.getFirstName();
		String lastInitial = player.getLastName();
		StringBuilder contactNameBuilder = new StringBuilder();
		// Shows "(First L)" only when both names are present; an empty last name counts as absent.
		if (firstName != null) {
			if (lastInitial != null && lastInitial.length() > 0) {
				// Only the first character of the last name is kept, e.g. "Ann" and "Lee" give
				// "(Ann L)".
				contactName = player.getFirstName() + " " + player.getLastName().substring(0, 1);
				contactNameBuilder.append("(" + contactName + ")");
			}
		}
		
		mtvNickName.setText(nickName);
		mtvPlayerName.setText(contactNameBuilder.toString());

		mtvScore.setText(String.valueOf(score));

		String rawUrl = player.getPhotoUrl1();
		// A non-empty photo URL is fetched asynchronously; otherwise the avatar drawable is picked
		// from the sign of the Yoink id and from the gender, where gender 2 selects the girl
		// images.
		if (rawUrl != null && rawUrl.length() > 0) {
			mivPhoto1.fetch(rawUrl, application);
		} else {
			int yid = player.getYoinkId();
			if (yid < 0) { // contact
				if (player.getGender() == 2) {
					mivPhoto1.setImageResource(R.drawable.avatar_girl_nom);
				} else {
					mivPhoto1.setImageResource(R.drawable.avatar_boy_nom);
				}
			} else if (yid == 0) {
				// fallback
				mivPhoto1.setImageResource(R.drawable.avatar_none);
			} else {
				if (player.getGender() == 2) {
					mivPhoto1.setImageResource(R.drawable.avatar_girl_default);
				} else {
					mivPhoto1.setImageResource(R.drawable.avatar_boy_default);
				}
			}
		}
	}
	
	/**
	 * Recolours the row and shows or hides the new-score badge and background. It needs the view
	 * fields set by setContents, and only the friend rank view is allowed to be missing from the
	 * layout.
	 */
	public void setHighlighted(int scoreType) {
		Resources res = getResources();
		
		switch (scoreType) {
		case SCORE_PLAYER:
			mivNewScore.setVisibility(View.GONE);
			mivBackground.setImageResource(R.drawable.leaderboard_bg_user_score);
			mivBackground.setVisibility(View.VISIBLE);
			if (mtvGameRank != null) {
				mtvGameRank.setTextColor(res.getColor(
						R.color.leaderboard_friend_ranking_highlighted));
			}
			mtvGlobalRank.setTextColor(res.getColor(
					R.color.leaderboard_global_ranking_highlighted));
			mtvNickName.setTextColor(res.getColor(
					R.color.leaderboard_nickname_highlighted));
			mtvPlayerName.setTextColor(res.getColor(
					R.color.leaderboard_player_name_highlighted));
			mtvScoreTitle.setTextColor(res.getColor(
					R.color.leaderboard_score_title_highlighted));
			mtvScore.setTextColor(res.getColor(
					R.color.leaderboard_score_text_highlighted));
			
			break;
		case SCORE_PLAYER_NEW_HIGH:
			mivNewScore.setVisibility(View.VISIBLE);
			mivBackground.setImageResource(R.drawable.leaderboard_bg_new_score);
			mivBackground.setVisibility(View.VISIBLE);
			if (mtvGameRank != null) {
				mtvGameRank.setTextColor(res.getColor(
						R.color.leaderboard_friend_ranking_new_score));
			}
			mtvGlobalRank.setTextColor(res.getColor(
					R.color.leaderboard_global_ranking_new_score));
			mtvNickName.setTextColor(res.getColor(
					R.color.leaderboard_nickname_new_score));
			mtvPlayerName.setTextColor(res.getColor(
					R.color.leaderboard_player_name_new_score));
			mtvScoreTitle.setTextColor(res.getColor(
					R.color.leaderboard_score_title_new_score));
			mtvScore.setTextColor(res.getColor(
					R.color.leaderboard_score_text_new_score));
			break;
		case SCORE_OTHER:
		default:
			mivNewScore.setVisibility(View.GONE);
			mivBackground.setVisibility(View.GONE);
			if (mtvGameRank != null) {
				mtvGameRank.setTextColor(res.getColor(
						R.color.leaderboard_friend_ranking));
			}
			mtvGlobalRank.setTextColor(res.getColor(
					R.color.leaderboard_global_ranking));
			mtvNickName.setTextColor(res.getColor(
					R.color.leaderboard_nickname));
			mtvPlayerName.setTextColor(res.getColor(
					R.color.leaderboard_player_name));
			mtvScoreTitle.setTextColor(res.getColor(
					R.color.leaderboard_score_title));
			mtvScore.setTextColor(res.getColor(
					R.color.leaderboard_score_text));
			break;
		}
	}

	private int mDuration = 500;
	/**
	 * Swaps mvFront and mvBack, then flips so the view now in mvFront is hidden and the one now in
	 * mvBack is shown; because both fields swap on every run, successive flips alternate between
	 * the two photos.
	 */
	private final Runnable runnerFlippingViews = new Runnable() {
		public void run() {
			View tmpView = mvFront;	//swap mvFront and BACK
			mvFront = mvBack;		//making FRONT the current
			mvBack = tmpView;
			flipPhoto(mFramePhoto, mvFront, mvBack);
		}
	};
	private final Runnable runnerFlippingFromBackToFront = new Runnable() {
		public void run() {
			flipPhoto(mFramePhoto, mvBack, mvFront);
		}
	};

	/**
	 * Starts the first half of a flip, turning the container from 0 to 90 degrees about its
	 * centre; DisplaySecondView carries on from there when it ends.
	 */
	private void flipPhoto(ViewGroup containerViewGroup, View firstView, View secondView) {
		mContainer = containerViewGroup;
		mFirstView = firstView;
		mSecondView = secondView;

		// Measured at each flip, so a container that has not been laid out yet yields a centre of
		// 0,0.
		mCenterX = mContainer.getWidth() / 2.0f;
		mCenterY = mContainer.getHeight() / 2.0f;
		Rotate3dAnimation animation = new Rotate3dAnimation(0, 90, mCenterX,
				mCenterY, 0, true);
		animation.setDuration(mDuration);
		animation.setAnimationListener(new DisplaySecondView());
		mContainer.startAnimation(animation);
	}

	private class DisplaySecondView implements Animation.AnimationListener {
		public void onAnimationEnd(Animation animation) {
			// Posted to the container rather than run inside the end callback, so the visibility
			// swap and the second animation start on a later pass of the UI message queue.
			mContainer.post(new Runnable() {
				public void run() {
					mFirstView.setVisibility(View.GONE);
					mSecondView.setVisibility(View.VISIBLE);

					// Runs from 270 to 360 degrees, the same edge-on position as 90, so the second
					// view turns in from where the first turned out, speeding up as it goes.
					Rotate3dAnimation rotation = new Rotate3dAnimation(270,
							360, mCenterX, mCenterY, 0, false);
					rotation.setDuration(mDuration);
					rotation.setInterpolator(new AccelerateInterpolator());
					rotation.setAnimationListener(new RepeatAnimation());
					mContainer.startAnimation(rotation);
				}
			});
		}

		public void onAnimationStart(Animation animation) {}

		public void onAnimationRepeat(Animation animation) {}
	}

	private class RepeatAnimation implements Animation.AnimationListener {
			/**
			 * Each finished flip schedules the next one after 2000 ms, so with two 500 ms halves
			 * one cycle takes about 3 s; nothing in this class removes the callback from
			 * timerFlip.
			 */
			public void onAnimationEnd(Animation animation) {
				// repeat after interval
				timerFlip.postDelayed(runnerFlippingViews, ROTATION_INTERVAL_LONG);
			}
			
			public void onAnimationStart(Animation animation) {}
			
			public void onAnimationRepeat(Animation animation) {}
	}
}
