/*
 * Plain RelativeLayout type with no behaviour of its own; the shorter constructors chain to the
 * three-argument one with null attributes and style 0.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class InviteDialogItem extends RelativeLayout {
	public InviteDialogItem(Context context) {
		this(context, null);
	}

	public InviteDialogItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public InviteDialogItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
