/*
 * Drives the privacy and the push-notification settings screens with a signed-in user, then checks
 * the user record in the backend store after saving or after leaving without saving. Each screen
 * is opened by clicking its entry on the settings activity. Before the screen is used, the test
 * waits for its loading dialog to close. Saving waits for the success toast and then finishes the
 * screen, so the store is read only after the save round trip has completed.
 */
package com.rallenia.bemixapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrivacyAndPushSettingsTest {

    @Test
    public void eachSettingsScreenSavesItsSwitchesWithoutUndoingTheOther() throws Exception {
        Store.User user = AccountSupport.signIn();
        Activity settings = AppTestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), PrivacyAndSettingsActivty.class));
        Activity privacy = open(settings, R.id.ll_privacy_safety);
        Switch findMe = (Switch) privacy.findViewById(R.id.switch_find_me);
        // The find-me switch starts on, so turning it off is a change that only a real save can
        // carry to the store.
        assertTrue(findMe.isChecked());
        findMe.setChecked(false);
        save(privacy);
        assertFalse(user.privacy.allowOtherToFind);

        // Saving the push screen after the privacy save shows whether the push save writes back an
        // old allowOtherToFind value. The assertion at the end of this block checks that it does
        // not.
        Activity push = open(settings, R.id.ll_push_noti);
        ((Switch) push.findViewById(R.id.switch_new_like)).setChecked(false);
        save(push);
        assertFalse(user.privacy.notificationNewLike);
        assertTrue(user.privacy.notificationNewFan && user.privacy.notificationNewComment);
        assertFalse(user.privacy.allowOtherToFind);

        // Reopening the privacy screen proves it loads the saved value rather than showing a
        // default.
        privacy = open(settings, R.id.ll_privacy_safety);
        assertFalse(((Switch) privacy.findViewById(R.id.switch_find_me)).isChecked());
    }

    @Test
    public void backWithAnUnsavedSwitchAsksAndLeavesWithoutSaving() throws Exception {
        Store.User user = AccountSupport.signIn();
        Activity push = loaded(AppTestSupport.<Activity>launch(new Intent(RuntimeEnvironment.getApplication(), PushNotificationSettingsActivity.class)));
        ((Switch) push.findViewById(R.id.switch_new_fans)).setChecked(false);
        // With a change still pending, back must not finish the activity; it shows a confirmation
        // dialog instead.
        push.findViewById(R.id.ll_back).performClick();
        assertFalse(push.isFinishing());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("You have unsaved changes.", ((TextView) ask.findViewById(R.id.tv_msg)).getText().toString());
        ask.findViewById(R.id.tv_positive).performClick();
        assertTrue(push.isFinishing());
        // Leaving by the positive button keeps the store's new-fans flag true, because the switch
        // change was never saved.
        assertTrue(user.privacy.notificationNewFan);
    }

    private static Activity open(Activity settings, int entry) throws Exception {
        settings.findViewById(entry).performClick();
        return loaded(AppTestSupport.<Activity>next(settings));
    }

    /**
     * Blocks until BaseActivity's mDialog exists and is no longer showing, meaning the screen's
     * first load has ended. A dialog that is still null counts as not loaded yet.
     */
    private static Activity loaded(final Activity screen) throws Exception {
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog loading = ((BaseActivity) screen).mDialog;
                return loading != null && !loading.isShowing();
            }
        });
        return screen;
    }

    private static void save(Activity screen) throws Exception {
        // Clearing earlier toasts first means a success toast from a previous save cannot satisfy
        // this wait.
        ShadowToast.reset();
        screen.findViewById(R.id.ll_save).performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Settings saved successfully.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Each saved screen is closed before the test opens the next entry from the settings
        // activity.
        screen.finish();
    }
}
