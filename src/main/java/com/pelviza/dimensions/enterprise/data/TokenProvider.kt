/*
 * Exposes a user's stored OAuth access token to other apps through a read-only content provider. A
 * query on the tokens path reads tenantId and personNum from the URI, asks the database manager
 * for that user's tokens through getTokens, and returns them as a one-row cursor. The path lives
 * under an authority built from the APPLICATION_ID build-config value plus the provider suffix.
 * getType uses the same matcher, and insert, update and delete always throw.
 */
package com.pelviza.dimensions.enterprise.data

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.UriMatcher
import android.net.Uri

import com.pelviza.dimensions.enterprise.util.WFDUtils

import java.util.HashMap

import net.sqlcipher.Cursor
import net.sqlcipher.MatrixCursor

open class TokenProvider : ContentProvider() {

    companion object {
        val AUTHORITY_SUFFIX = ".provider.TokenProvider"
        const val PATH_TOKENS = "tokens"
        const val CODE_TOKENS = 100
        const val COL_OAUTH_ACCESS_TOKEN = "oauth_access_token"
    }

    /*
    Projection, selection and sort order are ignored; the cursor always holds the access token column.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?) : Cursor {

        // The matcher is rebuilt on each call, so the authority always reflects the current
        // APPLICATION_ID value; any other path falls to the else branch.
        val match = getMatch().match(uri)
        if (match == CODE_TOKENS) {
            //populate a cursor with the access token of the given tenant and person:
            val tenantId = uri.getQueryParameter("tenantId")
            val personNum = uri.getQueryParameter("personNum")

            // Both parameters are checked before any database access, and a missing or empty value
            // fails the query with IllegalArgumentException.
            if (tenantId == null || tenantId.isEmpty()) {
                throw IllegalArgumentException("tenantId is required")
            }
            if (personNum == null || personNum.isEmpty()) {
                throw IllegalArgumentException("personNum is required")
            }

            val columnNames = arrayOf(COL_OAUTH_ACCESS_TOKEN)
            val tokens = getTokens(tenantId, personNum)
            val cursor = MatrixCursor(columnNames)
            // The row always holds exactly one value, and a null access token arrives here as an
            // empty string.
            cursor.newRow().add(tokens[COL_OAUTH_ACCESS_TOKEN])
            return cursor
        }
        else {
            throw IllegalArgumentException("Unknown uri: " + uri)
        }
    }

    fun getTokens(tenantId: String, personNum: String) : HashMap<String, String> {
        val tokens = HashMap<String, String>()
        val oAuthTokens = getDbMgr().getUserOAuthTokens(tenantId, personNum)
        // The Elvis operator maps a null access token to an empty string, so callers see "" rather
        // than null.
        tokens[COL_OAUTH_ACCESS_TOKEN] = oAuthTokens.accessToken ?: ""
        return tokens
    }

    override fun getType(uri: Uri): String? {
        val match = getMatch().match(uri)
        if (match == CODE_TOKENS)
            return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + WFDUtils.getBuildConfigStringProp("APPLICATION_ID") + AUTHORITY_SUFFIX + "." + PATH_TOKENS
        else
            throw IllegalArgumentException("Unknown uri: " + uri)
    }

    override fun onCreate(): Boolean  = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw IllegalOperationException(IllegalOperationException.MSG_INSERT)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        throw IllegalOperationException(IllegalOperationException.MSG_DELETE)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        throw IllegalOperationException(IllegalOperationException.MSG_UPDATE)
    }

    /**
     * Open so that a subclass can supply a DBMgr other than the shared instance.
     */
    open fun getDbMgr(): DBMgr {
        return DBMgr.getInstance()
    }

    fun getMatch(): UriMatcher {
        val matcher = UriMatcher(UriMatcher.NO_MATCH)
        val authority = WFDUtils.getBuildConfigStringProp("APPLICATION_ID") + AUTHORITY_SUFFIX
        matcher.addURI(authority, PATH_TOKENS, CODE_TOKENS)
        return matcher
    }
}
