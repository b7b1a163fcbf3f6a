/*
 * Base for popup dialogs. The constructor applies the PopupDialog style, records the context as
 * the owner Activity and sets the given layout. Subclasses run init to set up their views, which
 * notifies the OnInitializedListener.
 */
package com.telsatia.lib.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.telsatia.lib.R;

public abstract class YGDialog extends Dialog implements IYGDialog {
    private OnInitializedListener mOnInitializedListener = null;
    private int mLayout = 0;
    
    public YGDialog(Context context, int layout) {
        super(context, R.style.PopupDialog);
        // The context must be an Activity; any other Context fails this cast.
        setOwnerActivity((Activity) context);
        
        mLayout = layout;
        setContentView(mLayout);
    }
    
    @Override
    public void init() {
        fireOnInitialized();
    }
    
    private void fireOnInitialized() {
        if (mOnInitializedListener != null) {
            mOnInitializedListener.initialized();
        }
    }
    
    public void setOnInitializedListener(OnInitializedListener listener) {
        mOnInitializedListener = listener;
    }
    
    public interface OnInitializedListener {
        void initialized();
    }
}
