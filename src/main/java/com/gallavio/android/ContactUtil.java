/*
 * Reads email data from the Android contacts provider. It offers a prefix-search cursor for the
 * picker, a lookup of one address by data-row id and a list of all addresses of one contact. It
 * also looks up a display name from an address, after checking the contacts permission. Methods
 * that open a cursor for their own use close it in finally. getEmailAddressList and
 * getContactsCursorFromEmail return open cursors, which the caller must close.
 */
package com.gallavio.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.services.ContactShareViaService;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Vector;

public class ContactUtil {
  private static final String TAG_LOG = "ContactUtil";
  public static HashMap<String,String> selectedContact=new HashMap<>();


  public static Cursor getEmailAddressList(Context context,String name) {
    final String selection, sortOrder;
    final String[] selectionArgs;
    selection = name == null ? null : ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
        + " LIKE ? OR "
        + ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?";
    selectionArgs = name == null ? null : new String[]{
        name + "%", name + "%"};
    // Ascending name order keeps the dropdown alphabetical.
    sortOrder = ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " ASC";
    return context.getContentResolver().query(
        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
        new String[]{ContactsContract.CommonDataKinds.Email._ID,
            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.DATA
        },
        selection, selectionArgs, sortOrder);
  }

  /**
   *  Gets the first email address of the contact on this URI
   * @return String–email
   */
  public static String getSingleEmailAddress(Context context, Uri uri){
    String email=null;
    Cursor cursorEmail = null;
    try {
      // The last path segment is matched against the email data row's _ID, not the contact id.
      final String id = uri.getLastPathSegment();
      cursorEmail = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
          ContactsContract.CommonDataKinds.Email._ID + "=?", new String[]{id}, null);


      // If the query returned null, this line throws; the catch logs the error and the method
      // returns null.
      final int emailColumnIndex = cursorEmail.getColumnIndex(
          ContactsContract.CommonDataKinds.Email.DATA);
      // Only the first matching row is read; with no rows the result stays null.
      if (cursorEmail.moveToFirst()) {
        email = cursorEmail.getString(emailColumnIndex);
        Log.debug(TAG_LOG, "Got email: " + email);
      } else {
        Log.debug(TAG_LOG, "No results");
      }

    } catch(Exception e){
      Log.debug(TAG_LOG, "Failed to get email data " + e.getMessage());
    }
    finally {
      if(cursorEmail!=null){
        cursorEmail.close();
      }
    }
    return email;
  }


  public static Vector<ContactShareViaService> getEmailContact(Context context,Uri uri){
    String email="",name="";
    Vector<ContactShareViaService> vector=new Vector<>();
    Cursor cursorEmail =null;
    try {
      // Here the segment is compared with CONTACT_ID, so every email row of that contact becomes
      // one entry.
      final String id = uri.getLastPathSegment();
      cursorEmail = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
          ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id},
          null);
      final int nameIndex = cursorEmail.getColumnIndex(
          ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
      final int emailIndex = cursorEmail.getColumnIndex(
          ContactsContract.CommonDataKinds.Email.DATA);
      while (cursorEmail.moveToNext()) {
        email = cursorEmail.getString(emailIndex);
        name = cursorEmail.getString(nameIndex);
        vector.add(new ContactShareViaService(name, email));
      }
      // Returning inside try still runs finally, so the cursor is closed on success too.
      return vector;

    } catch(Exception e){
      // The error is only logged when TRACE logging is on; the caller then receives the entries
      // collected so far, which may be an empty list.
      if (Log.isLoggable(Log.TRACE)) {
        Log.error(TAG_LOG, "Failed to get email data", e);
      }
    }
    finally {
      if(cursorEmail!=null){
        cursorEmail.close();
      }
    }
    return vector;
  }

  /**
   * Gets the contact Cursor from the contact's email.
   */
  public static Cursor getContactsCursorFromEmail(Context context, String email) {
    // Uri.encode escapes characters such as '@' and '/', so the whole address travels as one path
    // segment of the filter URI.
    Uri uri = Uri.withAppendedPath(
        ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
        Uri.encode(email));

    // The returned cursor may be null; closing it is the caller's job.
    Cursor cursor = context.getContentResolver().query(
        uri,
        new String[] {
            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME},
        null,
        null,
        null);

    return cursor;
  }

  /**
   * Gets the display name of a contact using the email address if available.
   */
  private static String getDisplayNameFromEmail(Context context, String email) {
    // Without the contacts permission no query is made and null is returned, so the public
    // overload falls back to its default.
    if (!Permissions.Check.from(context).isContactsPermissionGranted()) {
      return null;
    }
    Cursor cur = getContactsCursorFromEmail(context, email);
    try {
      String name = null;
      // getCount() > 0 ensures that the single moveToNext lands on the first row; only that row's
      // name is used.
      if (cur != null && cur.getCount() > 0) {
        cur.moveToNext();
        name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
      }
      return name;
    } finally {
      if (cur != null) {
        cur.close();
      }
    }
  }

  /**
   * Returns defaultDisplayName when the permission is missing, no contact matches or the stored
   * name is null.
   */
  public static String getDisplayNameFromEmail(Context context, String email, String defaultDisplayName) {
    String displayName = getDisplayNameFromEmail(context, email);
    if (displayName == null) {
      displayName = defaultDisplayName;
    }
    return displayName;
  }

}
