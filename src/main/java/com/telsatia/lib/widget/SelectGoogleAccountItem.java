package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * A row of the Google account picker: the account name, checked when it is the one picked.
 */
public class SelectGoogleAccountItem extends CheckedTextView {

	/**
	 * This two-argument constructor is the one a layout inflater calls, so the row can be declared
	 * in XML.
	 */
	public SelectGoogleAccountItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
