package com.telsatia.cakecraze.activity;

import android.content.Intent;
import android.os.Bundle;

import com.telsatia.cakecraze.R;
import com.telsatia.lib.app.YGAIRGameActivity;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.app.YGBaseActivity;
import com.telsatia.lib.app.YGUserFlowActivity;
import com.telsatia.lib.widget.ContentsStatusEvent;

import java.io.File;

public class GameActivity extends YGAIRGameActivity {
    protected int mLoadingScreenBG = R.layout.splash_screen;
    ContentsStatusEvent meventFBPost = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Clear all previously stored file cache
        clearAppCache();        
        // The cache is wiped before the superclass runs its own startup, so anything it writes
        // under the cache directory survives this launch.
        super.onCreate(savedInstanceState);
    }

    private void clearAppCache() {
        File fdir = getCacheDir();
        if(fdir != null) {
            // Only the "app" subfolder of the cache directory is removed, not the cache directory
            // itself.
            String path = fdir.getAbsolutePath() + "/app";
            fdir = new File(path);
            if(fdir != null) {
                deleteFile(fdir);
            }
        }
    }

    /**
     * Deletes depth-first and stops at the first entry that cannot be removed, leaving everything
     * after it in place. Returns false in that case, because a directory only deletes once it is
     * empty.
     */
    public boolean deleteFile(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list()) {
                boolean r = deleteFile(new File(fileOrDirectory, child));
                if(!r){
                    return false;
                }
            }
        }
        return fileOrDirectory.delete();        
    }
    
    @Override
    protected void setLayoutResourceIds() {
        mID_LAYOUT_FEED_SCREEN = R.layout.feed_overlay_screen;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        // Request code 102 is the result coming back from the user flow opened in
        // onPostOnFacebook. The held event is posted once and then dropped, so a repeated result
        // does not post it twice.
        case YGBaseActivity.ACT_USER_FLOW:
            if(meventFBPost != null) {
                super.onPostOnFacebook(meventFBPost);
                meventFBPost = null;
            }
            break;
        }
    }
    
    @Override
    protected void onPostOnFacebook(ContentsStatusEvent event) {
        YGApplication app = (YGApplication) getApplication();
        // Any registration state other than 2 holds the event and routes through the "nuf_fb" user
        // flow first. Without a base activity it posts straight away instead.
        if(app.isRegisteredPlayer() != YGApplication.REG_FB) {
            meventFBPost = event;
            YGBaseActivity base = app.getBaseActivity();
            if(base != null) {
                base.openUserFlow(this, YGUserFlowActivity.CONTENTS_NAME_FB);
            } else {
                super.onPostOnFacebook(event);
            }
        } else {
            super.onPostOnFacebook(event);
        }        
    }    
}
