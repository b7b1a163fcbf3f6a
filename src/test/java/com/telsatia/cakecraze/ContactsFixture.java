package com.telsatia.cakecraze;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;

/**
 * The phone's contacts for a run: Robolectric has no contacts provider, so this one answers the
 * queries the app makes (contacts, their phones, e-mails and names) from rows the run adds.
 */
public class ContactsFixture extends ContentProvider {

    /**
     * One contact with its phones and e-mails. The id is its position in the list, starting at 1.
     */
    static final class Row {
        final long id;
        final String name, given, family;
        final List<Object[]> phones = new ArrayList<>();
        final List<Object[]> emails = new ArrayList<>();

        Row(long id, String name, String given, String family) {
            this.id = id;
            this.name = name;
            this.given = given;
            this.family = family;
        }
    }

    /**
     * These are static because Robolectric builds the provider itself, and the test has no other
     * way to reach its data.
     */
    static final List<Row> rows = new ArrayList<>();

    /** While set, a look-up of one contact's e-mails waits for it: a slow provider. */
    static volatile CountDownLatch slowEmails;
    /** Look-ups of one contact's e-mails begun so far. */
    static final AtomicInteger emailLookups = new AtomicInteger();

    /** Registers the provider with no contacts. */
    public static void install() {
        // This resets whatever an earlier test left behind.
        rows.clear();
        slowEmails = null;
        emailLookups.set(0);
        Robolectric.setupContentProvider(ContactsFixture.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact; phones and emails as value, type pairs (type an Integer). */
    public static void add(String given, String family, Object[] phones, Object[] emails) {
        // Ids follow the order of adding: 1, 2, 3. The display name is the given and family names
        // joined by a space.
        Row row = new Row(rows.size() + 1, given + " " + family, given, family);
        // An odd-length array throws on its last value.
        for (int i = 0; i < phones.length; i += 2) row.phones.add(new Object[] {phones[i], phones[i + 1]});
        for (int i = 0; i < emails.length; i += 2) row.emails.add(new Object[] {emails[i], emails[i + 1]});
        rows.add(row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPath();
        // The selection is matched by text, not parsed. Any mention of contact_id filters on
        // args[0].
        boolean byContact = selection != null && selection.contains("contact_id");
        boolean withPhone = selection != null && selection.contains(Contacts.HAS_PHONE_NUMBER);
        MatrixCursor cursor;
        if (path.equals("/contacts")) {
            cursor = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, Contacts.LOOKUP_KEY});
            for (Row r : rows) {
                // When the query asks for contacts with a phone, those with none are left out.
                if (!withPhone || !r.phones.isEmpty()) {
                    cursor.addRow(new Object[] {r.id, r.name, r.phones.isEmpty() ? 0 : 1, "lookup" + r.id});
                }
            }
        } else if (path.equals("/data/phones") || path.equals("/data/emails")) {
            boolean phones = path.equals("/data/phones");
            // Only per-contact e-mail look-ups are counted and held back. The count goes up before
            // the wait, so a test can see a look-up has begun while it is blocked.
            if (!phones && byContact) {
                emailLookups.incrementAndGet();
                // The latch is read once, so clearing it mid-query does not change this look-up.
                CountDownLatch gate = slowEmails;
                if (gate != null) {
                    try {
                        gate.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            // Phones and e-mails share these columns. In ContactsContract, number and address are
            // both data1 and both types are data2, so one column set serves both.
            cursor = new MatrixCursor(new String[] {Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE});
            for (Row r : rows) {
                if (!byContact || String.valueOf(r.id).equals(args[0])) {
                    for (Object[] item : phones ? r.phones : r.emails) {
                        cursor.addRow(new Object[] {r.id, item[0], item[1]});
                    }
                }
            }
        } else if (path.equals("/data")) {
            cursor = new MatrixCursor(new String[] {StructuredName.CONTACT_ID, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME});
            for (Row r : rows) {
                if (!byContact || String.valueOf(r.id).equals(args[0])) {
                    cursor.addRow(new Object[] {r.id, r.given, r.family});
                }
            }
        } else {
            // photos and anything else: nothing stored
            cursor = new MatrixCursor(new String[] {Contacts.Photo.PHOTO});
        }
        return cursor;
    }

    /**
     * Returning true marks the provider as loaded, so queries reach it.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
