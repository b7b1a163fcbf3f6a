/*
 * Progress dialog built around the ProgressBar pb_downloaded, with a back press that asks for
 * confirmation before closing. The progress setters, getter and updateProgress all do nothing, or
 * return 0, when the layout lacks that bar. Pressing back opens an AlertDialog held in
 * mdlgConfirmation. Yes dismisses both dialogs, and no dismisses only the prompt. Detaching the
 * progress dialog dismisses any prompt still open, so the prompt does not outlive it.
 */
package com.telsatia.lib.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;

public class YGProgressDialog extends Dialog {

	private ProgressBar 		mProgressBar = null;
	/**
	 * Kept so onDetachedFromWindow can dismiss an open prompt; each button resets it to null after
	 * closing.
	 */
	private AlertDialog	mdlgConfirmation = null;
	boolean				mDismissed = false;
	
	public YGProgressDialog(Context context, int layoutId) {
		super(context, R.style.PopupDialog);
		setOwnerActivity((Activity)context);
		setContentView(layoutId);
		initControls();
	}
	
	public YGProgressDialog(Context context, View contentView) {
		super(context, R.style.PopupDialog);
		setOwnerActivity((Activity)context);
		setContentView(contentView);
		initControls();
	}

	private void initControls() {
		mProgressBar = (ProgressBar) findViewById(R.id.pb_downloaded);
	}
	
	public void setMax(int max) {
		if(mProgressBar != null)
			mProgressBar.setMax(max);
	}
	
	public void setProgress(int progress) {
		if(mProgressBar != null)
			mProgressBar.setProgress(progress);
	}
	
	public int getProgress() {
		return mProgressBar != null ? mProgressBar.getProgress() : 0;
	}
	
	public void updateProgress(int delta) {
		if(mProgressBar != null)
			mProgressBar.setProgress(mProgressBar.getProgress() + delta);
	}

	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if(mdlgConfirmation != null) {
			mdlgConfirmation.dismiss();
			mdlgConfirmation = null;
		}
	}

	@Override
    public void onBackPressed() {
		
        // The super call is replaced, so back never closes the dialog directly; it only goes
        // through the confirmation.
        confirmCancel();
    }
	
	protected void confirmCancel() {
		Activity parent = getOwnerActivity();
		// With no owner, or one that is finishing, no prompt is built on a window that is going
		// away, and the dialog closes at once.
		if(parent == null || parent.isFinishing()) {
			dismiss();
			return;
		}
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		dialog.setTitle(parent.getText(R.string.download_cancel_title));
		dialog.setMessage(parent.getText(R.string.download_cancel_text));
		dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				mdlgConfirmation = null;
				
				// close the progress dialog as well
				dismiss();
			}
		});
		
		dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				mdlgConfirmation = null;
			}
		});
		// The created dialog is stored before it is shown, so a detach during the prompt can still
		// find and close it.
		mdlgConfirmation = dialog.create();
		mdlgConfirmation.show();
		
		// report event log
		YGLogManager.getInstance().addLog("air.download.cancel.prompt", "", System.currentTimeMillis());
	}
}
