package com.fentaro.familysafe;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

public class PhoneBookUtils {

	private Context context;

	public PhoneBookUtils(Context context) {
		this.context = context;
	}

	/**
	 * The id of the contact with that number, or null when there is none.
	 */
	public String getContactDisplayIdByNumber(String number) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri, new String[] {ContactsContract.PhoneLookup._ID}, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The contact's photo, or null when it has none.
	 */
	public Bitmap GetPhoneBookPhotoBitmap(String id) {
		if (id == null) {
			return null;
		}
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
		InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
		return is == null ? null : BitmapFactory.decodeStream(is);
	}
}
