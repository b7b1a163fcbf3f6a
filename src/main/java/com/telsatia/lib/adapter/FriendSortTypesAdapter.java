package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telsatia.lib.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One fixed group whose children are the sort types. The group view shows the image of the
 * selected type.
 */
public class FriendSortTypesAdapter extends BaseExpandableListAdapter {
    private LayoutInflater mInflater;
    private ArrayList<HashMap<String, Object>> mSortTypes = new ArrayList<HashMap<String, Object>>();
    private int mSelectedPosition = 0;
    public static final String SORT_TYPE_ID = "id";
    public static final String SORT_TYPE_IMAGE = "image_id";
    
    public FriendSortTypesAdapter(Context context, ArrayList<HashMap<String, Object>> sorts) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(sorts != null) {
            mSortTypes = sorts;
        }
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // groupPosition is ignored because there is exactly one group.
        return mSortTypes.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Each map needs Integer values under "id" and "image_id". A missing or non-Integer value
        // throws during unboxing or casting.
        return (Integer)mSortTypes.get(childPosition).get(SORT_TYPE_ID);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        RelativeLayout view;
        if (convertView == null) {
            // Create a new view into the list.
            view = (RelativeLayout) mInflater.inflate(R.layout.fm_sort_type_child,
                    parent, false);
        } else {
            view = (RelativeLayout) convertView;
        }
        HashMap<String, Object> item = mSortTypes.get(childPosition);
        if(item != null) {
            int imageId = (Integer)item.get(SORT_TYPE_IMAGE);
            ImageView iv = (ImageView)view.findViewById(R.id.iv_sort_type);
            if(iv != null) {
                iv.setImageResource(imageId);
            }
        }
        // The selection marker follows mSelectedPosition. Call notifyDataSetChanged after
        // setSelectedType to redraw it.
        if(childPosition == mSelectedPosition) {
            (view.findViewById(R.id.iv_selected)).setVisibility(View.VISIBLE);
        } else {
            (view.findViewById(R.id.iv_selected)).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mSortTypes.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        RelativeLayout view;
        if (convertView == null) {
            // Create a new view into the list.
            view = (RelativeLayout) mInflater.inflate(R.layout.fm_sort_type_group,
                    parent, false);
        } else {
            view = (RelativeLayout) convertView;
        }
        // Throws if mSelectedPosition is outside the list, including for an empty list.
        HashMap<String, Object> item = mSortTypes.get(mSelectedPosition);
        if(item != null) {
            int imageId = (Integer)item.get(SORT_TYPE_IMAGE);
            ImageView iv = (ImageView)view.findViewById(R.id.iv_sort_type);
            if(iv != null) {
                iv.setImageResource(imageId);
            }
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * The position is not range-checked here.
     */
    public void setSelectedType(int pos) {
        mSelectedPosition = pos;
    }
}
