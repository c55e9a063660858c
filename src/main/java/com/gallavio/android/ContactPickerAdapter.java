/*
 * Backs an autocomplete dropdown of email contacts. runQueryOnBackgroundThread asks ContactUtil
 * for a cursor filtered by the typed text. newView inflates a row and caches its two TextViews in
 * a Holder set as the view's tag, and bindView fills them with the row's display name and address.
 * convertToString supplies the address that goes into the text field when a suggestion is picked.
 */
package com.gallavio.android;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.jazz.androidsync.R;

public class ContactPickerAdapter extends CursorAdapter implements Filterable {

    private Context context;

    public ContactPickerAdapter(Context context, Cursor c) {
        // false turns off auto-requery; new cursors come only from filtering through
        // runQueryOnBackgroundThread.
        super(context, c, false);
        this.context=context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.chipsmultiautocompleteviewdropdownlistitems,
                viewGroup, false);
        final Holder holder = new Holder();
        holder.name = (TextView) view.findViewById(R.id.name);
        holder.attribute = (TextView) view.findViewById(R.id.attribute);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Relies on newView having set a Holder as the tag of every row view it creates.
        final Holder holder = (Holder) view.getTag();
        String name = cursor.getString(cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
        String address = cursor.getString(cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        // A contact with no name or address shows empty text instead of passing null to setText.
        holder.name.setText(name == null ? "" : name);
        holder.attribute.setText(address == null ? "" : address);
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // Picking a row inserts the email address, not the name; a null DATA value yields null.
        return cursor.getString(cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null constraint is passed on as null, so the query has no selection and lists every
        // email row.
        final String filter = constraint != null ? constraint.toString() : null;
        return ContactUtil.getEmailAddressList(this.context,filter);
    }


    /**
     * View holder that caches the row's two TextViews, so bindView avoids findViewById lookups.
     */
    public static class Holder {
        public TextView name;
        public TextView attribute;
    }
}
