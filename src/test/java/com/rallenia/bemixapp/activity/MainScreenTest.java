/*
 * Robolectric tests of NewMainHomeActivity's bottom tabs. As a guest, the notification and profile
 * tabs start the sign-in screen instead of switching fragments, the camera asks for permissions
 * before opening the camera screen, and back must be pressed twice to finish. Signed in, an FCM
 * launch opens notifications, each tab shows its fragment, and colour-effect files are downloaded
 * once storage permissions are granted. shown and started read the fragment in the container and
 * the next started activity.
 */
package com.rallenia.bemixapp.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.FeedSupport;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.fragments.DiscoverFragment;
import com.rallenia.bemixapp.fragments.HomeFragment;
import com.rallenia.bemixapp.fragments.MyProfileFragment;
import com.rallenia.bemixapp.fragments.NotificationFragment;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static Fragment shown(NewMainHomeActivity home) {
        // Runs the transactions a click committed, so the lookup sees the fragment just switched
        // in.
        home.getSupportFragmentManager().executePendingTransactions();
        return home.getSupportFragmentManager().findFragmentById(R.id.cotainer);
    }

    private static String started(NewMainHomeActivity home) {
        Intent i = shadowOf(home).getNextStartedActivity();
        // Returns the short class name relative to the package, such as
        // ".activity.SignInActivity", or the action for an intent without a component, or null if
        // nothing was started. Each call takes one intent off the queue, so the order of checks
        // matters.
        return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName();
    }

    @Test
    public void guestTabsCameraAndBackTwice() throws Exception {
        AppTestSupport.server();
        FeedSupport.signIn(null);
        NewMainHomeActivity home = AppTestSupport.launch(new Intent(FeedSupport.app(), NewMainHomeActivity.class));
        assertTrue(shown(home) instanceof HomeFragment);

        home.findViewById(R.id.ll_notification).performClick();
        assertEquals(".activity.SignInActivity", started(home));
        home.findViewById(R.id.ll_profile).performClick();
        assertEquals(".activity.SignInActivity", started(home));
        // The guest clicks above started sign-in and did not change the fragment.
        assertTrue(shown(home) instanceof HomeFragment);
        home.findViewById(R.id.ll_discover).performClick();
        assertTrue(shown(home) instanceof DiscoverFragment);

        home.findViewById(R.id.iv_camera).performClick();
        // Robolectric records a permission request as a started intent with the
        // REQUEST_PERMISSIONS action, so started takes that first and the camera screen comes
        // after the grant.
        assertEquals(200, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(home));
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        shadowOf(FeedSupport.app()).grantPermissions(asked);
        // 0 is PERMISSION_GRANTED; the array gives one result for each of the four permissions
        // asked for.
        home.onRequestPermissionsResult(200, asked, new int[]{0, 0, 0, 0});
        assertEquals(".activity.BeautyCameraActivity", started(home));

        home.onBackPressed();
        // The first back only shows a toast with that string and leaves the activity open.
        assertEquals(home.getString(2131820606), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void signedInTabsAndColourEffectsFetchedWhenStorageMayBeWritten() throws Exception {
        FeedSupport.signIn(FeedSupport.user("Tabs"));
        shadowOf(FeedSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The "isFcm" extra makes the notification tab the first one shown.
        final NewMainHomeActivity home = AppTestSupport.launch(new Intent(FeedSupport.app(), NewMainHomeActivity.class).putExtra("isFcm", true));
        assertTrue(shown(home) instanceof NotificationFragment);
        home.findViewById(R.id.ll_profile).performClick();
        assertTrue(shown(home) instanceof MyProfileFragment);
        home.findViewById(R.id.ll_home).performClick();
        assertTrue(shown(home) instanceof HomeFragment);
        home.findViewById(R.id.ll_notification).performClick();
        assertTrue(shown(home) instanceof NotificationFragment);

        // The expected version and file count come from the backend's colour-effect list.
        final int version = AppTestSupport.server().store.colorEffects.get(0).version;
        final int count = AppTestSupport.server().store.colorEffects.size();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done when TinyDB holds the first effect's version and the effect directory holds
                // one file per effect.
                String[] luts = new File(FileUtils.getColorEffectDirPath(home)).list();
                return new TinyDB(home).getInt("color_effect_version") == version && luts.length == count;
            }
        });
    }
}
