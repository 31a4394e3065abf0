/*
 * Lets other apps read the stored token through a ContentResolver query while refusing every
 * write. A query on the tokens path initializes TalkProUtils with the application context if
 * needed and returns the token in a one-row cursor. getType answers for the same path, and any
 * other URI is rejected with IllegalArgumentException.
 */
package com.evmemex.pro.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;

import com.evmemex.pro.utils.TalkProUtils;
import com.pelviza.dimensions.enterprise.data.IllegalOperationException;

import net.sqlcipher.Cursor;
import net.sqlcipher.MatrixCursor;

/**
 * Content provider
 *
 *
 */
public class ProTokenProvider extends ContentProvider {

    private static final String COL_ACCESS_TOKEN = "oauth_access_token";

    private static final String AUTHORITY = "com.mivario.ultipromobile.provider.ProTokenProvider";

    /**
     * /tokens
     */
    private static final String PATH_TOKENS = "tokens";

    /**
     * Code for the tokens URI.
     */
    private static final int CODE_TOKENS = 100;


    /**
     * A fresh matcher is built on each call; it maps only the tokens path to CODE_TOKENS, and
     * every other URI gives NO_MATCH.
     */
    private UriMatcher getMatch() {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, PATH_TOKENS , CODE_TOKENS );
        return uriMatcher;
    }
    
    @Override
    public boolean onCreate() {
        // Nothing is opened here; the database is set up lazily on the first query.
        return true;
    }

    @Override
    public Cursor query(
            final Uri uri,
            final String[] projection,
            final String selection,
            final String[] selectionArgs,
            final String sortOrder) {

        MatrixCursor cursor = null;
        switch (getMatch().match(uri)) {
            case CODE_TOKENS:
                // Another app may ask before the plugin has opened the database in this process.
                TalkProUtils.getInstance().init(getContext().getApplicationContext());
                String token = TalkProUtils.getInstance().getToken();
                // The single column is named oauth_access_token, and the row is added even when
                // the token is null, so callers always get exactly one row whose value may be
                // null.
                cursor = new MatrixCursor(new String[]{COL_ACCESS_TOKEN});
                cursor.newRow().add(token);
                return cursor;

            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }

    }

    @Override
    public String getType(final Uri uri) {

        String type;
        switch (getMatch().match(uri)) {
            case CODE_TOKENS:
                // The item base type marks the result as a single record, matching the one-row
                // cursor returned by query.
                type = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + AUTHORITY;
                break;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        return type;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // Writes are refused here; the token can only be changed through the plugin.
        throw new IllegalOperationException(IllegalOperationException.MSG_INSERT);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new IllegalOperationException(IllegalOperationException.MSG_DELETE);
    }

    @Override
    public int update(final Uri uri,
                      final ContentValues values,
                      final String selection,
                      final String[] selectionArgs) {
        throw new IllegalOperationException(IllegalOperationException.MSG_UPDATE);
    }

}
