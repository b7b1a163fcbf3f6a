/*
 * Builds a header from the invite_title layout with a title image and a count label. setTitle
 * picks one of the title images by code. setCount and setMaxCount each redraw the label from both
 * stored values, so they can be called in either order. The title image is left untouched until
 * setTitle is first called.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;

/**
 * Set the title, count and max count of the invite title
 * on the fly. 
 */
public class InviteTitle extends RelativeLayout {
		
	public static final int TITLE_SHARE_VIA = 0;
	public static final int TITLE_NOM_FRIENDS = 1;	
	public static final int TITLE_EMAIL_FRIENDS = 2;	
	public static final int TITLE_SMS_FRIENDS = 3;	
	public static final int TITLE_HIDDEN = 4;
	
	private ImageView mTitle = null;
	private TextView mTitleCount = null;
	private RelativeLayout mMainLayout = null;
	
	private int mCount = 0;
	private int mMax = 0;
	private int mCurrentTitle = -1;
	
	public InviteTitle(Context context) {
		this(context, null);
	}
	
	public InviteTitle(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public InviteTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		mMainLayout = (RelativeLayout) inflater.inflate(R.layout.invite_title, null);
		// Makes the inflated layout fill this view, since inflating with a null parent drops the
		// XML root's own layout parameters.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
																		  RelativeLayout.LayoutParams.MATCH_PARENT);
		addView(mMainLayout, rlp);
		init();
	}
	
	private void init() {
		mTitle = (ImageView) mMainLayout.findViewById(R.id.iv_title);
		mTitleCount = (TextView) mMainLayout.findViewById(R.id.tv_count);
	}
	
	public void setTitle(int titleId) {
		mCurrentTitle = titleId;
		setInviteTitle();
	}
	
	public void setCount(int count) {
		mCount = count;
		setTitleCount();
	}
	
	public void setMaxCount(int maxCount) {
		mMax = maxCount;
		setTitleCount();
	}
	
	private void setTitleCount() {
		String text = "";
		try {
			// The format is "(count / max)": count 3 with max 10 shows "(3 / 10)", and before
			// setMaxCount is called the max shows as 0.
			text = "(" + String.valueOf(mCount) + " / " + String.valueOf(mMax) + ")";
		} catch (Exception e) {
		}
		mTitleCount.setText(text);	
	}
	
	private void setInviteTitle() {
		switch(mCurrentTitle) {
		case TITLE_SHARE_VIA:
			mTitle.setImageResource(R.drawable.invite_text_sharevia);
			mTitle.setVisibility(View.VISIBLE);			
			break;
		case TITLE_NOM_FRIENDS:
			mTitle.setImageResource(R.drawable.invite_text_nomfriends);
			mTitle.setVisibility(View.VISIBLE);
			break;
		case TITLE_EMAIL_FRIENDS:
			mTitle.setImageResource(R.drawable.invite_text_emailfriends);
			mTitle.setVisibility(View.VISIBLE);
			break;
		case TITLE_SMS_FRIENDS:
			mTitle.setImageResource(R.drawable.invite_text_smsfriends);
			mTitle.setVisibility(View.VISIBLE);
			break;
		// TITLE_HIDDEN and any code not listed hide the image but keep its space, because an
		// INVISIBLE view still takes part in layout.
		default:
			mTitle.setVisibility(View.INVISIBLE);
			break;
		}
	}
		
	/**
	 * Blanks the label until the next setCount or setMaxCount; the stored values are kept.
	 */
	public void clearTitleCount() {
		mTitleCount.setText("");
	}
}
