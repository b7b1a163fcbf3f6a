/*
 * Shows the "nuf_registered" web contents through the local web activity base class and finishes
 * when the contents report completion. init loads the contents directly when the path is a URL. It
 * loads a local file under the app data directory only if that file exists, and otherwise shows an
 * alert whose OK button finishes the screen. onStart raises the open-user-flow platform event and
 * logs "feedback.start"; a finishing onPause raises the close event, logs "feedback.end" and posts
 * the queued logs.
 */
package com.telsatia.lib.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.YGPlatformEvent;

import java.io.File;

public class YGFeedbackScreenActivity extends YGLocalWebActivity {
    /**
     * Subclasses may replace this prefix to change the ".start" and ".end" log tags.
     */
    protected String LOG_TAG_PREFIX = "feedback";            // prefix of the log tags
    public static final String CONTENTS_NAME = "nuf_registered";    // default contents name
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // YGLocalWebActivity.onCreate lays out the UI through init().
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // platform event
        YGApplication app = (YGApplication) this.getApplication();
        YGPlatformEventManager mgrPFEvents = app.getPFEventManager();
        if (mgrPFEvents != null) {
            // The open event is raised on start and the close event when the activity finishes.
            mgrPFEvents.raisePlatformEvent(
                    this, YGPlatformEvent.PF_EVENT_OPEN_USER_FLOW, null);
        }
        YGLogManager.getInstance().addLog(
                LOG_TAG_PREFIX + ".start", mContentsName, System.currentTimeMillis());
    }

    @Override
    protected void onPause() {
        // Only a finishing pause closes the flow. A pause that just backgrounds the screen logs
        // nothing, though onStart logs a start again on return.
        if (isFinishing()) {
            // platform event
            YGApplication app = (YGApplication) this.getApplication();
            YGPlatformEventManager mgrPFEvents = app.getPFEventManager();
            if (mgrPFEvents != null) {
                mgrPFEvents.raisePlatformEvent(
                        this, YGPlatformEvent.PF_EVENT_CLOSE_USER_FLOW, null);
            }
            YGLogManager.getInstance().addLog(
                    LOG_TAG_PREFIX + ".end", mContentsName, System.currentTimeMillis());
            // Posted after the end entry is added, so the batch includes it.
            YGLogManager.getInstance().postLogs();
        }
        super.onPause();
    }

    @Override
    protected void init() {
        super.init();
        mUseLoadingSplash = true;
        // Loads the feedback
        String csContentsPath = getContentPath(CONTENTS_NAME);
        // A path containing "://" is treated as a URL and loaded without a file check.
        if (csContentsPath.contains("://")) {
            loadContents(CONTENTS_NAME);
        } else {
            // A relative path is resolved under /data/data/<package>/; for example,
            // "nuf/index.html" becomes "/data/data/<package>/nuf/index.html".
            StringBuilder contsPath = new StringBuilder("/data/data/");
            contsPath.append(getApplication().getPackageName()).append("/");
            contsPath.append(csContentsPath);
            File fContent = new File(contsPath.toString());
            if (fContent != null && fContent.exists()) {
                loadContents(CONTENTS_NAME);
            } else {
                showAlertNotAvailableNow();
            }
        }
    }

    @Override
    protected void onContentsFinished(ContentsStatusEvent event) {
        finish();
    }

    @Override
    public void onContentStatusChanged(final ContentsStatusEvent event) {
        super.onContentStatusChanged(event);

        int nStatus = event.getType();
        Message msg = new Message();
        msg.what = nStatus;
    }

    private void showAlertNotAvailableNow() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getText(R.string.nuf_not_available_title));
        alertBuilder.setMessage(getText(R.string.nuf_not_available_text));
        alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        alertBuilder.create();
        alertBuilder.show();
    }
}
