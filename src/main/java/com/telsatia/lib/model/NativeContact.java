/*
 * Wraps one Android contact: its id, display name, phone flag and lookup key come from the
 * caller's cursor row, while phones, e-mails, photo and structured names each need their own
 * provider query. Getters run those queries lazily through lazyLoad helpers that query only while
 * the cached value is null or empty, and passing lazyLoad false loads phones, e-mails and photo at
 * construction instead. All queries use the ContentResolver kept from the constructor, and toJSON
 * reads through the same lazy getters.
 */
package com.telsatia.lib.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.telsatia.lib.R;
import com.telsatia.lib.ws.model.ContactObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class NativeContact implements Cloneable {
	
	private String mValue= "";
	private String mDisplayName;
	private String mFirstName;
	private String mLastName;
	private long mContactId;
	private boolean mHasPhoneNumber;
	private boolean mHasEmailAddress;
	/**
	 * Stays null until loadPhoto decodes an image, so for a contact without a photo each getPhoto
	 * call queries again.
	 */
	private Bitmap mPhoto;
	/**
	 * Both lists are only appended to by the load methods; the lazy helpers treat an empty list as
	 * not yet loaded.
	 */
	private ArrayList<PhoneItem> mNumberList = new ArrayList<PhoneItem>();
	private ArrayList<NativeContact.EmailItem> mEmailList = new ArrayList<NativeContact.EmailItem>();
	/**
	 * Stays null when the constructor got a null resolver or cursor, which turns every load method
	 * into a no-op.
	 */
	private ContentResolver mContentResolver = null;
	private String mLookupKey;

	public NativeContact(ContentResolver cr, Cursor cursor) {
		 this(cr, cursor, true);
	}

    public NativeContact(ContentResolver cr, Cursor cursor, boolean lazyLoad) {
    	if (cr == null || cursor == null) {
    		return;
    	}
    	
    	int index;
    	mContentResolver = cr;
    	
    	// getColumnIndex returns -1 when the cursor lacks a column, so each field is read only if
    	// present; a missing HAS_PHONE_NUMBER column leaves the flag false, which later stops
    	// loadPhoneNumbers from querying.
    	index = cursor.getColumnIndex(ContactsContract.Contacts._ID);
    	if (index > -1) {
    		this.setContactId(cursor.getLong(index));
    	}
    	
    	index = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
    	if (index > -1) {
    		this.setDisplayName(cursor.getString(index));
    	}
    	
    	index = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
    	if (index > -1) {
    		this.setHasPhoneNumber((cursor.getInt(index) > 0));
    	}
    	
    	index = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
    	if (index > -1) {
    		this.setLookupKey(cursor.getString(index));
    	}
    	
    	// Names are not part of eager loading and still load on first getFirstName or getLastName.
    	if (!lazyLoad) {
    		loadPhoneNumbers();
    		loadEmails();
    		loadPhoto();
    	}
    	
	}
    
    /**
     * Reads this contact's e-mail addresses from the contacts provider.
     * This may be costly as it queries the database.
     */
	@SuppressWarnings("deprecation")
	public void loadEmails() {
    	if (mContentResolver == null) {
    		return;
    	}
    	
    	String email;
    	int typeId;
        String[] projection = null;
        String selection = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(this.getContactId())};
        String sortOrder = null;
        Cursor curEmails = mContentResolver.
        		query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
        				projection, 
        				selection, 
        				selectionArgs, 
        				sortOrder);
        
        // Each row is appended to mEmailList; the lazy helper runs this method only while that
        // list is empty.
        while (curEmails.moveToNext()) {
    		email = curEmails.getString(curEmails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            typeId = curEmails.getInt(curEmails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
            EmailItem tmp = new EmailItem();
            tmp.ADDRESS = email;
            tmp.TYPE = typeId;
            // E-mail types have their own label table.
            tmp.TYPE_LABEL = ContactsContract.CommonDataKinds.Email.getTypeLabelResource(typeId);
            mEmailList.add(tmp);
        }
        curEmails.close();
    	
        // The flag is only raised here, never lowered, so a contact with no e-mail keeps the
        // default false.
        if (mEmailList.size() > 0) {
        	this.setHasEmailAddress(true);
        }
        
    }
	
	/**
	 * Reads this contact's photo from the contacts provider.
	 * This may be costly as it queries the database.
	 */
	public void loadPhoto() {
		if (mContentResolver == null) {
			return;
		}
		
		Uri uri  = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, this.getContactId());
		// A null stream means no photo, leaving mPhoto null; a close failure after decoding is
		// ignored.
		InputStream input =	ContactsContract.Contacts.openContactPhotoInputStream(
					mContentResolver, uri);
		if (input != null) {
			mPhoto = BitmapFactory.decodeStream(input);
			try {
				input.close();
			} catch (IOException e) {
			}
	    }
			
	}
	
	/**
	 * Reads this contact's phone numbers from the contacts provider.
	 * This may be costly as it queries the database.
	 */
	@SuppressWarnings("deprecation")
	public void loadPhoneNumbers() {
    	if (mContentResolver == null) {
    		return;
    	}
    	
    	String number;
        int type;
        String[] projection = null;
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(this.getContactId())};
        String sortOrder = null;
        // The query runs only when the cursor reported phone numbers.
        if (this.hasPhoneNumber()) {
            Cursor curPhones = mContentResolver.
            		query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    		projection, 
                    		selection, 
                    		selectionArgs,
                    		sortOrder);
            while (curPhones.moveToNext()) {
            	number = curPhones.getString(curPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                type = curPhones.getInt(curPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                PhoneItem tmp = new PhoneItem();
                // Numbers are stored as reformatted by getFormattedNumber, and labels come from
                // this class's own mapping rather than the platform's.
                tmp.NUMBER = getFormattedNumber(number);
                tmp.TYPE = type;
                tmp.TYPE_LABEL = getTypeLabelResource(type);
                mNumberList.add(tmp);
            }
            curPhones.close();
    	}
		
	}
	
	private void lazyLoadPhoto() {
		if (mPhoto == null) {
			loadPhoto();
		}
	}
	
	private void lazyLoadPhoneNumbers() {
		// An empty list counts as unloaded, so a contact with no numbers calls loadPhoneNumbers on
		// every access; the hasPhoneNumber check there keeps that from querying.
		if (mNumberList == null || mNumberList.size() == 0) {
			loadPhoneNumbers();
		}
	}
	
	private void lazyLoadEmails() {
		// E-mail loading has no such flag, so for a contact without addresses every e-mail getter
		// runs the query again.
		if (mEmailList == null || mEmailList.size() == 0) {
			loadEmails();
		}
	}

	/**
	 * @return the mContactId
	 */
	public long getContactId() {
		return mContactId;
	}
	/**
	 * @param mContactId the mContactId to set
	 */
	public void setContactId(long mContactId) {
		this.mContactId = mContactId;
	}
	/**
	 * @return the display name
	 */
	public String getDisplayName() {
		return mDisplayName;
	}
	/**
	 * @param mName the display name to set
	 */
	public void setDisplayName(String mName) {
		this.mDisplayName = mName;
	}
	/**
	 * Set the lookup key used by this contact
	 */
	public void setLookupKey(String lookupKey) {
		this.mLookupKey = lookupKey;
	}
	/**
	 * Gets the lookup key used by this contact
	 */
	public String getLookupKey() {
		return this.mLookupKey;
	}
	/**
	 * @return the mHasEmailAddress
	 */
	public boolean hasEmailAddress() {
		// The flag is set as a side effect of the lazy load, so this getter can cost a provider
		// query.
		this.lazyLoadEmails();
		return mHasEmailAddress;
	}
	/**
	 * @param mHasEmailAddress the mHasEmailAddress to set
	 */
	public void setHasEmailAddress(boolean mHasEmailAddress) {
		this.mHasEmailAddress = mHasEmailAddress;
	}
	/**
	 * @return true if the this contact has phone numbers.
	 */
	public boolean hasPhoneNumber() {
		return mHasPhoneNumber;
	}
	/**
	 * @param mHasPhoneNumber the mHasPhoneNumber to set
	 */
	public void setHasPhoneNumber(boolean mHasPhoneNumber) {
		this.mHasPhoneNumber = mHasPhoneNumber;
	}
	/**
	 * @return the mPhoto in Bitmap format
	 */
	public Bitmap getPhoto() {
		this.lazyLoadPhoto();
		return mPhoto;
	}
	
	/**
	 * Only the first structured-name row is used.
	 */
	private void loadNames() {
		if (mContentResolver == null) {
			return;
		}
		
        String[] projection = null;
        // The mime type is inlined as a quoted literal while the id is bound, limiting rows to
        // this contact's structured-name data; if none match, both names stay null.
        String selection = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " +
        		ContactsContract.Data.MIMETYPE + " = '" + 
        			ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'"; 
        String[] selectionArgs = new String[]{String.valueOf(this.getContactId())};
        String sortOrder = null;
        Cursor curName = mContentResolver.
        		query(ContactsContract.Data.CONTENT_URI, 
        				projection, 
        				selection, 
        				selectionArgs, 
        				sortOrder);
        if (curName.moveToFirst()) {
        	mFirstName = curName.getString(curName.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        	mLastName = curName.getString(curName.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
        }
        curName.close();
	}
	
	private void lazyLoadNames() {
		// Queries again while both names are null, including after a load that found none; setting
		// either name first stops the load.
		if (mFirstName == null && mLastName == null) {
			loadNames();
		}
	}
	
	public String getFirstName() {
		lazyLoadNames();
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		this.mFirstName = firstName;
	}

	public String getLastName() {
		lazyLoadNames();
		return mLastName;
	}

	public void setLastName(String lastName) {
		this.mLastName = lastName;
	}

	public ArrayList<PhoneItem> getNumberList() {
		this.lazyLoadPhoneNumbers();
		return mNumberList;
	}

	public ArrayList<EmailItem> getEmailList() {
		this.lazyLoadEmails();
		return mEmailList;
	}
	
	public void setValue(String value) {
		this.mValue = value;
	}
	
	public String getValue() {
		return this.mValue;
	}
	
	/**
	 * Returns a new list holding the same PhoneItem objects whose raw provider type matches; no
	 * match gives an empty list.
	 */
	public ArrayList<PhoneItem> getNumberListByType(int type) {
		ArrayList<PhoneItem> tmp = new ArrayList<NativeContact.PhoneItem>();
		
		this.lazyLoadPhoneNumbers();
		
		for (PhoneItem phone : mNumberList) {
			if (phone.TYPE == type) {
				tmp.add(phone);
			}
		}
		
		return tmp;
	}
	
	public ArrayList<EmailItem> getEmailListByType(int type) {
		ArrayList<EmailItem> tmp = new ArrayList<NativeContact.EmailItem>();
		
		this.lazyLoadEmails();
		
		for (EmailItem email : mEmailList) {
			if (email.TYPE == type) {
				tmp.add(email);
			}
		}
		
		return tmp;
	}
	
	/**
	 * Return a Quasi JSON Object with just the necessary attributes,
	 * or null if the contact has neither phone numbers nor e-mails
	 */
	public final JSONObject toJSON() {
		// The getters below can each run a lazy query, so one call may query names, phones and
		// e-mails.
		ContactObject jsonContact = new ContactObject(new JSONObject());
		boolean valid = false;
		
		jsonContact.setDisplayName(this.getDisplayName());
		jsonContact.setFirstName(this.getFirstName());
		jsonContact.setLastName(this.getLastName());
		
		//Collect phones
		for (PhoneItem phone : getNumberList()) {
			// Phone types are sent as the decimal string of the raw provider constant; e-mails
			// carry only the address.
			jsonContact.addPhoneNumber(phone.NUMBER, String.valueOf(phone.TYPE));
			valid = true;
		}
		
		//Collect emails
		for (EmailItem email : getEmailList()) {
			jsonContact.addEmail(email.ADDRESS);
			valid = true;
		}
		
		return valid ? jsonContact.toJSON() : null;
	}
	
	/**
	 * Clones the Contact without deep cloning inner attributes
	 */
	@Override
	public Object clone() {
		try {
			// The copy shares both lists, the photo and the resolver, so phones or e-mails loaded
			// through either object appear in both.
			return super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new Error("This should not occur!");
		}
	}
	
	/**
	 * Clones the Contact along with copies of its phone and e-mail lists
	 */
	@SuppressWarnings("unchecked")
	public Object deepClone() {
		NativeContact clone = null;
		
		try {
			clone = (NativeContact) super.clone();
			// ArrayList.clone copies only the list, so the clone can add or remove entries on its
			// own while the PhoneItem and EmailItem objects stay shared.
			clone.mEmailList = (ArrayList<EmailItem>) clone.mEmailList.clone();
			clone.mNumberList = (ArrayList<PhoneItem>) clone.mNumberList.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new Error("This should not occur!");
		}
		
		return clone;
	}
	
	// Strips non-digits and formats 10/11 digit numbers as XXX-XXX-XXXX
	private String getFormattedNumber(String number)
	{
		if(number == null || number.length() == 0){
			return number;
		}
	
		String phoneNumber = number;
		// Example: "1 (555) 123-4567" becomes "15551234567", 11 digits; the loop from index 1
		// drops the leading digit and adds dashes after indices 3 and 6, giving "555-123-4567".
		// Ten digits such as "555.123.4567" get dashes after indices 2 and 5 with the same result;
		// other lengths return bare digits, and text with no digits becomes empty.
		phoneNumber = phoneNumber.replaceAll("[^0-9]+", "");
		
		int l = phoneNumber.length();
		StringBuilder fixedNumber = new StringBuilder();
	
		if(l == 11){
			for(int i = 1; i < l; i++){
				fixedNumber.append(phoneNumber.charAt(i));
				if(i == 3 || i == 6){
					fixedNumber.append("-");
				}
			}
		}else if(l == 10){
			for(int i = 0; i < l; i++){
				fixedNumber.append(phoneNumber.charAt(i));
				if(i == 2 || i == 5){
					fixedNumber.append("-");
				}
			}
		}else
			fixedNumber.append(phoneNumber);
	
		return fixedNumber.toString();
	}
	
	protected int getTypeLabelResource(Integer type) {
		// Null maps like TYPE_OTHER, and any unlisted type, custom ones included, gets
		// call_custom; loadPhoneNumbers passes a boxed int, so the null branch is not reached from
		// there.
		return type == null ? R.string.call_other :
			type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME ? R.string.call_home :
				type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE ? R.string.call_mobile :
					type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK ? R.string.call_work :
						type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK ? R.string.call_fax_work :
							type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME ? R.string.call_fax_home :
								type == ContactsContract.CommonDataKinds.Phone.TYPE_PAGER ? R.string.call_pager :
									type == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER ? R.string.call_other :
										type == ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK ? R.string.call_callback :
											type == ContactsContract.CommonDataKinds.Phone.TYPE_CAR ? R.string.call_car :
												type == ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN ? R.string.call_company_main :
													type == ContactsContract.CommonDataKinds.Phone.TYPE_ISDN ? R.string.call_isdn :
														type == ContactsContract.CommonDataKinds.Phone.TYPE_MAIN ? R.string.call_main :
															type == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX ? R.string.call_other_fax :
																type == ContactsContract.CommonDataKinds.Phone.TYPE_RADIO ? R.string.call_radio :
																	type == ContactsContract.CommonDataKinds.Phone.TYPE_TELEX ? R.string.call_telex :
																		type == ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD ? R.string.call_tty_tdd :
																			type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE ? R.string.call_work_mobile :
																				type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER ? R.string.call_work_pager :
																					type == ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT ? R.string.call_assistant :
																						type == ContactsContract.CommonDataKinds.Phone.TYPE_MMS ? R.string.call_mms :
																							R.string.call_custom;
    }
	
	/**
	 * Non-static, so each item keeps a reference to its NativeContact; TYPE is the raw provider
	 * type and TYPE_LABEL a string resource id.
	 */
	public class PhoneItem {
		
		public String NUMBER;
		public int TYPE;
		public int TYPE_LABEL;
		
	}
	
	/**
	 * ADDRESS is stored as read, and TYPE_LABEL is the platform's label resource, not one of this
	 * app's strings.
	 */
	public class EmailItem {
		
		public String ADDRESS;
		public int TYPE;
		public int TYPE_LABEL;
		
	}

}
