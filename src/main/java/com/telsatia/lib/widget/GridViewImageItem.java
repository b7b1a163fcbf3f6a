package com.telsatia.lib.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telsatia.lib.R;

/**
 * A cell of the profile photo grid; the checked cell is framed in the highlight colour.
 */
public class GridViewImageItem extends RelativeLayout implements Checkable {

	private boolean mChecked = false;

	public GridViewImageItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Drawable getImageDrawable() {
		ImageView image = (ImageView) findViewById(R.id.iv_image);
		return (image == null) ? null : image.getDrawable();
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		setBackgroundResource(checked ? R.color.user_profile_select_photo_highlight : 0);
	}

	public void toggle() {
		setChecked(!mChecked);
	}
}
