/*
 * Checks `TinyDB` reads and writes. Missing keys read as "", 0, false or an empty list. A list
 * keeps its order and its commas and quotes. An instance built from an activity and one built from
 * the application see the same stored values. `remove` and `clear` bring keys back to their
 * defaults.
 */
package com.rallenia.bemixapp.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TinyDBTest {

    @Test
    public void missingKeysReadAsDefaultsAndListsKeepTheirOrder() {
        TinyDB activityDb = new TinyDB(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        TinyDB db = new TinyDB(RuntimeEnvironment.getApplication());
        assertEquals("", db.getString("user_token"));
        assertEquals(0, db.getInt("magic_effect_version_fire"));
        assertFalse(db.getBoolean("is_login"));
        ArrayList<String> history = db.getListString("mHistoryList");
        assertTrue(history.isEmpty());
        history.add("dance");
        // The element with a comma and quotes is inserted at the front, so a storage format that
        // split on those characters or lost the order would fail the check.
        history.add(0, "a, \"b\"");
        // The write goes through the activity-based instance and is read back through the
        // application-based one.
        activityDb.putListString("mHistoryList", history);
        activityDb.putBoolean("is_login", true);
        assertEquals(Arrays.asList("a, \"b\"", "dance"), db.getListString("mHistoryList"));
        assertTrue(db.getBoolean("is_login"));
        db.remove("mHistoryList");
        assertTrue(db.getListString("mHistoryList").isEmpty());
        db.putString("user_token", "t");
        // `clear` also resets `is_login`, which was written through the other instance.
        db.clear();
        assertEquals("", db.getString("user_token"));
        assertFalse(db.getBoolean("is_login"));
    }
}
