package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of players in each tab of the friends manager.
 */
public class FriendsListView extends ListView {

	public FriendsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
