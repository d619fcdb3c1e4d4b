/*
 * Uploads eleven public videos by one user that share one sound and one hashtag. The test then
 * opens the hashtag page directly, and the sound page from the home feed's sound label. On the
 * sound page it checks the count, the owner and the title, loading a second page, the favourite
 * toggle, renaming, and the permission flow that leads to the camera with the sound's file. It
 * then returns to the hashtag page to check that page's own favourite, view total, paging and
 * camera extras.
 */
package com.rallenia.bemixapp.activity;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.ProfileTestData;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.model.Sound;
import com.rallenia.bemixapp.util.NavigationsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import backend.Store;

import static com.rallenia.bemixapp.ProfileTestData.clickRow;
import static com.rallenia.bemixapp.ProfileTestData.waitCount;
import static com.rallenia.bemixapp.ProfileTestData.waitText;
import static com.rallenia.bemixapp.ProfileTestData.nextPage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagSoundActivityTest {

    /**
     * The four permissions the record button asks for. The same array is granted and also passed
     * to the result callback, so grant and request line up.
     */
    static final String[] RECORD = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    static String text(TagSoundActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void soundAndHashtagPagesPageFavouriteRenameAndRecord() throws Exception {
        final Store.User me = ProfileTestData.user("Sam");
        String tag = "Tag" + UUID.randomUUID().toString().substring(0, 6);
        String soundId = null;
        // Eleven uploads, so both lists need a second page to show every video.
        for (int i = 0; i < 11; i++) {
            Store.Video v = ProfileTestData.upload(me, "take " + i + " #" + tag, "PUBLIC");
            // The first upload's sound id is kept and every later video is re-pointed to it, so
            // all eleven count under one sound.
            soundId = soundId == null ? v.soundId : soundId;
            v.soundId = soundId;
        }
        final Store.Sound sound = AppTestSupport.server().store.sounds.get(soundId);
        ProfileTestData.signIn(me);
        NewMainHomeActivity home = ProfileTestData.home().get();
        // Opens the hashtag page (true marks a tag), with an empty Sound because a tag page needs
        // none.
        NavigationsUtil.openTagSoundActiivty(home, tag, true, new Sound());
        TagSoundActivity tagPage = AppTestSupport.next(home);
        RecyclerView tagGrid = tagPage.findViewById(R.id.mRecyclerView);
        waitCount(tagGrid, 11);
        assertEquals("#" + tag, text(tagPage, R.id.txtTitle));

        // the sound page from the feed's sound label
        clickRow((RecyclerView) home.findViewById(R.id.player_container), 0, R.id.layoutSong);
        final TagSoundActivity page = AppTestSupport.next(home);
        // The "11 Videos" total confirms that every re-pointed video is counted under the one
        // sound.
        waitText(page, R.id.txtTotalVideo, "11 Videos");
        assertEquals(me.userName, text(page, R.id.txtUserName));
        assertEquals(sound.name, text(page, R.id.txtTitleBar));
        nextPage((RecyclerView) page.findViewById(R.id.mRecyclerView), 11);

        // The first tap adds the user to the sound's favourites and the second removes them; the
        // label follows each change.
        page.findViewById(R.id.layoutFavorite).performClick();
        waitText(page, R.id.txtFavorite, page.getString(R.string.favorited));
        assertTrue(sound.favourites.contains(me.id));
        page.findViewById(R.id.layoutFavorite).performClick();
        waitText(page, R.id.txtFavorite, page.getString(R.string.favorite));
        assertTrue(sound.favourites.isEmpty());

        page.findViewById(R.id.txtTitle).performClick();
        android.app.Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edSongName)).setText("  Night drive ");
        rename.findViewById(R.id.txtOk).performClick();
        waitText(page, R.id.txtTitleBar, "Night drive");
        assertEquals("Night drive", sound.name);

        page.findViewById(R.id.imgMakeVideo).performClick();
        // The record button asks for permissions with request code 236; the same code is handed
        // back to the callback below.
        assertEquals(236, shadowOf(page).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD);
        // Zero is PackageManager.PERMISSION_GRANTED, so all four permissions are reported as
        // granted.
        page.onRequestPermissionsResult(236, RECORD, new int[]{0, 0, 0, 0});
        Intent camera = ProfileTestData.waitStarted(page);
        assertEquals(BeautyCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(page.getString(R.string.isFromAddSound), camera.getStringExtra("isFrom"));
        assertEquals(soundId, camera.getStringExtra("fromKey"));
        // fromValue names a local file, whose contents are compared byte for byte with the
        // expected sound data.
        assertArrayEquals(new byte[]{4, 5, 6, 7}, Files.readAllBytes(new File(camera.getStringExtra("fromValue")).toPath()));

        // back on the hashtag page: its own endpoints and paging
        tagPage.findViewById(R.id.layoutFavorite).performClick();
        waitText(tagPage, R.id.txtFavorite, tagPage.getString(R.string.favorited));
        // The store keys hashtags in lower case, so the mixed-case tag is lowered to look it up.
        assertTrue(AppTestSupport.server().store.hashtags.get(tag.toLowerCase()).favourites.contains(me.id));
        // The hashtag page shows a views total where the sound page shows a video count.
        assertTrue(text(tagPage, R.id.txtTotalVideo).endsWith(" Views"));
        nextPage(tagGrid, 11);
        tagPage.findViewById(R.id.imgMakeVideo).performClick();
        // The permissions were already granted to the application above, so the hashtag page
        // starts the camera directly without a request.
        camera = shadowOf(tagPage).getNextStartedActivity();
        assertEquals(tagPage.getString(R.string.isFromHashTag), camera.getStringExtra("isFrom"));
        // From a hashtag the camera gets the tag text itself as fromValue, not a file path.
        assertEquals(tag, camera.getStringExtra("fromValue"));
    }
}
