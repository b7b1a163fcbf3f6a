/*
 * A GridView subclass that adds no behavior of its own; the two shorter constructors chain to the
 * three-argument one with null attributes and style 0.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class YGGridView extends GridView {

	public YGGridView(Context context) {
		this(context, null);
	}
	
	public YGGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public YGGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
