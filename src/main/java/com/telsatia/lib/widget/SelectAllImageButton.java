/*
 * Image button that switches between a select-all and a deselect-all image, with mSelected
 * tracking which one is showing.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.telsatia.lib.R;

public class SelectAllImageButton extends ImageButton {
	
	private boolean mSelected = false;
	
	public SelectAllImageButton(Context context, AttributeSet attrs, 
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public SelectAllImageButton(Context context) {
		this(context, null);
	}
	
	public SelectAllImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Shows the deselect-all image when switching to selected and the select-all image when
	 * switching back; reset forces the unselected state.
	 */
	public void toggle() {
		if (mSelected) {
			setImageResource(R.drawable.invite_btn_selectall);
		} else {
			setImageResource(R.drawable.invite_btn_deselectall);
		}
		mSelected = !mSelected;
	}
	
	public void reset() {
		mSelected = false;
		setImageResource(R.drawable.invite_btn_selectall);
	}
}
