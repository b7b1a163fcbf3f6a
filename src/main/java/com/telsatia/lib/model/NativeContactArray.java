/*
 * Holds NativeContact objects built from a contacts cursor and lets callers narrow them to those
 * with e-mail or phone numbers. Although it extends ArrayList, its overridden list methods ignore
 * the inherited storage and act on whichever of two lists getCurrentInstance picks: the filtered
 * list while a filter is active, otherwise the core list. A filter call builds the filtered list
 * by adding shallow clones through add, which already targets the new list, and clearFilters
 * returns to the core list. toJSON walks the current list and keeps only contacts that produce
 * JSON.
 */
package com.telsatia.lib.model;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

/* *
 * NOTE 0: This class should be used as a list to iterate through elements, no to read
 * attributes from different Contacts.
 * 
 * NOTE 1: This class does not know if the data set is ordered, so it's clients job
 * to order the data properly and manage their cursor correctly.
 * Also, this class does not close cursors.   
 */

public class NativeContactArray extends ArrayList<NativeContact>{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Receives contacts only while no filter is active; filtered clones never land here.
	 */
	ArrayList<NativeContact> mCoreData = null;
	ArrayList<NativeContact> mFilteredData = null;
	
	public NativeContactArray() {
		mCoreData = new ArrayList<NativeContact>();
	}
	
	public NativeContactArray(ContentResolver cr, Cursor cursor) {
		mCoreData = new ArrayList<NativeContact>();
		
		if (cr != null && cursor != null) {
			// The caller's cursor position is restored after walking from the first row, and each
			// contact reads only its own row, loading the rest lazily.
			int curPos = cursor.getPosition();
			
			try {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					this.add(new NativeContact(cr, cursor));
					cursor.moveToNext();
				}
				cursor.moveToPosition(curPos);
			}
			catch(Exception e) {}
		}
	}
	
	public void filterByEmail() {
		mFilteredData = new ArrayList<NativeContact>();
		// hasEmailAddress runs each contact's e-mail query; the shallow clones share lists with
		// the core contacts, so those loads carry over.
		for (NativeContact contact : mCoreData) {
			if (contact.hasEmailAddress()) {
				NativeContact clonedContact = (NativeContact)contact.clone();
				this.add(clonedContact);
			}
		}
	}
	
	public void filterByNumber() {
		mFilteredData = new ArrayList<NativeContact>();
		for (NativeContact contact : mCoreData) {
			// Uses the cursor flag, so no query runs.
			if (contact.hasPhoneNumber()) {
				NativeContact clonedContact = (NativeContact)contact.clone();
				this.add(clonedContact);
			}
		}
	}
	
	public void clearFilters() {
		// The filtered list, with any adds or removes made to it, is discarded; the core list
		// never saw them.
		mFilteredData = null;
	}
	
	private ArrayList<NativeContact> getCurrentInstance() {
		return (mFilteredData != null) ? mFilteredData : mCoreData;
	}
	
	/* List operations below delegate to the current backing list */

	@Override
	public boolean add(NativeContact obj) {
		return this.getCurrentInstance().add(obj);
	}

	@Override
	public void add(int index, NativeContact obj) {
		this.getCurrentInstance().add(index, obj);
	}

	@Override
	public boolean addAll(Collection<? extends NativeContact> obj) {
		return this.getCurrentInstance().addAll(obj);
	}

	@Override
	public boolean addAll(int index, Collection<? extends NativeContact> obj) {
		return this.getCurrentInstance().addAll(index, obj);
	}

	@Override
	public void clear() {
		this.getCurrentInstance().clear();
	}

	@Override
	public Object clone() {
		// Returns a plain ArrayList copy of the current list, not a NativeContactArray; the
		// contacts inside are shared.
		return this.getCurrentInstance().clone();
	}

	@Override
	public boolean contains(Object o) {
		return this.getCurrentInstance().contains(o);
	}

	@Override
	public void ensureCapacity(int minCap) {
		this.getCurrentInstance().ensureCapacity(minCap);
	}

	@Override
	public NativeContact get(int index) {
		return this.getCurrentInstance().get(index);
	}

	@Override
	public Iterator<NativeContact> iterator() {
		return this.getCurrentInstance().iterator();
	}

	@Override
	public ListIterator<NativeContact> listIterator() {
		return this.getCurrentInstance().listIterator();
	}

	@Override
	public ListIterator<NativeContact> listIterator(int index) {
		return this.getCurrentInstance().listIterator(index);
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash follow the current list, so they change when a filter is applied or
		// cleared.
		return this.getCurrentInstance().equals(o);
	}

	@Override
	public int hashCode() {
		return this.getCurrentInstance().hashCode();
	}

	@Override
	public String toString() {
		return this.getCurrentInstance().toString();
	}

	@Override
	public int indexOf(Object o) {
		return this.getCurrentInstance().indexOf(o);
	}

	@Override
	public boolean isEmpty() {
		return this.getCurrentInstance().isEmpty();
	}

	@Override
	public int lastIndexOf(Object o) {
		return this.getCurrentInstance().lastIndexOf(o);
	}

	@Override
	public NativeContact remove(int index) {
		return this.getCurrentInstance().remove(index);
	}

	@Override
	public boolean remove(Object o) {
		return this.getCurrentInstance().remove(o);
	}

	@Override
	public NativeContact set(int index, NativeContact obj) {
		return this.getCurrentInstance().set(index, obj);
	}

	@Override
	public int size() {
		return this.getCurrentInstance().size();
	}

	@Override
	public Object[] toArray() {
		return this.getCurrentInstance().toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return this.getCurrentInstance().toArray(a);
	}

	@Override
	public void trimToSize() {
		this.getCurrentInstance().trimToSize();
	}
	
	public void add(ContentResolver cr, Cursor cursor) {
		if (cr != null && cursor != null) {
			// Reads only the cursor's current row and does not move the cursor.
			this.add(new NativeContact(cr, cursor));
		}
	}
	
	public final JSONArray toJSON() {
		JSONArray jsonArray = new JSONArray();
		JSONObject obj;
		
		for (int i = 0; i < this.size(); i++) {
			// Each toJSON may query the provider; contacts with neither phone nor e-mail return
			// null and are skipped.
			obj = this.get(i).toJSON();
			if (obj != null) {
				jsonArray.put(obj);
			}
		}
		
		return jsonArray;
	}
}
