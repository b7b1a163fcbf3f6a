/*
 * Displays one player in a friend list row and reflects the state of a friend request made from
 * that row. Child views are looked up on the first setFriend call and cached, and setFriend fills
 * the nickname, description, photo, recent-game icon and styling from a Player.
 * setOnClickActionListener wires the add, approve and reject buttons to report ACTION_ADD,
 * ACTION_APPROVE or ACTION_REJECT. changeStatus later switches the row between buttons, spinner
 * and a result image for that action. changeStatus compares against the friend stored by setFriend
 * and needs it to be non-null.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.FriendArrayAdapter.SubmissionStatus;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;

public class FriendRowView extends RelativeLayout {
	
	/**
	 * Action codes passed both to the click listener and back into changeStatus as its type
	 * argument.
	 */
	public static final int ACTION_ADD = 1;
	public static final int ACTION_APPROVE = 11;
	public static final int ACTION_REJECT = 12;
	
	private Context mContext;
	private Player mFriend = null;
	private int mLayoutId = R.layout.friend_item_friend;
	private OnClickActionListener mlistenerClickAction = null;
	
	// Layouts
	private RelativeLayout mgrpFriend = null;
	private TextView mtvNickname = null;
	private TextView mtvDesc = null;
	private AsyncImageView mivPhoto = null;
	private AsyncImageView mivRecentGame = null;
	private TextView mtvRecentGame = null;
	private RelativeLayout mgrpButtons = null;
	private ImageView mivMessage = null;
	private ProgressBar mpbSubmitting = null;
	
	private int mColorNicknameFriend;
	private int mColorNicknamePending;
	private int mColorDescFriend;
	private int mColorDescPending;
	
	/**
	 * Guards init so the colour and child lookups run once per view.
	 */
	private boolean mInitialized = false;
	
	public FriendRowView(Context context) {
		super(context);
		mContext = context;
	}
	
	public FriendRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public FriendRowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	/**
	 * Runs lazily rather than in the constructors: when the row is inflated from XML, its children
	 * are added only after the constructor returns, so findViewById would find nothing there.
	 */
	private void init() {
		if(!mInitialized) {
			final YGApplication app = (YGApplication) mContext.getApplicationContext();
			Resources res = app.getResources();
			mColorNicknameFriend = res.getColor(R.color.fm_player_row_nickname);
			mColorNicknamePending = res.getColor(R.color.fm_player_row_nickname_pending);
			mColorDescFriend = res.getColor(R.color.fm_player_row_desc);    	   	
			mColorDescPending = res.getColor(R.color.fm_player_row_desc_pending);
			
			mgrpFriend =(RelativeLayout) findViewById(R.id.grp_player);
			mtvNickname = (TextView) findViewById(R.id.tv_player_nickname);
			mtvDesc = (TextView) findViewById(R.id.tv_player_desc);
			mivPhoto =  (AsyncImageView) findViewById(R.id.iv_photo);
			mivRecentGame = (AsyncImageView) findViewById(R.id.iv_recent_game);
		    mtvRecentGame = (TextView) findViewById(R.id.tv_recent_game);
		    mgrpButtons = (RelativeLayout) findViewById(R.id.grp_buttons);
		    mivMessage = (ImageView) findViewById(R.id.iv_message);
		    mpbSubmitting = (ProgressBar) findViewById(R.id.pb_loading);
		    
		    mInitialized = true;
		}
	}
	
	public final Player getFriend() {
		return this.mFriend;
	}
	
	/**
	 * friend must be non-null; a null nickname or description is shown as empty text.
	 */
	public void setFriend(Player friend) {
		
		init();
		
		this.mFriend = friend;
		
		/* friend nickname */
		String nickname = friend.getNickname();
		if (nickname == null) {
			nickname = "";
		}
		
		if (mtvNickname != null) {
			mtvNickname.setText(nickname);
		}
		
		/**
		 * YoinkId 	> 0 : Friend
		 * YoinkId == 0 : None
		 * YoinkId 	< 0 : Missing Friend 
		 */
		/* friend description */
		String desc = friend.getDescription();
		if (desc == null) {
			desc = "";
		}
		
		if (mtvDesc != null) {
			mtvDesc.setText(desc);
		}
		
		/* friend's photo */
		if (mivPhoto != null) {
			String urlPhoto = friend.getPhotoUrl1();
			// A non-empty photo URL is fetched; otherwise a bundled avatar is picked from the sign
			// of the yoink id and the gender. For example, id -5 with gender 2 gives
			// avatar_girl_nom, id 0 gives avatar_none whatever the gender, and id 7 with a gender
			// other than 2 gives avatar_boy_default.
			if (urlPhoto != null && urlPhoto.length() > 0) {
				mivPhoto.fetch(urlPhoto, (YGApplication) mContext.getApplicationContext());
			} else {
				int yid = friend.getYoinkId();
				
				if (yid < 0) {
					/* missing_friend */
					if (friend.getGender() == 2) {
						mivPhoto.setImageResource(R.drawable.avatar_girl_nom);					
					} else {
						mivPhoto.setImageResource(R.drawable.avatar_boy_nom);
					}
				} else if (yid == 0) {
					/* none */
					mivPhoto.setImageResource(R.drawable.avatar_none);										
				} else {
					/* default */
					if (friend.getGender() == 2) {
						mivPhoto.setImageResource(R.drawable.avatar_girl_default);					
					} else {
						mivPhoto.setImageResource(R.drawable.avatar_boy_default);						
					}
				}
			}
		}

		/* friend's app icon */
		if (mivRecentGame != null) {
			String urlIcon = friend.getLastPlayedAppIconUrl();
			if (urlIcon != null && urlIcon.length() > 0) {
				mivRecentGame.fetch(urlIcon, (YGApplication) mContext.getApplicationContext());
			} else {
				// Also replaces any icon left from an earlier setFriend call.
				mivRecentGame.setImageResource(R.drawable.default_backside);
			}
		}
		
		// Only the types "outgoing_request" and "friend", matched ignoring case, restyle the row;
		// any other type keeps the earlier background and colours. The recent-game label, not the
		// description, takes the description colour.
		String type = friend.getFriendType();
		if ("outgoing_request".equalsIgnoreCase(type)) {
			this.setBackgroundResource(R.drawable.friend_item_row_bg_pending);
			mtvNickname.setTextColor(mColorNicknamePending);
			mtvRecentGame.setTextColor(mColorDescPending);
		} else if ("friend".equalsIgnoreCase(type)) {
			this.setBackgroundResource(R.drawable.friend_item_row_bg_friend);
			mtvNickname.setTextColor(mColorNicknameFriend);
			mtvRecentGame.setTextColor(mColorDescFriend);
		}
	}
	
	/**
	 * Acts only when friendId matches the current friend's yoink id and the button group exists,
	 * so setFriend must have been called first. Returns true when status is one of the four
	 * SubmissionStatus values handled; otherwise it returns false and leaves the views untouched.
	 */
	public boolean changeStatus(int friendId, int type, int status) {
		boolean ret = false;
		if (friendId == mFriend.getYoinkId() && mgrpButtons != null) {
			
			switch(status) {
			
			case SubmissionStatus.STS_NONE:
				/* buttons shown */
				mgrpButtons.setVisibility(View.VISIBLE);
				mpbSubmitting.setVisibility(View.INVISIBLE);
				showMessageImage(0);
				ret = true;
				break;
				
			case SubmissionStatus.STS_SUBMITTED:
				/* submitting */
				mgrpButtons.setVisibility(View.INVISIBLE);
				mpbSubmitting.setVisibility(View.VISIBLE);
				showMessageImage(0);
				ret = true;
				break;
				
			case SubmissionStatus.STS_SUCCEEDED:
				/* submitted */
				mgrpButtons.setVisibility(View.INVISIBLE);
				mpbSubmitting.setVisibility(View.INVISIBLE);
				// The result image depends on which action succeeded; for example, ACTION_APPROVE
				// shows the approved text. A type not listed leaves the message image as it was.
				switch (type) {
				case ACTION_ADD:
					showMessageImage(R.drawable.fm_suggested_text_sent);
					break;
				case ACTION_APPROVE:
					showMessageImage(R.drawable.fm_pending_text_approved);
					break;
				case ACTION_REJECT:
					showMessageImage(R.drawable.fm_pending_text_declined);
					break;
				}
				ret = true;
				break;
				
			case SubmissionStatus.STS_FAILED:
				/* failed */
				mgrpButtons.setVisibility(View.INVISIBLE);
				mpbSubmitting.setVisibility(View.INVISIBLE);
				showMessageImage(R.drawable.fm_pending_text_failed);
				ret = true;
				break;
				
			}
		}
		return ret;
	}
	
	private void showMessageImage(int imgId) {
		if (mivMessage != null) {

			// Zero serves as "no image" and hides the view instead of setting a resource.
			if (imgId == 0) {
				mivMessage.setVisibility(View.INVISIBLE);
			} else {
				mivMessage.setImageResource(imgId);
				mivMessage.setVisibility(View.VISIBLE);
			}
		}		
	}
	
	/**
	 * With no listener set, button clicks do nothing.
	 */
	private void raiseOnClickActionEvent(int actionType) {
		if (mlistenerClickAction != null) {
			mlistenerClickAction.onClick(this, actionType);
		}
	}
	
	/**
	 * Replaces any earlier listener and attaches click handlers to whichever of the three buttons
	 * the layout contains; a button that is not present is skipped.
	 */
	public void setOnClickActionListener(OnClickActionListener listener) {
		mlistenerClickAction = listener;
		
		/* assign listener to add button */
		ImageButton btnAdd = (ImageButton) this.findViewById(R.id.btn_add);
		if (btnAdd != null) {
			btnAdd.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					raiseOnClickActionEvent(FriendRowView.ACTION_ADD);
				}
			});
		}
		
		/* assign listener to approve button */
		ImageButton btnApprove = (ImageButton) this.findViewById(R.id.btn_approve);
		if (btnApprove != null) {
			btnApprove.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					raiseOnClickActionEvent(FriendRowView.ACTION_APPROVE);
				}
			});
		}
		
		/* assign listener to reject button */
		ImageButton btnReject = (ImageButton) this.findViewById(R.id.btn_reject);
		if (btnReject != null) {
			btnReject.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					raiseOnClickActionEvent(FriendRowView.ACTION_REJECT);
				}
			});
		}
	}
	
	public interface OnClickActionListener {
		public void onClick(View v, int type);
	}
}
