/*
 * Shows a dialog listing a contact's phone numbers or email addresses, with one button per entry.
 * Pressing a button reports that entry's value to the OnBtnPressedListener and dismisses the
 * dialog. init must run before setName or setListData, since it looks up the list and title views
 * those methods use. setListData converts contact items into title and data pairs and hands them
 * to a ContactArrayAdapter, whose binder fills each row.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.ContactArrayAdapter;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.NativeContact;

import java.util.ArrayList;

public class InviteDialog extends YGDialog {

	private OnBtnPressedListener mOnBtnPressedListener = null;
	private ListView mListView = null;
	private TextView mTitle = null;
	private int mItemLayout = R.layout.invite_popup_item;
	private Context mContext = null;

	public InviteDialog(Context context) {
		super(context, R.layout.invite_popup);
		mContext = context;
		// The back key and touches outside the dialog do not cancel it.
		setCancelable(false);
	}
	
	@Override
	public void init() {
		mListView = (ListView) findViewById(R.id.lv_selection);
		mListView.setDividerHeight(0);
		mListView.setItemsCanFocus(true);
		mTitle = (TextView) findViewById(R.id.tv_name);
		super.init();
	}
	
	public void setName(String name) {
		mTitle.setText(name);
	}
	
	public void setListData(ArrayList<? extends Object> items) {

		ArrayList<SelectListItem> listItems = new ArrayList<SelectListItem>();
		// Only NativeContact.PhoneItem and EmailItem become rows; items of any other type are
		// skipped. Titles come from the TYPE_LABEL string resource via the owner activity, which
		// must have been set on the dialog.
		for (Object item : items) {
			SelectListItem listItem = new SelectListItem();
			if (item instanceof NativeContact.PhoneItem) {
				String title = getOwnerActivity().getResources().getString(((NativeContact.PhoneItem) item).TYPE_LABEL);
				listItem.setTitle(title);
				listItem.setData(((NativeContact.PhoneItem) item).NUMBER);
				listItems.add(listItem);
				
			} else if (item instanceof NativeContact.EmailItem) {
				String title = getOwnerActivity().getResources().getString(((NativeContact.EmailItem) item).TYPE_LABEL);
				listItem.setTitle(title);
				listItem.setData(((NativeContact.EmailItem) item).ADDRESS);
				listItems.add(listItem);
			}
		}
		
		ContactArrayAdapter adapter = new ContactArrayAdapter((YGApplication) mContext.getApplicationContext(), listItems, mItemLayout);
		adapter.setViewBinder(new ContactArrayAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data) {
				boolean ret = false;
				if (data instanceof SelectListItem) {
					final SelectListItem item = (SelectListItem) data;

					String title = item.getTitle();
					String itemData = item.getData();

					TextView textView =  (TextView) view.findViewById(R.id.tv_btn_text);
					// Row text is the title, a space, then the value, so title T with data D reads
					// "T D".
					textView.setText(title + " " +itemData);

					ImageButton button =  (ImageButton) view.findViewById(R.id.btn_item);
					button.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							// The listener gets the row's number or address before the dialog is
							// dismissed.
							fireOnBtnPressed(item.getData());
							dismiss();
						}
					});
					ret = true;
				}
				return ret;
			}
		});
		
		mListView.setAdapter(adapter);
		
	}
	
	public ListView getListView() {
		return mListView;
	}
	
	private void fireOnBtnPressed(String data) {
		if (mOnBtnPressedListener != null) {
			mOnBtnPressedListener.buttonPressed(data);
		}
	}

	public void setOnBtnPressedListener(OnBtnPressedListener listener) {
		mOnBtnPressedListener = listener;
	}

	public interface OnBtnPressedListener {
		public void buttonPressed(String data);
	}

	/**
	 * Non-static inner class, so each instance is tied to an InviteDialog; it holds one row's
	 * label and value.
	 */
	public class SelectListItem {
		private String TITLE = null;
		private String DATA = null;

		public String getTitle() {
			return TITLE;
		}

		public void setTitle(String title) {
			this.TITLE = title;
		}

		public String getData() {
			return DATA;
		}
		
		public void setData(String data) {
			this.DATA = data;
		}
	}
}
