/*
 * Full-screen, translucent, untitled dialog that shows either a given view or a layout inflated
 * from an id. The context must be an Activity because of the owner cast. The show override skips
 * display while mDismissed is set and catches BadTokenException, which the window manager throws
 * when the owner window can no longer host a dialog. The dialog registers itself as neither click
 * nor touch listener; when a caller attaches it to a view, that view consumes every touch.
 */
package com.telsatia.lib.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class YGPopupDialog extends Dialog implements View.OnClickListener, View.OnTouchListener {

	private View		mContentView;
	boolean				mDismissed = false;

	
	public YGPopupDialog(Context context, int layoutId) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setOwnerActivity((Activity)context);
		setPopupContentView(layoutId);
	}
	
	public YGPopupDialog(Context context, View contentView) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setOwnerActivity((Activity)context);
		setPopupContentView(contentView);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	private void setPopupContentView(View contentView) {
		mContentView = contentView;
		// A null view is stored but never set as content, so the dialog shows its empty window.
		if(mContentView != null) {
			setContentView(mContentView);
		}
	}
	
	private void setPopupContentView(int layoutId) {
		// With a null root, the layout's own top-level layout_ attributes are not applied when it
		// is inflated.
		mContentView = LayoutInflater.from(getContext()).inflate(layoutId, null);
		setContentView(mContentView);
	}

	private void initControls() {
	}

	@Override
	public void show() {
		try {
			if(!mDismissed)
				super.show();
		}
		catch(WindowManager.BadTokenException e) {
			// Routes the failed display into the stop callback instead of letting the exception
			// crash the caller.
			onStop();
		}
	}

	@Override
	public void onClick(View v) {
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		int	iAction = event.getAction();
		// Both branches return true, so any view using this listener consumes every touch action,
		// including up and cancel.
		if((iAction == MotionEvent.ACTION_DOWN) || (iAction == MotionEvent.ACTION_MOVE))
			return true;
		return true;
	}
}
