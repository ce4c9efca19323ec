package com.norvevan.bijunityplugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CachedFileProvider extends ContentProvider {

	/**
	 * URIs with any other authority fall to the default branch of openFile and fail with
	 * FileNotFoundException.
	 */
	public static final String AUTHORITY = "com.norvevan.provider.CachedFile";

	private static final boolean LOG = true;
	private static final String LOG_TAG = "CachedFileProvider";
	private static final boolean DEBUG = true;

	private UriMatcher uriMatcher;


	public CachedFileProvider() {
	}


	private static void log(String message) {
		log(message, null);
	}

	/**
	 * Only the message is logged; any exception from Log itself is swallowed so logging can never
	 * break a provider call.
	 */
	private static void log(String message, Throwable t) {

		/** turn off here if needed */

		if (LOG) {
			try {
				Log.i(LOG_TAG, message);
			} catch (Throwable g) {
			}
		}
	}

	private static void dbg(String message) {
		dbg(message, null);
	}

	private static void dbg(String message, Throwable t) {

		/** turn off here if needed */

		if (DEBUG) {

			try {
				Log.d(LOG_TAG, message);
			} catch (Throwable g) {
			}
		}
	}

	
	
	// CONTENT PROVIDER INTERFACE //////////////////////////////////////////////


	@Override
	public boolean onCreate() {

		dbg("onCreate");

		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "*", 1);

		return true;
	}

	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		log("openFile1 : " + uri);
		return this.openFile(uri, mode, null);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
		log("openFile2 : " + uri);
		switch (uriMatcher.match(uri)) {

		case 1:
			// getPath keeps its leading slash, e.g. "/a.png", so the joined path has a doubled
			// separator that the canonical form below removes.
			String filepath = this.getContext().getCacheDir()
					+ File.separator + uri.getPath();
			dbg("File location : " + filepath);
			File filetoopen = new File(filepath);
			// only files inside the cache directory may be opened
			String cacheRoot;
			String canonicalPath;
			try {
				// The trailing separator stops a sibling such as cache2/x from passing the prefix
				// test against cache.
				cacheRoot = this.getContext().getCacheDir().getCanonicalPath() + File.separator;
				canonicalPath = filetoopen.getCanonicalPath();
			} catch (IOException e) {
				throw new FileNotFoundException("Unsupported uri: " + uri.toString());
			}
			// Canonicalization has already resolved ".." and symbolic links, so a segment decoding
			// to ../x ends outside the root and is refused.
			if (!canonicalPath.startsWith(cacheRoot)) {
				throw new FileNotFoundException("Unsupported uri: " + uri.toString());
			}
			// Always opened read-only, whatever mode the caller asked for.
			return ParcelFileDescriptor.open(filetoopen, ParcelFileDescriptor.MODE_READ_ONLY);
		default:
			dbg("Unsupported uri: '" + uri + "'.");
			throw new FileNotFoundException("Unsupported uri: " + uri.toString());
		}
	}

	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		dbg("query");
		return null;
	}

	@Override
	public String getType(Uri uri) {
		dbg("getType : " + uri);
		return null;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		dbg("insert : " + uri);
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		dbg("delete : " + uri);
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		dbg("update : " + uri);
		return 0;
	}

}
