/*
 * Shows a numeric badge over a loading spinner. The constructor inflates R.layout.count_bubble
 * into this view, looks up the text and spinner inside it and starts in the loading state.
 * setCount replaces the spinner with the capped number, and showLoading brings the spinner back on
 * top.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;

/**
 * Add this view into RelativeLayout or any. 
 * 
 * 	REQUIRES : 
 * 		- R.id.tv_count_bubble_text 	: TextView
 * 		- R.id.pb_bubble_spinner 	: ProgressBar
 */
public class CountBubble extends RelativeLayout {

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private int mCount = 0;
	
	RelativeLayout.LayoutParams mParams = null;
	
	private TextView mCounter = null;
	private ProgressBar mProgressBar = null;
	
	public CountBubble(Context context) {
		this(context, null);
	}
	
	public CountBubble(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CountBubble(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with no parent, so the root's layout attributes from the XML are not applied;
		// addView then gives it default parameters.
		RelativeLayout bubble = (RelativeLayout) mInflater.inflate(R.layout.count_bubble, null);
		this.addView(bubble);
		
		init();
	}
	
	private void init() {
		mCounter = (TextView) findViewById(R.id.tv_count_bubble_text);
		mProgressBar = (ProgressBar) findViewById(R.id.pb_bubble_spinner);
		
		showLoading();
	}
	
	public int getCount() {
		return mCount;
	}
	
	public void setCount(int count) {
		// Without the text view the call is ignored, and the stored count is not updated either.
		if (mCounter != null) {
			mCount = count;
			
			StringBuilder text = new StringBuilder();
			// Values over 99 are shown as "99+": 150 gives "99+", and 42 gives "42".
			if (count > 99) {
				text.append("99+");
			} else {
				try {
					text.append(String.valueOf(count));
				} catch(Exception e) {
					text.append("0");
				}
			}
			
			mCounter.setText(text);
			mCounter.setVisibility(View.VISIBLE);
			hideLoading();
		}
	}
	
	public void showLoading() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
			// Raises the spinner above the count text in drawing order.
			mProgressBar.bringToFront();
		}
	}
	
	public void hideLoading() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}
}
