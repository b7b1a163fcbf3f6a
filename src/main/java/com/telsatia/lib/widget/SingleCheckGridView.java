package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;

/**
 * Grid in which at most one child is checked at a time; tapping the checked item again unchecks
 * it.
 */
public class SingleCheckGridView extends YGGridView {
    public static final int INVLD_CHKD_POS = -1;
    private int mCheckedPosition = INVLD_CHKD_POS;
    private View mCheckedChild = null;
    
    public SingleCheckGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        init();
    }
    
    public SingleCheckGridView(Context context) {
        this(context, null);
    }
    
    public SingleCheckGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Only records the position; the check is applied on the next layout.
     */
    public void setDefaultCheckedPosition(int index) {
        mCheckedPosition = index;
    }
    
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        // Reapplied on every layout because children may not exist yet when the position is set.
        if (mCheckedPosition != INVLD_CHKD_POS) {
            setChecked(mCheckedPosition);
        }
    }
    
    /**
     * Returns the position of the checked child from the gridview;
     * otherwise returns {@link #INVLD_CHKD_POS} if no child is currently checked.
     */
    public int getCheckedPosition() {
        return mCheckedPosition;
    }
    
    /**
     * Returns the item object of the checked child from the gridview
     * otherwise returns null
     */
    public Object getCheckedItem() {
        return mCheckedPosition != INVLD_CHKD_POS ? getAdapter().getItem(mCheckedPosition) : null;
    }
    
    public void setChecked(int position) {
        /*
         * shows no effect if getChildAt() is called before the children are laid out; the child
         * is counted from the first visible item
         */
        View child = getChildAt(position - getFirstVisiblePosition());
        setChecked(child, position);
    }
    
    /**
     * Checks the given child, unchecking
     * the previously checked one
     * @param child
     */
    public void setChecked(View child, int position) {
        clearChecked();
        
        // Non-Checkable children leave nothing checked, since the previous one was already
        // cleared.
        if (child instanceof Checkable) {
            ((Checkable)child).setChecked(true);
            mCheckedPosition = position;
            mCheckedChild = child;
            setSelection(position);
        }
    }
    
    public void clearChecked() {
        if (this.mCheckedChild != null) {
            ((Checkable)mCheckedChild).setChecked(false);
            mCheckedPosition = INVLD_CHKD_POS;
            mCheckedChild = null;
            // Unchecking also scrolls the selection back to the first item.
            setSelection(0);
        }
    }
    
    private void init() {
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View child,
                    int pos, long id) {
                if (mCheckedPosition == pos) {
                    clearChecked();
                } else {
                    setChecked(child, pos);
                }
            }
        });
    }
}
