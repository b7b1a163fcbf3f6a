/*
 * Prompts the player for a nickname in a dialog that cannot be cancelled and checks that the
 * trimmed length lies between Player.NICKNAME_MIN_CHARS and Player.NICKNAME_MAX_CHARS. The done
 * button is the only path that closes it. It trims the text, writes the trimmed text back into the
 * field, and either shows the error icon or logs an event, passes the nickname to the listener and
 * dismisses. While the player types, the editor-action and key listeners repeat the same length
 * check to show or hide the error icon. The layout must have btn_done and et_nickname as direct
 * children of a RelativeLayout that also holds iv_nickname_error.
 */
package com.telsatia.lib.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;

public class YGNicknameDialog extends Dialog {
  
	public interface OnNicknameListener {
		public void onConfirmed(String nickname);
	}
	
	/**
	 * Read each time done is tapped, so a listener set at any point before the tap still receives
	 * the nickname; when null, the dialog just dismisses.
	 */
	private OnNicknameListener	mlistenerNickname = null;

	
	public YGNicknameDialog(Context context, int layoutID) {
		super(context, R.style.PopupDialog);
		// The context must be an Activity, or this cast throws; getOwnerActivity later supplies
		// the input method service.
		setOwnerActivity((Activity)context);
		setContentView(layoutID);
		initControls();
	}
	
	public YGNicknameDialog(Context context, View contentView) {
		super(context, R.style.PopupDialog);
		setOwnerActivity((Activity)context);
		setContentView(contentView);
		initControls();
	}
	
	public YGNicknameDialog(Context context) {
		this(context, R.layout.nickname_prompt);
	}
	
	private void initControls() {

		ImageButton btn = (ImageButton) findViewById(R.id.btn_done);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The parent cast assumes the button sits directly inside a RelativeLayout;
				// sibling views are then found through that layout.
				RelativeLayout dlg = (RelativeLayout) v.getParent();
				EditText et = (EditText) dlg.findViewById(R.id.et_nickname);
				String nickname = et.getText().toString();

				nickname = nickname.trim();
				// Writing the trimmed text back means a rejected entry such as "  ab  " is shown
				// as "ab", so the player sees the length that was checked.
				et.setText(nickname);
				int len = (nickname==null) ? 0 : nickname.length();
				if(len<Player.NICKNAME_MIN_CHARS || len>Player.NICKNAME_MAX_CHARS) {
					// error, length not valid
					dlg.findViewById(R.id.iv_nickname_error).setVisibility(View.VISIBLE);
					// The dialog stays open and the listener is not called, so the player must
					// correct the entry.
					return;
				}
				
				// report event log
				YGLogManager.getInstance().addLog("nickname.prompt.ok", "", System.currentTimeMillis());

				if(mlistenerNickname != null)
					mlistenerNickname.onConfirmed(nickname);
				dismiss();
			}
		});

		// Together with the key listener below, which consumes back and search, this leaves the
		// done button as the only way out.
		setCancelable(false);
		setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				return false;
			}
		});
		
		EditText et = (EditText) findViewById(R.id.et_nickname);
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				EditText et = (EditText) v;
				RelativeLayout dlg = (RelativeLayout) v.getParent();
				// Same trimmed-length rule as the done button, but here it only toggles the error
				// icon and never closes the dialog.
				int len = et.getText().toString().trim().length();
				if(len<Player.NICKNAME_MIN_CHARS || len>Player.NICKNAME_MAX_CHARS)
					dlg.findViewById(R.id.iv_nickname_error).setVisibility(View.VISIBLE);
				else
					dlg.findViewById(R.id.iv_nickname_error).setVisibility(View.INVISIBLE);
				
				InputMethodManager imm = (InputMethodManager) getOwnerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow (v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				imm.hideSoftInputFromWindow (v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// Returning true consumes the editor action, so the keyboard's own default action
				// does not also run.
				return true;
			}
		});
        
		et.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				EditText et = (EditText) v;
				RelativeLayout dlg = (RelativeLayout) v.getParent();
				// The event's action is not checked, so this runs for both key down and key up; on
				// key down the text may not yet include the new character.
				int len = et.getText().toString().trim().length();
				if(len<Player.NICKNAME_MIN_CHARS || len>Player.NICKNAME_MAX_CHARS)
					dlg.findViewById(R.id.iv_nickname_error).setVisibility(View.VISIBLE);
				else
					dlg.findViewById(R.id.iv_nickname_error).setVisibility(View.INVISIBLE);
				// Returning false lets the key reach the EditText, so typing still changes the
				// text.
				return false;
			}
		});
	}

	public void setNicknameListener(OnNicknameListener l) {
		mlistenerNickname = l;
	}
}
