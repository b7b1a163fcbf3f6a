/*
 * Adds select-all helpers and a checked-item callback to a ListView, keeping check state in the
 * list's own SparseBooleanArray of checked positions. selectAll, unselectAll and the boolean
 * selectAll all go through the overridden setItemChecked. It updates that array according to the
 * choice mode, requests a layout so rows redraw, and then notifies the one registered
 * OnItemCheckedListener.
 */
package com.telsatia.lib.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ContactListView extends ListView {
	
	private Activity mActivity = null;
	
	private OnItemCheckedListener mOnItemCheckedListener = null;
	
	public ContactListView(Context context) {
		this(context, null);
	}
	
	public ContactListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	

	public ContactListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Lets focusable children inside rows, such as buttons, take focus and clicks.
		setItemsCanFocus(true);
	}
	
	public void selectAll() {
		selectAll(true);
	}
	
	public void unselectAll() {
		selectAll(false);
	}
	
	@Override
	public void setItemChecked(int position, boolean value) {
		// In CHOICE_MODE_NONE nothing changes and the listener is not called.
		if (getChoiceMode() == ListView.CHOICE_MODE_NONE) {
			
		} else {
			if (getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
				if (value) {
					getCheckedItemPositions().put(position, value);
				} else {
					getCheckedItemPositions().delete(position);
				}
			} else {
				// Any other mode clears every checked position and then toggles the given one,
				// ignoring value: if position 3 was checked, setItemChecked(3, true) leaves
				// nothing checked.
				boolean oldValue = getCheckedItemPositions().get(position, false);
				getCheckedItemPositions().clear();
				if (!oldValue) {
					getCheckedItemPositions().put(position, true);
				}
			}
			
			requestLayout();
			fireOnItemCheckedListener(position, value);
		}
	}
	
	public void selectAll(boolean selected) {
		int len = getCount();
		for (int i = 0; i < len; i++) {
			setItemChecked(i, selected);
		}
	}
	
	public void setActivity(Activity activity) {
		mActivity = activity;
	}
	
	public Activity getActivity () {
		return mActivity;
	}
	
	public boolean isAllSelected() {
		// Unchecked positions are deleted in multiple mode, so the array holds only checked
		// entries and its size equals the item count only when every row is checked.
		return getCheckedItemPositions().size() == getAdapter().getCount();
	}
	
	private void fireOnItemCheckedListener(int position, boolean isChecked) {
		if (mOnItemCheckedListener != null) {
			mOnItemCheckedListener.onItemChecked(position, isChecked);
		}
	}
	
	public void setOnItemCheckedListener(OnItemCheckedListener listener) {
		this.mOnItemCheckedListener = listener;
	}
	
	public void clearOnItemCheckedListener() {
		this.mOnItemCheckedListener = null;
	}

	public interface OnItemCheckedListener {
		public void onItemChecked(int position, boolean checked);
	}
}
