/*
 * Test helpers that sign a fresh user into the in-process backend and stand in a content provider
 * whose rows a test fills itself. signIn registers the user and a token in the server's store,
 * then passes both to AppTestSupport.signIn. RowsProvider answers queries from static columns and
 * rows that a test assigns before registering it.
 */
package com.rallenia.bemixapp.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.rallenia.bemixapp.AppTestSupport;


import java.util.UUID;

import backend.BackendServer;
import backend.Store;

/** A user signed in as SignInActivity leaves it (the TinyDB values it stores), and a device's content rows. */
final class AccountSupport {

    /**
     * Set by each signIn call and shared by every caller; it holds the server whose store received
     * the last user.
     */
    static BackendServer server;

    static Store.User signIn() throws Exception {
        server = AppTestSupport.server();
        Store.User u = new Store.User();
        String token = UUID.randomUUID().toString();
        // Holding the store's lock makes the id allocation and both puts one step for any other
        // code that locks the same store.
        synchronized (server.store) {
            u.id = server.store.nextId();
            u.email = token + "@example.com";
            // The first 8 characters of the token, so the user name is "u" plus 8 characters and
            // differs between calls.
            u.userName = "u" + token.substring(0, 8);
            u.firstName = "Asha";
            u.lastName = "Rao";
            u.gender = "FEMALE";
            server.store.users.put(u.id, u);
            // Maps the token to the new id, so requests that carry this token resolve to this
            // user.
            server.store.tokens.put(token, u.id);
        }
        AppTestSupport.signIn(u, token);
        return u;
    }

    /** Answers every query with the rows set here, as the media store or the contacts provider of a device would. */
    public static class RowsProvider extends ContentProvider {
        /**
         * Static and shared by every instance: a test must set both arrays before any query, and
         * each row needs one value per column, or MatrixCursor.addRow throws.
         */
        static String[] columns;
        static Object[][] rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The uri, projection, selection and sort order are ignored, so each query returns
            // every row, in array order, with all columns.
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing here: insert gives null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
