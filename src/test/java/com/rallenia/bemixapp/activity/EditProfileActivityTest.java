/*
 * Robolectric tests that drive EditProfileActivity and the profile tab of NewMainHomeActivity
 * against the backend Store, whose User objects the tests change and check directly. They cover
 * loading, validating and saving the profile fields, leaving before the profile has loaded, and
 * replacing the photo from the gallery or the camera through the crop screen. Asynchronous loads
 * and saves are awaited by polling with AppTestSupport.waitUntil. Activity results are handed back
 * by hand with receiveResult, because Robolectric does not deliver them between activities. The
 * shared helpers open the screen with photo permissions granted, open the photo chooser, and run
 * the crop-and-save path that both photo tests end with.
 */
package com.rallenia.bemixapp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.util.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {

    @Test
    public void editedProfileIsSavedAndShownOnTheProfile() throws Exception {
        // The signed-in user, with first name "Asha", is also the object the backend answers with,
        // so later changes to it show up in the server's replies.
        final Store.User user = AccountSupport.signIn();
        NewMainHomeActivity home = profileTab(user);
        // a profile without a last name, as a social sign-in can leave it
        user.lastName = null;
        // The edit screen is started for a result with request code 562, and at the end that
        // result is handed back to home.
        home.findViewById(R.id.tv_edit_profile).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(562, started.requestCode);
        final EditProfileActivity edit = AppTestSupport.launch(started.intent);
        // The fields are filled from a server fetch, so the test waits for the user name before
        // reading any field.
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(edit, R.id.edt_user_name).equals(user.userName);
            }
        });
        assertEquals("Asha", text(edit, R.id.edt_user_fname));
        // The null last name must come out as an empty field and not as the text "null".
        assertEquals("", text(edit, R.id.edt_user_lname));

        ((EditText) edit.findViewById(R.id.edt_user_name)).setText("asha_new");
        ((EditText) edit.findViewById(R.id.edt_user_lname)).setText("Kumar");
        ((EditText) edit.findViewById(R.id.edt_user_bio)).setText("I dance");
        ((Spinner) edit.findViewById(R.id.spinner_gender)).setSelection(1);
        edit.findViewById(R.id.ll_done).performClick();
        // Saving needs a server round trip; the screen finishes only after it succeeds.
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        assertEquals("asha_new", user.userName);
        assertEquals("Kumar", user.lastName);
        assertEquals("I dance", user.bioData);
        assertEquals("MALE", user.gender);
        // The new name must also reach the local TinyDB key "user_name", not only the backend.
        assertEquals("asha_new", new TinyDB(edit).getString("user_name"));

        ShadowActivity shadowEdit = shadowOf(edit);
        // Hands the edit screen's result to home as if it came back on its own; the profile must
        // then show the first and last name joined, "Asha Kumar".
        shadowOf(home).receiveResult(started.intent, shadowEdit.getResultCode(), shadowEdit.getResultIntent());
        String profile = AppTestSupport.screenText(home);
        assertTrue(profile, profile.contains("asha_new") && profile.contains("Asha Kumar") && profile.contains("I dance"));
    }

    @Test
    public void emptyFieldsAndATakenUserNameShowTheirMessagesAndSaveNothing() throws Exception {
        // The second sign-in is the current user; the first exists only to own a user name that is
        // already taken.
        Store.User other = AccountSupport.signIn();
        Store.User user = AccountSupport.signIn();
        final EditProfileActivity edit = openWithPhotoPermissions();
        ((EditText) edit.findViewById(R.id.edt_user_fname)).setText(" ");
        // A blank first name is rejected before any request, so the dialog can be checked at once
        // without waiting.
        edit.findViewById(R.id.ll_done).performClick();
        assertEquals("Please enter your first name.", alert());
        ((EditText) edit.findViewById(R.id.edt_user_fname)).setText("Asha");
        ((EditText) edit.findViewById(R.id.edt_user_name)).setText(other.userName);
        edit.findViewById(R.id.ll_done).performClick();
        // The taken-name check comes from the server, so its message is polled for.
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "This user name is already taken".equals(alert());
            }
        });
        assertFalse(edit.isFinishing());
        // TinyDB still holds the old user name, which shows that the failed save stored nothing.
        assertEquals(user.userName, new TinyDB(edit).getString("user_name"));
    }

    @Test
    public void backBeforeTheProfileLoadedLeavesTheProfileAsItWas() throws Exception {
        NewMainHomeActivity home = profileTab(AccountSupport.signIn());
        final String before = AppTestSupport.screenText(home);
        // An invalid token makes the profile fetch fail, so the edit screen asks the user to sign
        // in before its fields are loaded.
        new TinyDB(home).putString("user_token", "expired");
        home.findViewById(R.id.tv_edit_profile).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        final EditProfileActivity edit = AppTestSupport.launch(started.intent);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Please sign in to continue".equals(alert());
            }
        });
        edit.findViewById(R.id.ll_back).performClick();
        // Whatever the edit screen returns on back must leave the profile text exactly as it was
        // before.
        shadowOf(home).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals(before, AppTestSupport.screenText(home));
    }

    private static NewMainHomeActivity profileTab(final Store.User user) throws Exception {
        // Opens the profile tab and waits until the profile and its empty video list have loaded
        // from the server.
        final NewMainHomeActivity home = Robolectric.buildActivity(NewMainHomeActivity.class).setup().get();
        home.findViewById(R.id.ll_profile).performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String text = AppTestSupport.screenText(home);
                return text.contains(user.userName) && text.contains("No videos uploaded yet");
            }
        });
        return home;
    }

    private static String alert() {
        // Reads the message view of the most recent dialog; returns null if that dialog has no
        // such view.
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void galleryPhotoIsCroppedAndUploaded() throws Exception {
        Store.User user = AccountSupport.signIn();
        EditProfileActivity edit = openWithPhotoPermissions();
        pickFrom(edit, R.id.lout_upload_from_lib);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // An 800×600 PNG that is not square, so a square upload proves the crop took effect.
        File photo = photo(new File(edit.getCacheDir(), "picked.png"), 800, 600);
        // The app resolves the picked content URI through the "_data" column; this provider, under
        // the "media" authority, answers that query with the photo's path.
        AccountSupport.RowsProvider.columns = new String[]{"_data"};
        AccountSupport.RowsProvider.rows = new Object[][]{{photo.getAbsolutePath()}};
        Robolectric.setupContentProvider(AccountSupport.RowsProvider.class, "media");
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        cropAndSave(edit, user);
    }

    @Test
    public void cameraPhotoIsCroppedAndUploaded() throws Exception {
        Store.User user = AccountSupport.signIn();
        // as on a device, DCIM lies in the external storage (the FileProvider's external-path root)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for the capture intent, so the app finds a camera to start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(capture, camera);
        EditProfileActivity edit = openWithPhotoPermissions();
        pickFrom(edit, R.id.lout_take_photo);
        ShadowActivity.IntentForResult shot = shadowOf(edit).getNextStartedActivityForResult();
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must come from the app's FileProvider for the camera to be able to write
        // to it.
        assertEquals("com.rallenia.bemixapp.fileprovider", output.getAuthority());
        // the camera app writes through the granted descriptor (closing the ParcelFileDescriptor needs java.io opened on this JVM)
        OutputStream out = new FileOutputStream(edit.getContentResolver().openFileDescriptor(output, "w").getFileDescriptor());
        // A 600×900 JPEG, taller than wide, stands in for the shot.
        out.write(Files.readAllBytes(photo(File.createTempFile("shot", ".jpg"), 600, 900).toPath()));
        out.close();
        // No result data, as from a camera that wrote to EXTRA_OUTPUT; the app must find the photo
        // at the URI it passed.
        shadowOf(edit).receiveResult(shot.intent, Activity.RESULT_OK, null);
        cropAndSave(edit, user);
    }

    private static EditProfileActivity openWithPhotoPermissions() throws Exception {
        // Camera and storage permissions are granted before launch, so choosing a source goes
        // straight to the picker or the camera without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final EditProfileActivity edit = AppTestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class));
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The first name "Asha" appears only once the profile has loaded from the server.
                return text(edit, R.id.edt_user_fname).equals("Asha");
            }
        });
        return edit;
    }

    private static void pickFrom(EditProfileActivity edit, int choice) {
        // Tapping the profile image opens a dialog; choice is the ID of the row to click in it.
        edit.findViewById(R.id.iv_profile).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
    }

    private static File photo(File file, int width, int height) throws Exception {
        // The format follows the extension: ".png" writes PNG and anything else JPEG. The image is
        // all black, since a new BufferedImage starts at zero.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), file.getName().endsWith(".png") ? "png" : "jpg", file);
        return file;
    }

    /** Crops in the crop screen the app opened, hands its result back and saves: the server gets a square photo. */
    private static void cropAndSave(final EditProfileActivity edit, final Store.User user) throws Exception {
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        // Both photo paths must lead to the UCrop screen, started with its request code.
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        // Clicks the second child of the crop screen's root layout, which sets the crop screen's
        // result read just below.
        layout.getChildAt(1).performClick();
        shadowOf(edit).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        edit.findViewById(R.id.ll_done).performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        // Fetches the uploaded file from the URL the backend stored for the user. Whether the
        // source was 800×600 or 600×900, it must come out square and at most 500 px wide.
        BufferedImage uploaded = ImageIO.read(new URL(user.imageUrl));
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
        assertTrue(uploaded.getWidth() <= 500);
    }

    private static String text(Activity activity, int id) {
        // Only for EditText views; any other view type throws ClassCastException.
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
