package com.telsatia.lib.adapter;

import android.view.View;

import com.telsatia.lib.model.NativeContact;
import com.telsatia.lib.widget.ContactListItemView;

/**
 * Binds only a NativeContact into a ContactListItemView. Anything else returns false, which makes
 * ContactArrayAdapter throw.
 */
public class NativeContactViewBinder implements ContactArrayAdapter.ViewBinder {

    public NativeContactViewBinder() {
        super();
    }
    
    @Override
    public boolean setViewValue(View view, Object data) {
        boolean result = false;
        if (view instanceof ContactListItemView && data instanceof NativeContact) {
            ContactListItemView v = (ContactListItemView) view;
            // init runs before filling so a recycled row starts from a reset state.
            v.init();
            v.setContactInfo((NativeContact)data);
            result = true;
        }
        return result;
    }

}
