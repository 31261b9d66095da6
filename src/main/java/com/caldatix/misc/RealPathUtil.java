/*
 * Maps a content URI to a filesystem path by reading the media provider's DATA column. Document
 * URIs are resolved in the images table by the part of their document id after the colon. Other
 * URIs, and both older-API entry points, query the URI itself. Each route returns null when there
 * is no cursor or no row.
 */
package com.caldatix.misc;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class RealPathUtil {
	public static String getRealPathFromURI_API19(Context context, Uri uri) {
		if (!DocumentsContract.isDocumentUri(context, uri)) {
			return getRealPathFromURI_BelowAPI11(context, uri);
		}
		// a document id such as "image:42" names the media provider's row
		String id = DocumentsContract.getDocumentId(uri);
		// With no colon, indexOf gives -1, so the whole id is used.
		return query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?",
				new String[] { id.substring(id.indexOf(':') + 1) });
	}

	public static String getRealPathFromURI_API11to18(Context context, Uri contentUri) {
		return getRealPathFromURI_BelowAPI11(context, contentUri);
	}

	public static String getRealPathFromURI_BelowAPI11(Context context, Uri contentUri) {
		return query(context, contentUri, null, null);
	}

	private static String query(Context context, Uri uri, String selection, String[] selectionArgs) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// Try-with-resources skips close for a null resource, so a null cursor reaches the check
		// below. getColumnIndexOrThrow throws if the provider lacks the DATA column.
		try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
			return cursor != null && cursor.moveToFirst()
					? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;
		}
	}
}
