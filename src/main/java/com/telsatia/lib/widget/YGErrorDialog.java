package com.telsatia.lib.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.telsatia.lib.R;

/**
 * A customisable dialog class
 * 
 * @see android.app.Dialog
 */
public class YGErrorDialog extends Dialog {

	/**
	 * Construct an instance
	 * 
	 * @param context
	 */
	public YGErrorDialog( Context context ) {
		this(context, R.layout.error_popup);
	}

	/**
	 * Construct an instance
	 * 
	 * @param context
	 * @param layoutId
	 */
	public YGErrorDialog( Context context, int layoutId ) {
		super(context, R.style.PopupDialog);
		// The cast throws ClassCastException unless the context is an Activity, so this dialog can
		// only be built from an Activity.
		setOwnerActivity((Activity) context);
		// initControls runs after the content view is set, because both buttons are looked up in
		// it.
		setContentView(layoutId);
		initControls();
	}

	/**
	 * Construct an instance
	 * 
	 * @param context
	 * @param layoutView
	 *            a custom layout view to replace entire content view
	 */
	public YGErrorDialog( Context context, View layoutView ) {
		super(context, R.style.PopupDialog);
		setOwnerActivity((Activity) context);
		setContentView(layoutView);
		initControls();
	}

	/**
	 * Init controls in dialog
	 */
	private void initControls() {
		// OK button:
		final ImageButton btnDone = (ImageButton) findViewById(R.id.btn_done);
		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				YGErrorDialog.this.dismiss();
			}

		});

		// Cancel button;
		final ImageButton btnClose = (ImageButton) findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				YGErrorDialog.this.dismiss();
			}

		});
	}

	/**
	 * Change background image of dialog
	 * 
	 * @param bgResId
	 *            , the new background resource id
	 */
	public void setBackgroundImage( int bgResId ) {
		// Throws if the current layout has no iv_bg view, which can happen with a custom layout
		// view.
		ImageView iv = (ImageView) findViewById(R.id.iv_bg);
		iv.setImageResource(bgResId);
	}

	/**
	 * Change small image of dialog
	 * 
	 * @param bgResId
	 *            , the new small image resource id
	 */
	public void setMessageImage( int bgResId ) {
		// Throws if the current layout has no iv_message view.
		ImageView iv = (ImageView) findViewById(R.id.iv_message);
		iv.setImageResource(bgResId);
	}

}
