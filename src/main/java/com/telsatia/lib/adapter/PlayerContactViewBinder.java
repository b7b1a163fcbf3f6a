package com.telsatia.lib.adapter;

import android.view.View;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.ContactListItemView;

/**
 * Binds a Player's nickname and first photo URL into a ContactListItemView. Other types return
 * false.
 */
public class PlayerContactViewBinder implements ContactArrayAdapter.ViewBinder {
    private YGApplication mApplication = null;
    
    public PlayerContactViewBinder(YGApplication application) {
        super();
        mApplication = application;
    }
    
    @Override
    public boolean setViewValue(View view, Object data) {
        boolean result = false;
        if (view instanceof ContactListItemView && data instanceof Player) {
            ContactListItemView v = (ContactListItemView) view;
            v.init();
            Player p = (Player)data;
            v.getDisplayNameView().setText(p.getNickname());
            String url = p.getPhotoUrl1();
            // With no application the photo is not fetched, but the binding still counts as
            // successful.
            if(mApplication != null) {
                v.getPhotoView().fetch(url, mApplication);    
            }
            result = true;
        }
        return result;
    }

}
