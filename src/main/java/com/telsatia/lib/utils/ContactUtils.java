package com.telsatia.lib.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.telsatia.lib.model.NativeContactArray;

import java.util.HashSet;

/**
 * Reads the phone's contacts for the invite screen and the contacts upload.
 */
public final class ContactUtils {

	private static final String[] CONTACT_PROJECTION = new String[] {
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.Contacts.HAS_PHONE_NUMBER,
		ContactsContract.Contacts.LOOKUP_KEY
	};

	private ContactUtils() {}

	/**
	 * Number of contacts with at least one e-mail address.
	 */
	public static int getOnlyContactsWithEmailCount(Context context) {
		Cursor cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID }, null, null, null);
		if (cur == null) {
			return 0;
		}
		HashSet<Long> ids = new HashSet<Long>();
		while (cur.moveToNext()) {
			ids.add(cur.getLong(0));
		}
		cur.close();
		return ids.size();
	}

	/**
	 * Number of contacts flagged as having a phone number.
	 */
	public static int getOnlyContactsWithNumberCount(Context context) {
		Cursor cur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID },
				ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?", new String[] { "1" }, null);
		if (cur == null) {
			return 0;
		}
		int count = cur.getCount();
		cur.close();
		return count;
	}

	/**
	 * All contacts, ordered by display name.
	 */
	public static NativeContactArray createContactsArray(Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECTION, null, null,
				ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		NativeContactArray contacts = new NativeContactArray(cr, cur);
		if (cur != null) {
			cur.close();
		}
		return contacts;
	}
}
