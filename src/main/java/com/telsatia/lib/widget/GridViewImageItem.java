package com.telsatia.lib.widget;

import android.content.Context;
import android.graphics.Color;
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

	/**
	 * The grid re-applies its check on every layout, so the frame changes colour only: a new
	 * background would request another layout, and the grid would lay out again every frame.
	 */
	public void setChecked(boolean checked) {
		mChecked = checked;
		setBackgroundColor(checked ? getResources().getColor(R.color.user_profile_select_photo_highlight) : Color.TRANSPARENT);
	}

	public void toggle() {
		setChecked(!mChecked);
	}
}
