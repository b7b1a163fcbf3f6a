/*
 * Backs an ExpandableListView used as a pulldown: the one group row shows the text of the selected
 * item, and expanding it lists every item as a child, with a marker on the selected one. Each item
 * is a map holding an Integer id under ITEM_ID and an Integer string resource id under ITEM_TEXT.
 * setSelectedType only stores the index, so the rows show a new selection only when they are next
 * built.
 */
package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;

import java.util.ArrayList;
import java.util.HashMap;

//-------------------------------------------------------------------

public class YGPulldownAdapter extends BaseExpandableListAdapter
{
	//-------------------------------------------------------------------
	public static final String ITEM_ID = "id";
	/**
	 * The value under this key must be an Integer string resource id, because the row views pass
	 * it to setText(int).
	 */
	public static final String ITEM_TEXT = "text";

	//-------------------------------------------------------------------
	private ArrayList<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();
	/**
	 * Index into mItems of the selected item; starting at 0 makes the group row show the first
	 * item until a selection is set.
	 */
	private int mSelectedPosition = 0;
	private LayoutInflater mInflater;

	//-------------------------------------------------------------------
	public YGPulldownAdapter(
			Context context, ArrayList<HashMap<String, Object>> items)
	{
		mInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		if(items == null) {
			mItems = new ArrayList<HashMap<String, Object>>();
		}
		else {
			// The caller's list is kept by reference, not copied, so later changes to it appear
			// the next time rows are built.
			mItems = items;
		}
	}

	//-------------------------------------------------------------------
	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		// groupPosition is ignored because there is only ever one group.
		return mItems.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// The id is unboxed from the ITEM_ID entry, so it must be stored as an Integer.
		return (Integer)mItems.get(childPosition).get(ITEM_ID);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		RelativeLayout view = null;

		if (convertView == null) {
			view = (RelativeLayout)mInflater.inflate(R.layout.yg_pulldown_child, parent, false);
		}
		else {
			view = (RelativeLayout)convertView;
		}

		HashMap<String, Object> item = mItems.get(childPosition);
		if (item != null) {
			int textId = ((Integer)item.get(ITEM_TEXT)).intValue();
			TextView textview = (TextView)view.findViewById(R.id.tv_item);
			if (textview != null) {
				textview.setText(textId);
			}
		}

		// The selected marker is set both ways on every call, because a recycled row may still
		// show the marker from an earlier item.
		if (childPosition == mSelectedPosition) {
			view.findViewById(R.id.iv_selected).setVisibility(View.VISIBLE);
		}
		else {
			view.findViewById(R.id.iv_selected).setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return mItems.size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return null;
	}

	@Override
	public int getGroupCount()
	{
		// There is a single group, the pulldown header, whose children are all the items.
		return 1;
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		RelativeLayout view = null;

		if (convertView == null) {
			view = (RelativeLayout)mInflater.inflate(R.layout.yg_pulldown_group, parent, false);
		}
		else {
			view = (RelativeLayout)convertView;
		}

		// The header shows the selected item's text, so mSelectedPosition must be a valid index
		// into mItems.
		HashMap<String, Object> item = mItems.get(mSelectedPosition);
		if (item != null) {
			int textId = ((Integer)item.get(ITEM_TEXT)).intValue();
			TextView textview = (TextView)view.findViewById(R.id.tv_item);
			if (textview != null) {
				textview.setText(textId);
			}
		}

		return view;
	}

	//-------------------------------------------------------------------
	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	//-------------------------------------------------------------------

	public void setSelectedType(int position)
	{
		// This does not redraw; e.g. setSelectedType(2) moves the marker to the third child once
		// the list rebuilds its rows.
		mSelectedPosition = position;
	}

	//-------------------------------------------------------------------
}
