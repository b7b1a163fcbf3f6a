/*
 * Popup dialog listing device accounts for a single choice; the caller reads the outcome after it
 * closes. Next dismisses only when an account is checked, Close cancels and clears the choice, and
 * the link button dismisses with the choice cleared. A null getSelectedAccount together with
 * isCanceled false therefore marks the link path.
 */
package com.telsatia.lib.widget;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.telsatia.lib.R;

public class SelectGoogleAccountDialog extends Dialog {
	private static final int mLayout =
			R.layout.nuf_select_google_account;
	private ListView mAccountList = null;
	private RelativeLayout mNoAccountView = null;
	private ImageButton mCloseBtn = null;
	private ImageButton mNextBtn = null;
	private ImageButton mLinkBtn = null;
	
	private LayoutInflater mInflater = null;
	private ArrayAdapter<Account> mAdapter = null;
	private Account[] mAccounts = null;
	private boolean mIsCanceled = false;
	
	public SelectGoogleAccountDialog(
			Context context, Account[] accounts) {
		super(context, R.style.PopupDialog);
		// The context must be an Activity, because the cast fails otherwise; accounts must not be
		// null, because init reads its length.
		setOwnerActivity((Activity) context);
		setContentView(mLayout);
		
		mAccounts = accounts;
		mInflater = LayoutInflater.from(context);
		init();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
    
    @Override
	protected void onStop() {
		super.onStop();
	}
	
    @Override
	public void cancel() {
		mAccountList.clearChoices();
		mIsCanceled = true;
		super.cancel();
	}
	
	public boolean isCanceled() {
		return mIsCanceled;
	}
	
	public Account getSelectedAccount() {
		Account account = null;
		
		// getCheckedItemPosition gives -1 when nothing is checked, which yields null.
		int pos = mAccountList.getCheckedItemPosition();
		if (pos > -1) {
			account = (Account) mAccountList
					.getAdapter()
					.getItem(pos);
		}
		
		return account;
	}
	
	public void init() {
		final int accountLen = mAccounts.length;
		mNoAccountView =
				(RelativeLayout) findViewById(R.id.grp_no_accounts);
		
		mAdapter = new ArrayAdapter<Account>(
				getOwnerActivity(), 
				R.layout.nuf_select_google_account_item, mAccounts) {
			@Override
			public View getView(int position, View convertView, 
					ViewGroup parent) {
				// Rows are inflated as SelectGoogleAccountItem unless the recycled view already is
				// one, and each row shows the account's name.
				SelectGoogleAccountItem row;
				
				if ((null == convertView) || !(convertView instanceof SelectGoogleAccountItem)) {
					row = (SelectGoogleAccountItem) mInflater.inflate(
							R.layout.nuf_select_google_account_item,
							null);
				} else {
					row = (SelectGoogleAccountItem) convertView;
				}
				
				Account item = getItem(position);
				row.setText(item.name);
				
				return row;
			}
		};
		
		mAccountList =
				(ListView) findViewById(R.id.lv_account_list);
		// show the empty-state view when there are no accounts
		if (accountLen < 1) {
			mAccountList.setVisibility(View.INVISIBLE);
			mNoAccountView.setVisibility(View.VISIBLE);
		}
		mAccountList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mAccountList.setAdapter(mAdapter);
		mAccountList.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// Any click checks an item in single-choice mode, so Next becomes usable.
				mNextBtn.setEnabled(true);
			}
		});
		
		mCloseBtn = (ImageButton) findViewById(R.id.btn_close);
		mCloseBtn.setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		mNextBtn = (ImageButton) findViewById(R.id.btn_gmail_next);
		mNextBtn.setEnabled(false);
		mNextBtn.setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses only when an account is checked; either way Next is disabled until
				// another item is clicked.
				Account acc = getSelectedAccount();
				if (null != acc) {
					dismiss();
				}
				
				mNextBtn.setEnabled(false);
			}
		});
		
		mLinkBtn = (ImageButton) findViewById(R.id.btn_link_account);
		mLinkBtn.setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the choice leaves getSelectedAccount null, while isCanceled stays false
				// because dismiss does not go through cancel.
				mAccountList.clearChoices();
				dismiss();
			}
		});
	}
}
