package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter that leaves all binding to a ViewBinder. Without one, or if the binder refuses an item,
 * getView throws.
 */
public class ContactArrayAdapter extends BaseAdapter {

    /**
     * Interface to allow objects to bind a type of view.
     */
    public interface ViewBinder {
        /**
         * Binds the Object to the View.
         *
         * @param view the view to bind the object to
         * @param data the object to bind to the view
         * @return true if the data was bound to the view, <code>false</code> otherwise
         */
        boolean setViewValue(View view, Object data);
    }
    private ArrayList<?> mContactArray;
    private LayoutInflater mInflater;
    private int mLayout;
    private ViewBinder mViewBinder = null;
    
    public ContactArrayAdapter(Context context, ArrayList<?> carray, int layout) {
        mContactArray = carray;
        mLayout = layout;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mContactArray.size();
    }

    public Object getItem(int position) {
        return mContactArray.get(position);
    }

    public long getItemId(int position) {
        // The ID is the item's hash code, so equal items share an ID, and two different items can
        // collide.
        return mContactArray.get(position).hashCode();
    }

    public void clearItems() {
        // Swaps in a new empty list instead of clearing the caller's list, so the list passed to
        // the constructor is left untouched.
        mContactArray = new ArrayList<Object>();
        notifyDataSetChanged();
    }
    
    /**
     * Sets the view binder.
     *
     * @param viewBinder the view binder
     */
    public void setViewBinder(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    /**
     * Returns the current view binder. May be null.
     *
     * @return the current view binder
     */
    public ViewBinder getViewBinder() {
        return mViewBinder;
    }

    private void bindView(View view, int position) {
        boolean bound = false;
        if(getViewBinder() != null) {
            bound = getViewBinder().setViewValue(view, getItem(position));
        }
        // A false return from the binder is treated the same as having no binder at all.
        if(!bound) {
            throw new IllegalStateException("Need a ViewBinder!");
        }
    }    

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so layout parameters from the root of mLayout are not
            // applied.
            convertView = mInflater.inflate(mLayout, null);
        }        
        bindView(convertView, position);
        return convertView;
    }    

}
