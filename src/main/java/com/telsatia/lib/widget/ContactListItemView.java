package com.telsatia.lib.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGInviteActivity;
import com.telsatia.lib.model.NativeContact;

import java.util.ArrayList;

/**
 * A row of the invite list: photo, name, the chosen number or e-mail, and a check button. A tap
 * checks or unchecks the row in its ContactListView; a contact with several numbers or e-mails
 * for the current task is first asked which one through an InviteDialog.
 */
public class ContactListItemView extends RelativeLayout implements Checkable {

	private AsyncImageView mPhotoView;
	private TextView mDisplayNameView;
	private TextView mSubDataView;
	private InviteSelectImageButton mCheckButton;
	private NativeContact mContact;

	public ContactListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Looks up the row's views and clears what an earlier binding left.
	 */
	public void init() {
		mPhotoView = (AsyncImageView) findViewById(R.id.iv_photo);
		mDisplayNameView = (TextView) findViewById(R.id.tv_display_name);
		mSubDataView = (TextView) findViewById(R.id.tv_display_subdata);
		mCheckButton = (InviteSelectImageButton) findViewById(R.id.btn_add_check);
		mContact = null;
		mDisplayNameView.setText(null);
		mSubDataView.setText(null);
		mPhotoView.setImageResource(R.drawable.avatar_none);

		OnClickListener toggle = new OnClickListener() {
			public void onClick(View v) {
				onRowClicked();
			}
		};
		setOnClickListener(toggle);
		mCheckButton.setOnClickListener(toggle);
	}

	public void setContactInfo(NativeContact contact) {
		mContact = contact;
		mDisplayNameView.setText(contact.getDisplayName());
		Bitmap photo = contact.getPhoto();
		if (photo != null) {
			mPhotoView.setImageBitmap(photo);
		}
		showSubData();
	}

	public TextView getDisplayNameView() {
		return mDisplayNameView;
	}

	public AsyncImageView getPhotoView() {
		return mPhotoView;
	}

	public boolean isChecked() {
		return mCheckButton != null && mCheckButton.isChecked();
	}

	public void setChecked(boolean checked) {
		if (mCheckButton != null) {
			mCheckButton.setChecked(checked);
		}
	}

	public void toggle() {
		setChecked(!isChecked());
	}

	private int getCurrentTask() {
		Activity activity = getListView().getActivity();
		return (activity instanceof YGInviteActivity) ? ((YGInviteActivity) activity).getCurrentTask()
				: YGInviteActivity.ARG_NO_TASK;
	}

	private ContactListView getListView() {
		return (ContactListView) getParent();
	}

	/**
	 * The chosen value, else the contact's first number or e-mail for the current task. A row is
	 * bound before its list attaches it, so the task is read once the row is in its list.
	 */
	private void showSubData() {
		if (!(getParent() instanceof ContactListView)) {
			final NativeContact contact = mContact;
			post(new Runnable() {
				public void run() {
					if (mContact == contact && getParent() instanceof ContactListView) {
						showSubData();
					}
				}
			});
			return;
		}
		String value = mContact.getValue();
		if (value == null || value.length() == 0) {
			value = null;
			int task = getCurrentTask();
			if (task == YGInviteActivity.ARG_LOAD_SMS && mContact.getNumberList().size() > 0) {
				value = mContact.getNumberList().get(0).NUMBER;
			} else if (task == YGInviteActivity.ARG_LOAD_EMAIL && mContact.getEmailList().size() > 0) {
				value = mContact.getEmailList().get(0).ADDRESS;
			}
		}
		mSubDataView.setText(value);
	}

	private void onRowClicked() {
		final ContactListView list = getListView();
		final int position = list.getPositionForView(this);
		if (position == AdapterView.INVALID_POSITION) {
			return;
		}
		boolean check = !list.isItemChecked(position);
		if (!check) {
			if (mContact != null) {
				mContact.setValue("");
			}
			list.setItemChecked(position, false);
			Activity activity = list.getActivity();
			if (activity instanceof YGInviteActivity) {
				((YGInviteActivity) activity).getSelectAllBtn().reset();
			}
			return;
		}

		ArrayList<? extends Object> choices = null;
		if (mContact != null) {
			int task = getCurrentTask();
			if (task == YGInviteActivity.ARG_LOAD_SMS) {
				choices = mContact.getNumberList();
			} else if (task == YGInviteActivity.ARG_LOAD_EMAIL) {
				choices = mContact.getEmailList();
			}
		}
		if (choices != null && choices.size() > 1) {
			final NativeContact contact = mContact;
			InviteDialog dialog = new InviteDialog(list.getActivity());
			dialog.init();
			dialog.setName(contact.getDisplayName());
			dialog.setListData(choices);
			dialog.setOnBtnPressedListener(new InviteDialog.OnBtnPressedListener() {
				public void buttonPressed(String data) {
					contact.setValue(data);
					list.setItemChecked(position, true);
					if (mContact == contact) {
						showSubData();
					}
				}
			});
			dialog.show();
			return;
		}
		list.setItemChecked(position, true);
	}
}
