/*
 * Hosts the main screen, where a bottom menu swaps one fragment at a time into a single container
 * and remembers the shown fragment's tag so that tapping the current tab does nothing. On creation
 * it copies a watermark asset, shows either the notification or the home fragment depending on an
 * intent extra, records the login state on Crashlytics and, if storage permissions are already
 * held, asks the server for color effects. The effect reply is compared with a version kept in
 * TinyDB, and when it differs or the effect folder is empty, an inner AsyncTask downloads each
 * row's zip, unzips it with a password and stores the row's version. A tap on the camera icon
 * checks four runtime permissions and either opens the camera or requests them; the result handler
 * then opens the camera or shows a rationale dialog that requests them again.
 */
package com.rallenia.bemixapp.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.fragments.DiscoverFragment;
import com.rallenia.bemixapp.fragments.HomeFragment;
import com.rallenia.bemixapp.fragments.MyProfileFragment;
import com.rallenia.bemixapp.fragments.NotificationFragment;
import com.rallenia.bemixapp.model.EffectModel;
import com.rallenia.bemixapp.model.EffectRowModel;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.util.DialogAlertConfirm;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NavigationsUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ir.mahdi.mzip.zip.ZipArchive;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewMainHomeActivity extends BaseActivity implements View.OnClickListener {
    private Context mContext;
    public ImageView iv_home, iv_discover, iv_notification, iv_profile, iv_camera;
    public LinearLayout ll_bottom_menu;
    private TinyDB mTinyDB;
    private TextView tv_home, tv_discover, tv_notification, tv_profile;

    /**
     * Tag of the fragment last passed to addFragment; onClick compares each tab's tag against it
     * so that tapping the tab already shown does not rebuild its fragment.
     */
    private String currentSel = "";
    /**
     * Set by the first back press and cleared by a runnable 1000 ms later; onBackPressed only
     * exits while it is true.
     */
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558441);
        // mContext must be assigned before TinyDB is built and before the permission check and
        // network call below, which all use it.
        mContext = NewMainHomeActivity.this;
        mTinyDB = new TinyDB(mContext);
        GlobalData.CopyWatermarkFromAssets(NewMainHomeActivity.this);

        // Views are bound before the first fragment is committed, because setSelected is public
        // and reads these fields.
        initViews();

        boolean isFcm = getIntent().getBooleanExtra("isFcm", false);
        LogUtil.e("MyFirebaseMsgService", "NewMainHomeActivity_isFcm : " + isFcm);
        // The extra defaults to false when it is absent, so a normal launch shows the home
        // fragment and only an intent that sets isFcm opens notifications.
        if (isFcm) {
            addFragment(new NotificationFragment(), getString(2131820876));
        } else {
            addFragment(new HomeFragment(), getString(2131820814));
        }

        // Download Color Effect
        if (checkPermissionsForDownload()) {
            // Without both storage permissions the effect check is skipped for this launch; a
            // grant under request code 253 is only logged and does not start it.
            performGetColorEffects();
        }

        logUser();

    }

    /**
     * Maps the stored login type 1, 2 or 3 to Email, Google or Facebook, and any other value to an
     * empty name. A logged-out user gets "No_Login" in all four fields, so each field is
     * overwritten either way.
     */
    private void logUser() {
        if (mTinyDB.getBoolean("is_login")) {
            int type = mTinyDB.getInt("KEY_LOGIN_TYPE");
            String typeName = "";
            if (type == 1) {
                typeName = "Email";
            } else if (type == 2) {
                typeName = "Google";
            } else if (type == 3) {
                typeName = "Facebook";
            }
            Crashlytics.setUserIdentifier(mTinyDB.getString("user_id"));
            Crashlytics.setString("Login_Type", typeName);
            // The email is set only when the stored value is non-empty; otherwise the earlier
            // Crashlytics email is left as it was.
            if (!mTinyDB.getString("user_email").equals("")) {
                Crashlytics.setUserEmail(mTinyDB.getString("user_email"));
            }
            Crashlytics.setUserName(mTinyDB.getString("user_name"));
        } else {
            Crashlytics.setUserIdentifier("No_Login");
            Crashlytics.setString("Login_Type", "No_Login");
            Crashlytics.setUserEmail("No_Login");
            Crashlytics.setUserName("No_Login");
        }

    }

    /**
     * The four tab rows and the camera icon are given this activity as their click listener, so
     * every tap goes through onClick.
     */
    private void initViews() {

        iv_home = $(R.id.iv_home);
        iv_discover = $(R.id.iv_discover);
        iv_notification = $(R.id.iv_notification);
        iv_profile = $(R.id.iv_profile);
        iv_camera = $(R.id.iv_camera);
        ll_bottom_menu = $(R.id.ll_bottom_menu);

        tv_home = $(R.id.tv_home);
        tv_discover = $(R.id.tv_discover);
        tv_notification = $(R.id.tv_notification);
        tv_profile = $(R.id.tv_profile);

        $(R.id.ll_home).setOnClickListener(this);
        $(R.id.ll_discover).setOnClickListener(this);
        $(R.id.ll_notification).setOnClickListener(this);
        $(R.id.ll_profile).setOnClickListener(this);
        $(R.id.iv_camera).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The notification and profile tabs need is_login; without it the sign-in screen opens and
        // currentSel stays the same. The home and discover tabs open for anyone, with discover
        // built through newInstance(1, "").
        switch (v.getId()) {

            case R.id.ll_home:
                if (!currentSel.equals(getString(2131820814))) {
                    addFragment(new HomeFragment(), getString(2131820814));
                }

                break;

            case R.id.ll_discover:
                if (!currentSel.equals(getString(2131820686))) {
                    addFragment(DiscoverFragment.newInstance(1, ""), getString(2131820686));
                }

                break;

            case R.id.ll_notification:

                if (mTinyDB.getBoolean("is_login")) {
                    if (!currentSel.equals(getString(2131820876))) {
                        addFragment(new NotificationFragment(), getString(2131820876));
                    }

                } else {
                    NavigationsUtil.openSignInActivity(this);
                }

                break;

            case R.id.ll_profile:
                if (mTinyDB.getBoolean("is_login")) {
                    if (!currentSel.equals(getString(2131820906))) {
                        addFragment(new MyProfileFragment(), getString(2131820906));
                    }

                } else {
                    NavigationsUtil.openSignInActivity(this);
                }

                break;

            case R.id.iv_camera:

                // The camera opens only when all four permissions from checkPermission are
                // granted. Otherwise all four are requested under code 200, and that result opens
                // the camera once the last one is granted.
                if (checkPermission()) {
                    LogUtil.w("Permission", "Permission already granted.");
                    NavigationsUtil.openCameraByMenu(mContext);
                } else {
                    requestPermission();
                }

                break;
        }

    }//end onClick()


    /**
     * Recolors the bottom menu. It sets the background and camera image, resets every tab to its
     * unselected drawable, tints all icons and labels with iconColor, and then gives the selected
     * drawable to the tab whose id matches selectedImageView.
     */
    public void setSelected(
            ImageView selectedImageView,
            int iconColor,
            int bgColor,
            int camerares) {
        try {
            // The menu view is looked up again on each call and the field is reassigned.
            ll_bottom_menu = $(R.id.ll_bottom_menu);
            ll_bottom_menu.setBackgroundColor(bgColor);
            this.iv_camera.setImageResource(camerares);

            // Every tab is reset first so that the tab selected on the previous call loses its
            // selected drawable before the new one is applied.
            iv_home.setImageResource(2131231089);
            iv_discover.setImageResource(2131231050);
            iv_notification.setImageResource(2131231122);
            iv_profile.setImageResource(2131231143);

            // Set All bottomm icon color
            if (selectedImageView.getId() == R.id.iv_home) {
                iv_home.setColorFilter(iconColor);
                iv_discover.setColorFilter(iconColor);
                iv_notification.setColorFilter(iconColor);
                iv_profile.setColorFilter(iconColor);
            } else {
                iv_home.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
                iv_discover.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
                iv_notification.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
                iv_profile.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
            }

            // Set All bottomm text label color
            this.tv_home.setTextColor(iconColor);
            this.tv_discover.setTextColor(iconColor);
            this.tv_notification.setTextColor(iconColor);
            this.tv_profile.setTextColor(iconColor);

            // An id that matches none of the four tabs leaves every tab showing its unselected
            // drawable.
            switch (selectedImageView.getId()) {

                case R.id.iv_home:
                    this.iv_home.setImageResource(2131231073);
                    break;

                case R.id.iv_discover:
                    this.iv_discover.setImageResource(2131231072);
                    break;

                case R.id.iv_notification:
                    this.iv_notification.setImageResource(2131231074);
                    break;

                case R.id.iv_profile:
                    this.iv_profile.setImageResource(2131231075);
                    break;

            }
        } catch (Exception e) {
            // An exception at any step stops the remaining steps and is only printed, so the menu
            // may be left partly recolored.
            e.printStackTrace();
        }
    }


    /**
     * The tag is recorded before the transaction. replace removes whatever fragment is in the
     * container, and because nothing is added to the back stack, the back button never steps
     * between tabs and goes to onBackPressed instead.
     */
    public void addFragment(Fragment fragment, String tag) {
        currentSel = tag;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.cotainer, fragment, tag);
        // commit schedules the transaction to run later on the main thread rather than right away.
        ft.commit();
    }

    //Double tap back button to exit app
    @Override
    public void onBackPressed() {
        // Presses at 0 ms and 600 ms exit, because the second one finds the flag still set and
        // calls super. Presses at 0 ms and 1200 ms do not exit, because the posted reset has
        // cleared the flag and the second press shows the toast again.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(2131820606), Toast.LENGTH_SHORT).show();

            // Handler is built on the main thread here, so the reset runs on that thread after
            // 1000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 1000);
        }
    }


    /**
     * Returns true only when camera, audio, write-storage and read-storage permissions are all
     * granted; one missing grant gives false.
     */
    private boolean checkPermission() {

        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA);
        int result2 = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.RECORD_AUDIO);
        int result3 = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result4 = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
        return result1 == PackageManager.PERMISSION_GRANTED &&
                result2 == PackageManager.PERMISSION_GRANTED &&
                result3 == PackageManager.PERMISSION_GRANTED &&
                result4 == PackageManager.PERMISSION_GRANTED;

    }

    private void requestPermission() {

        // Request code 200 links this request to the first case in onRequestPermissionsResult,
        // which reads the results in this same array order.
        ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                },
                200);

    }

    // Check Android Runtime Permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // An empty grantResults array skips both cases. In case 200 the indexes follow the request
        // order: camera, audio, write, read.
        switch (requestCode) {
            case 200:
                if (grantResults.length > 0) {

                    boolean Camera_permission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean Audio_permission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean Write_Storage_permission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    boolean Read_Storage_permission = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    // When all four are granted, the camera opens directly, so the user does not
                    // need to tap it again.
                    if (Camera_permission && Audio_permission && Read_Storage_permission && Write_Storage_permission) {
                        LogUtil.w("Permission", "Permission Granted, Now you can access Read State Permission Data.");
                        NavigationsUtil.openCameraByMenu(mContext);
                    } else {
                        LogUtil.e("Permission", "Permission Denied, You cannot access Read State Permission Data.");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // A rationale dialog appears only on API 23+ and when the system
                            // reports a rationale for at least one permission. If it reports none,
                            // the denial simply ends here.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                // Show an explanation to the user *asynchronously* -- don't block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.
                                DialogAlertConfirm mDialog = new DialogAlertConfirm(
                                        this,
                                        getString(2131820595),
                                        getString(2131820622),
                                        getString(2131820877),
                                        new DialogAlertConfirm.OnDialogButtonClickListener() {
                                            @Override
                                            public void onPositiveClick() {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    // The positive button asks again for all four
                                                    // permissions with code 200, so the same handler
                                                    // runs again on the new result.
                                                    requestPermissions(new String[]{
                                                                    Manifest.permission.CAMERA,
                                                                    Manifest.permission.RECORD_AUDIO,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                                    Manifest.permission.READ_EXTERNAL_STORAGE
                                                            },
                                                            200);
                                                }

                                            }

                                            @Override
                                            public void onNegativeClick() {

                                            }
                                        });
                                mDialog.setTouchDisable(false);

                            }

                        }
                    }
                }
                break;

            // Same flow for the two storage permissions, with write at index 0 and read at index
            // 1. Granting them only logs a message.
            case 253:
                if (grantResults.length > 0) {

                    boolean Write_Storage_permission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean Read_Storage_permission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (Read_Storage_permission && Write_Storage_permission) {
                        LogUtil.w("Permission", "Permission Granted, Now you can access Read State Permission Data.");
                    } else {
                        LogUtil.e("Permission", "Permission Denied, You cannot access Read State Permission Data.");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (
                                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                            shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                // Show an explanation to the user *asynchronously* -- don't block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.
                                DialogAlertConfirm mDialog = new DialogAlertConfirm(
                                        this,
                                        getString(2131820596),
                                        getString(2131820622),
                                        getString(2131820877),
                                        new DialogAlertConfirm.OnDialogButtonClickListener() {
                                            @Override
                                            public void onPositiveClick() {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    // Re-requests only the two storage permissions with
                                                    // code 253, which comes back to this same case.
                                                    requestPermissions(new String[]
                                                                    {
                                                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                                            android.Manifest.permission.READ_EXTERNAL_STORAGE
                                                                    },
                                                            253);
                                                }

                                            }

                                            @Override
                                            public void onNegativeClick() {

                                            }
                                        });
                                mDialog.setTouchDisable(false);

                            }

                        }
                    }
                }
                break;


        }
    }

    // Check runtime permission for download
    private boolean checkPermissionsForDownload() {
        // Both write and read storage must be granted; onCreate uses this before it starts the
        // effect download.
        return ((ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
    }

    // Call api for color Effect_list
    private void performGetColorEffects() {

        // Without a connection no request is made and no retry is scheduled.
        if (NetworkManager.isInternetConnected(mContext)) {
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            mTinyDB.getString("user_token");
            Call<ResponseBody> call = apiService.callGetColorEffect();

            // enqueue runs the call off the main thread, and Retrofit on Android delivers the
            // callback on the main thread.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    try {
                        if (response != null) {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();
                                // The body is read once as a string and parsed with Gson into
                                // EffectModel; a parsing failure reaches the outer catch and
                                // nothing is downloaded.
                                EffectModel colorEffectModel = gson.fromJson(response.body().string(), EffectModel.class);
                                if (colorEffectModel.getRows().size() > 0) {
                                    EffectRowModel colorRowModel = colorEffectModel.getRows().get(0);

                                    // Only the first row's version is compared. For example, a
                                    // stored value of 3 and a server value of 4 starts a download.
                                    // With both at 4, a download happens only if the color effect
                                    // folder is missing or lists no entries.
                                    if (colorRowModel.getVersion() == mTinyDB.getInt("color_effect_version")) {

                                        File file = new File(FileUtils.getColorEffectDirPath(mContext));
                                        if (file.exists() && file.listFiles().length > 0 && file.length() > 0) {
                                            // Do nothing
                                        } else {
                                            // SERIAL_EXECUTOR runs queued AsyncTasks one at a time
                                            // in submission order, so downloads never overlap. The
                                            // key "color_effect_version" chooses the color branch
                                            // in doInBackground.
                                            new DownloadAndUnZipAsync(colorEffectModel, "color_effect_version")
                                                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                        }

                                    } else {
                                        new DownloadAndUnZipAsync(colorEffectModel, "color_effect_version")
                                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                    }
                                }

                            } else {
                                // For a non-success status, the error body is parsed into
                                // ErrorPojoClass and only its message is logged.
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError;
                                    mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    LogUtil.e("TAG", "Error==>" + mError.getMessage());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Network failures are only logged, and the stored version stays as it is.
                    LogUtil.e("TAG", t.toString());

                }
            });

        }


    }

    // Inner class for download and unzip data
    public class DownloadAndUnZipAsync extends AsyncTask<String, String, String> {
        /**
         * Holds every row of the server reply. type is either the "magic_effect_version_" prefix
         * or the preference key for color effects, and start marks construction time for the
         * duration log.
         */
        private EffectModel effectModel;
        /**
         * Reassigned for each row in doInBackground, so these values hold only for the current
         * iteration.
         */
        private EffectRowModel effectRowModel;
        private String destinationPath = "";
        private String type;
        private long start = 0;

        public DownloadAndUnZipAsync(EffectModel temEffectModel, String type) {
            this.effectModel = temEffectModel;
            this.type = type;
            start = System.currentTimeMillis();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {


            // Every row is processed, not just the first. Each zip path is the download folder
            // plus "/" plus the row name plus ".zip", so a row named warm writes warm.zip inside
            // that folder.
            for (int i = 0; i < effectModel.getRows().size(); i++) {
                String temp;
                effectRowModel = effectModel.getRows().get(i);
                destinationPath = FileUtils.getDownloadZipPath(getApplicationContext()) + "/" + effectRowModel.getName() + ".zip";
                try {
                    // A row is skipped unless its zip would sit directly inside the download
                    // folder. A name such as "../x" resolves to the folder's parent and is
                    // rejected, and a canonicalization error also skips the row.
                    if (!isDirectChild(new File(FileUtils.getDownloadZipPath(getApplicationContext())), new File(destinationPath))) {
                        LogUtil.e("TAG", "doInBackground: skipping effect with invalid name==>" + effectRowModel.getName());
                        continue;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
                // Any zip left from an earlier run under the same name is deleted before the new
                // download.
                FileUtils.deleteFile(new File(destinationPath));//for replace file

                try {
                    File file = null;
                    String dest;
                    // Preference key under which the downloaded version is stored
                    String key;
                    // Magic effects take the row's magic effect URL, use a folder per name, and
                    // use a key ending in the row name, so each one is versioned on its own. Color
                    // effects take the row's effect URL, share one folder, and use type itself as
                    // the key. With two color rows, the last one that unzips without error decides
                    // the stored version.
                    if (type.equals("magic_effect_version_")) {
                        temp = effectRowModel.getMagicEffect();
                        dest = FileUtils.getMagicEffectDir(getApplicationContext(), effectRowModel.getName());
                        key = "magic_effect_version_" + effectRowModel.getName();
                    } else {
                        temp = effectRowModel.getEffect();
                        dest = FileUtils.getColorEffectDirPath(getApplicationContext());
                        key = type;
                    }
                    file = new File(destinationPath);
                    LogUtil.e("TAG", "doInBackground: temp==>" + temp + "   Sorce==>" + file.getPath());
                    // The download blocks, which is allowed because doInBackground runs on a
                    // worker thread.
                    org.apache.commons.io.FileUtils.copyURLToFile(new URL(temp), file);
                    new ZipArchive();
                    String pwd = GlobalData.getPwd();
                    // Extracts into dest using the password from GlobalData.
                    ZipArchive.unzip(destinationPath, dest, pwd);

                    // The version is stored only after both the download and the unzip return
                    // without an exception. A failing row is printed and the loop moves on,
                    // leaving its stored version unchanged.
                    mTinyDB.putInt(key, effectRowModel.getVersion());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        // Effect names are used as a single file name inside the given directory
        private boolean isDirectChild(File dir, File file) throws IOException {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(dir.getCanonicalFile());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            LogUtil.e("TAG", "DownloadAndUnZipAsync: Completed =>" + (System.currentTimeMillis() - start) + "ms");
            File file = new File(FileUtils.getDownloadZipPath(getApplicationContext()));
            // Removes the whole zip download folder, since the extracted copies were written to
            // the effect folders.
            FileUtils.deleteFile(file);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Passes the activity result to whichever fragment now fills the container, so the tab on
        // screen receives it.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.cotainer);
        fragment.onActivityResult(requestCode, resultCode, data);


    }
}
