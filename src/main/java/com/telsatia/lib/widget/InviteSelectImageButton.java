/*
 * ImageButton implementing Checkable whose picture shows its state: the add drawable when
 * unchecked, the check drawable when checked.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import com.telsatia.lib.R;

public class InviteSelectImageButton extends ImageButton implements Checkable {
	
	/**
	 * Starts unchecked, matching the add image set in init.
	 */
	private boolean mIsChecked = false;
	
	public InviteSelectImageButton(Context context) {
		this(context, null);
	}

	public InviteSelectImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public InviteSelectImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
		
	private void init() {
		setImageResource(R.drawable.invite_btn_add);
	}

	@Override
	public boolean isChecked() {
		return mIsChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// The image is set again on every call, even when the state does not change; toggle flips
		// the state through this same path.
		mIsChecked = checked;
		
		if (isChecked()) {
			setImageResource(R.drawable.invite_btn_check);
		} else {
			setImageResource(R.drawable.invite_btn_add);
		}
	}

	@Override
	public void toggle() {
		setChecked(!isChecked());
	}
}
