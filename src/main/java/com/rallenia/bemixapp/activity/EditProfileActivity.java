/*
 * Loads the signed-in user's profile from the server into editable fields and, on Done, validates
 * them and posts them back, with a new photo when one was chosen. A photo comes from the camera
 * (request code 1) or the gallery picker (request code 2), then always passes through a square
 * crop (UCrop.REQUEST_CROP) before it is previewed and uploaded. The fields selectedImgPath and
 * croppedImgPath carry the photo across these activity results, and file() rewrites
 * selectedImgPath as a side effect. Storage and camera permissions must be granted before the
 * picker dialog opens; a grant result reopens it.
 */
package com.rallenia.bemixapp.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.Owner;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.yalantis.ucrop.UCrop;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.PicassoEngine;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads the signed-in user's profile and lets them edit user name, first and last name, bio,
 * gender and photo. Both Done (after a successful save) and Back return the current mProfileData
 * under the "model" extra with RESULT_OK (RESULT_CANCELED if it never loaded).
 */
public class EditProfileActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_profile;
    private String[] array_gender;
    private Spinner spinner_gender;
    /**
     * Local path of the photo to upload; an empty string makes editProfile use the call without a
     * file part.
     */
    private String selectedImgPath = "";
    /**
     * Path of the last successful crop, restored into selectedImgPath when a capture or crop is
     * cancelled or fails, so an earlier crop is not lost.
     */
    private String croppedImgPath = "";
    /**
     * Temp file the camera writes into; its path is also put in selectedImgPath by file().
     */
    private File capturedFile;
    private TinyDB mTinyDb;
    private Owner mProfileData;
    private EditText edt_user_name, edt_user_fname, edt_user_lname,edt_user_bio;
    /**
     * Gender string sent to the server, kept equal to the spinner's choice by its listener:
     * position 0 maps to female and any other position to male.
     */
    private String gen = "";
    private TextView tv_name;
    private boolean isOpenPermissionDial = false;

    /**
     * Rejects a whole insert or paste if any inserted character is not a letter, a digit or an
     * underscore; returning "" drops the insert, while returning null keeps the source text as
     * typed. For example, "ab_1" is kept, but "ab c" is dropped entirely because of the space.
     */
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.toString(source.charAt(i)).equals("_")) {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Builds the views before fetching the profile, because the response handler writes into those
     * fields. With no connection, only an alert is shown and the fields stay empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        mTinyDb = new TinyDB(this);
        initViews();
        if (NetworkManager.isInternetConnected(this)) {
            getProfileData();
        } else {
            GlobalData.showAlert(this, getString(R.string.ERROR_NETWORK));
        }
    }

    /*get profile details*/
    private void getProfileData() {
        // The loading dialog is stored in the inherited mDialog field and hidden in both
        // onResponse and onFailure.
        mDialog = GlobalData.ShowLoading(this);
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // The user_token stored in TinyDB authenticates the request. The response arrives
        // asynchronously on the callback below.
        Call<ResponseBody> call = apiService.callGetProfileDetailsMe(mTinyDb.getString("user_token"));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                GlobalData.HideDialog(mDialog);
                if (response != null) {
                    try {
                        if (response.isSuccessful()) {
                            Gson gson = new GsonBuilder().create();
                            // Parses the raw body into an Owner. From here on, mProfileData is
                            // non-null, which also makes SendResult report RESULT_OK.
                            mProfileData = gson.fromJson(response.body().string(), Owner.class);
                            edt_user_fname.setText(mProfileData.getFirstName() == null ? "" : mProfileData.getFirstName());
                            edt_user_lname.setText(mProfileData.getLastName() == null ? "" : mProfileData.getLastName());
                            edt_user_name.setText(String.valueOf(mProfileData.getUserName()));
                            tv_name.setText(String.valueOf(mProfileData.getUserName()));

                            // A bio that is null, empty or the literal text "null" leaves the
                            // field blank instead of showing that text.
                            if (!(mProfileData.getBioData()==null || mProfileData.getBioData().equals("") || mProfileData.getBioData().equalsIgnoreCase("null")))
                                edt_user_bio.setText(String.valueOf(mProfileData.getBioData()));

                            // Caches the server's user name locally for other screens that read
                            // user_name from TinyDB.
                            mTinyDb.putString("user_name", mProfileData.getUserName());
                            // Only an exact match with the male string moves the spinner to
                            // position 1; any other value keeps position 0 (female). Setting the
                            // selection fires the spinner listener, which updates gen.
                            if (String.valueOf(mProfileData.getGender()).equals(getString(R.string.male))) {
                                spinner_gender.setSelection(1);
                            }
                            // Loads the remote photo at 200x200 and bypasses both Glide caches, so
                            // the image is fetched from the URL each time this screen opens.
                            Glide.with(EditProfileActivity.this).load(mProfileData.getImageUrl())
                                    .override(200, 200)
                                    .placeholder(R.drawable.ic_place_holder)
                                    .error(R.drawable.ic_place_holder)
                                    .centerCrop().thumbnail(0.7f)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)
                                    .into(iv_profile);
                        } else {
                            // Error path: shows the server's JSON message if the error body parses
                            // as ErrorPojoClass. Otherwise it falls back to the status code and
                            // reason, for example "401 Unauthorized".
                            ErrorPojoClass mError;
                            try {
                                Gson gson = new GsonBuilder().create();
                                mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                GlobalData.showAlert(EditProfileActivity.this, mError.getMessage());
                            } catch (Exception e) {
                                e.printStackTrace();
                                GlobalData.showAlert(EditProfileActivity.this, response.code() + " " + response.message());
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while reading or parsing the success body is only printed,
                        // so the form stays as it was with no alert.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Log error here since request failed
                GlobalData.HideDialog(mDialog);
                // A network failure only hides the dialog and logs; the user gets no alert, and
                // the fields stay empty.
                LogUtil.e("TAG", t.toString());
            }
        });
    }

    private void initViews() {
        // Default gender matches the spinner's initial position 0, in case the listener has not
        // fired before Done is pressed.
        gen = getString(R.string.female);
        $(R.id.ll_back).setOnClickListener(this);
        $(R.id.ll_done).setOnClickListener(this);
        $(R.id.iv_profile).setOnClickListener(this);
        iv_profile = (ImageView) findViewById(R.id.iv_profile);
        spinner_gender = (Spinner) findViewById(R.id.spinner_gender);
        edt_user_name = (EditText) findViewById(R.id.edt_user_name);
        edt_user_fname = (EditText) findViewById(R.id.edt_user_fname);
        edt_user_lname = (EditText) findViewById(R.id.edt_user_lname);
        edt_user_bio = (EditText) findViewById(R.id.edt_user_bio);
        tv_name = (TextView) findViewById(R.id.tv_name);
        // Negative vertical padding trims the spinner's built-in top and bottom spacing.
        spinner_gender.setPadding(0, -10, 0, -10);
        array_gender = getResources().getStringArray(R.array.array_gender);
        ArrayAdapter adp1 = new ArrayAdapter<>(this, R.layout.drop_down_items_divider, array_gender);
        adp1.setDropDownViewResource(R.layout.drop_down_item);
        spinner_gender.setAdapter(adp1);
        spinner_gender.setSelection(0);
        spinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position == 0) {
                    gen = getString(R.string.female);
                } else {
                    gen = getString(R.string.male);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Done runs validation first, then the connectivity check, and only then the upload. The
        // photo view opens the picker, which first checks permissions.
        switch (view.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.ll_done:
                if (validate()) {
                    if (NetworkManager.isInternetConnected(this)) {
                        editProfile();
                    } else {
                        GlobalData.showAlert(EditProfileActivity.this, getString(R.string.ERROR_NETWORK));
                    }
                }
                break;
            case R.id.iv_profile:
                selectImage();
                break;
        }
    }

    /*check permission*/
    private boolean checkAndRequestPermissions(int isFor) {
        // Returns true only when all three permissions are already granted. Otherwise it asks for
        // all three at once and returns false; the answer arrives in onRequestPermissionsResult
        // with isFor as the request code.
        boolean result = true;
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
          ) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                    }, isFor);
            result = false;
        }
        return result;
    }

    /*edit profile api*/
    private void editProfile() {
        // The same inherited loading dialog as the profile fetch is used here, and it is hidden in
        // both callbacks.
        mDialog = GlobalData.ShowLoading(this);

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call;
        // Sends the raw field text untrimmed, even though validate checks the trimmed text for
        // emptiness.
        String userName = edt_user_name.getText().toString();
        String firstName = edt_user_fname.getText().toString();
        String lastName = edt_user_lname.getText().toString();
        String bio = edt_user_bio.getText().toString();
        // No photo path means a text-only update. Otherwise the image goes as a multipart part
        // named "file", using the local file name.
        if (selectedImgPath.equals("")) {
            call = apiService.callEditProfile(mTinyDb.getString("user_token"), userName, firstName, lastName, gen,bio);
        } else {
            File imgfile = new File(selectedImgPath);
            RequestBody image = RequestBody.create(MediaType.parse("multipart/form-data"), imgfile);
            MultipartBody.Part fileSend = MultipartBody.Part.createFormData("file", imgfile.getName(), image);

            call = apiService.callEditProfile(mTinyDb.getString("user_token"), fileSend, userName, firstName, lastName, gen, bio);
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                GlobalData.HideDialog(mDialog);
                if (response != null) {
                    try {
                        if (response.isSuccessful()) {
                            Gson gson = new GsonBuilder().create();
                            // The server's reply replaces mProfileData, so the result handed back
                            // by SendResult reflects what the server saved.
                            mProfileData = gson.fromJson(response.body().string(), Owner.class);

                            // Stores first, last and user name in TinyDB from the server's reply
                            // rather than from the typed fields.
                            TinyDB tinYdb = new TinyDB(EditProfileActivity.this);
                            tinYdb.putString("user_fname", mProfileData.getFirstName());
                            tinYdb.putString("user_lname", mProfileData.getLastName());
                            tinYdb.putString("user_name", mProfileData.getUserName());

                            Toast.makeText(EditProfileActivity.this, getString(R.string.complete_edit_profile), Toast.LENGTH_SHORT).show();
                            // Removes the uploaded local image, if it exists, before closing the
                            // screen.
                            File imgfile = new File(selectedImgPath);
                            if (imgfile.exists()) {
                                imgfile.delete();
                            }
                            // Closes the screen with the updated profile only on success; on an
                            // error the user stays on the form and can retry.
                            SendResult();
                        } else {
                            ErrorPojoClass mError;
                            try {
                                Gson gson = new GsonBuilder().create();
                                mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                GlobalData.showAlert(EditProfileActivity.this, mError.getMessage());
                            } catch (Exception e) {
                                e.printStackTrace();
                                GlobalData.showAlert(EditProfileActivity.this, response.code() + " " + response.message());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Log error here since request failed
                GlobalData.HideDialog(mDialog);
                LogUtil.e("TAG", t.toString());
            }
        });
    }

    /*validate fields*/
    private boolean validate() {
        // Checks user name, first name and last name in that order. Only the first empty one is
        // reported, and text made only of spaces counts as empty. Bio and gender are not checked.
        boolean flag = true;
        String message = "";
        if (TextUtils.isEmpty(edt_user_name.getText().toString().trim())) {
            flag = false;
            message = getString(R.string.msg_enter_appropriate_username);
        } else if (TextUtils.isEmpty(edt_user_fname.getText().toString().trim())) {
            flag = false;
            message = getString(R.string.msg_enter_first_name);
        } else if (TextUtils.isEmpty(edt_user_lname.getText().toString().trim())) {
            flag = false;
            message = getString(R.string.msg_enter_last_name);
        }
        if (!flag)
            GlobalData.showAlert(this, message);

        return flag;
    }

    /*show dialog to pick from gallery or capture*/
    private void selectImage() {
        // Request code 0 ties a later grant back to this method through the switch in
        // onRequestPermissionsResult.
        if (checkAndRequestPermissions(0)) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_profile_uploader);
            // The dialog fills the screen over a transparent background, and tapping outside or
            // pressing Back dismisses it.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            LinearLayout lout_upload_from_lib = (LinearLayout) dialog.findViewById(R.id.lout_upload_from_lib);
            TextView tv_cancel = (TextView) dialog.findViewById(R.id.tv_cancel);
            final TextView tv_gallery = (TextView) dialog.findViewById(R.id.tv_gallery);
            final TextView tv_photo = (TextView) dialog.findViewById(R.id.tv_photo);
            LinearLayout lout_take_photo = (LinearLayout) dialog.findViewById(R.id.lout_take_photo);

            lout_take_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each option highlights its own label, greys out the other, closes the
                    // dialog, and then launches its source.
                    tv_photo.setTextColor(getResources().getColor(R.color.colorAccent));
                    tv_gallery.setTextColor(getResources().getColor(R.color.colorPrimaryDrawer));
                    dialog.dismiss();
                    cameraIntent();
                }
            });
            lout_upload_from_lib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tv_gallery.setTextColor(getResources().getColor(R.color.colorAccent));
                    tv_photo.setTextColor(getResources().getColor(R.color.colorPrimaryDrawer));
                    dialog.dismiss();
                    galleryIntent();
                }
            });
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /*open camera to capture an image into a temp file*/
    private void cameraIntent() {
        try {
            Intent cameraIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                // file() also sets selectedImgPath to this empty temp file. onActivityResult later
                // checks the file's length to see whether the camera wrote to it.
                capturedFile = file();
                if (capturedFile != null) {
                    // FileProvider turns the file into a content URI under the authority
                    // packageName + ".fileprovider". If no provider matches, it throws, and the
                    // catch below shows the failure alert.
                    Uri photoURI = FileProvider.getUriForFile(this,
                            getPackageName() + ".fileprovider",
                            capturedFile);
                    List<ResolveInfo> resInfoList = getPackageManager()
                            .queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);

                    // Grants read and write access on the URI to every app that can handle the
                    // capture intent, so whichever camera app the user picks can write the photo.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(cameraIntent, 1);
                }
            }
        } catch (Exception e) {
            // Any failure while setting up the capture only shows the generic image-failure alert.
            e.printStackTrace();
            GlobalData.showAlert(EditProfileActivity.this, getString(R.string.msg_Failed_to_take_image));
        }
    }

    /**
     * Creates an empty .jpg in the public DCIM folder. Its name starts with a yyyyMMdd_HHmmss
     * timestamp, and createTempFile adds a random part to keep it unique. As a side effect, it
     * points selectedImgPath at the new file; on an IOException it returns null and leaves
     * selectedImgPath unchanged.
     */
    private File file() {
        File image = null;
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            image = File.createTempFile(
                    timeStamp,          /* prefix */
                    ".jpg",         /* suffix */
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)      /* directory */
            );
            selectedImgPath = image.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e("TAG", "onActivityResult: Basenowfragment");
        // Request codes: 2 is the gallery picker, 1 is the camera, UCrop.REQUEST_CROP is the
        // cropper. A cancelled capture or crop restores the last cropped image, or none.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            try {
                List<String> imgPaths = Matisse.obtainPathResult(data);
                if (!imgPaths.isEmpty()) {
                    selectedImgPath = imgPaths.get(0);
                    cropImage();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                File imgFile = new File(selectedImgPath);
                // A zero-length file means the camera returned OK without writing a picture. The
                // path falls back to the last crop, and the user is told.
                if (imgFile.length() > 0) {
                    cropImage();
                } else {
                    selectedImgPath = croppedImgPath;
                    GlobalData.showAlert(EditProfileActivity.this, getString(R.string.msg_Failed_to_take_image));
                }
            } catch (Exception e) {
                e.printStackTrace();
                GlobalData.showAlert(EditProfileActivity.this, getString(R.string.msg_Failed_to_take_image));
            }
        } else if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            // On a successful crop, the output URI is a file URI, so getPath gives the local path.
            // It becomes both the path to upload and the one to restore.
            final Uri resultUri = UCrop.getOutput(data);
            selectedImgPath = resultUri.getPath();
            croppedImgPath = selectedImgPath;
            setProfileImage();
        } else if (requestCode == 1 || requestCode == UCrop.REQUEST_CROP) {
            selectedImgPath = croppedImgPath;
        }
    }

    private void cropImage() {
        // The source URI must be built before file() runs on the next line, because file()
        // overwrites selectedImgPath with the crop destination's path.
        Uri sourceUri = Uri.fromFile(new File(selectedImgPath));
        Uri destinationUri = Uri.fromFile(file());
        UCrop.Options options = new UCrop.Options();
        // Crops to a square at most 500x500 pixels with JPEG quality 70. The result comes back to
        // onActivityResult under UCrop.REQUEST_CROP.
        options.setCompressionQuality(70);
        UCrop.of(sourceUri, destinationUri)
                .withOptions(options)
                .withAspectRatio(1, 1)
                .withMaxResultSize(500, 500)
                .start(this);
    }

    private void setProfileImage() {
        // Previews the cropped local file without disk caching; this is the same image that
        // editProfile will upload.
        Glide.with(this).load(new File(selectedImgPath)).override(200, 200)
                .placeholder(R.drawable.ic_place_holder)
                .error(R.drawable.ic_place_holder)
                .centerCrop().thumbnail(0.7f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(iv_profile);
    }

    private void galleryIntent() {
        // Image-only, single-choice picker. Request code 2 matches the gallery branch in
        // onActivityResult.
        Matisse.from(EditProfileActivity.this)
                .choose(MimeType.ofImage(), false)
                .showSingleMediaType(true)
                .maxSelectable(1)
                .countable(false)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new PicassoEngine())
                .theme(com.zhihu.matisse.R.style.Matisse_Dracula)
                .forResult(2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // An empty permissions array means the request was interrupted, so nothing is decided
        // here.
        if (permissions.length == 0) {
            return;
        }
        boolean allPermissionsGranted = true;
        // An empty grantResults array leaves allPermissionsGranted true. selectImage then runs
        // again and re-checks the permissions itself.
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
        }

        if (!allPermissionsGranted) {
            boolean somePermissionsForeverDenied = false;
            // A permission with no rationale flag that is still not granted is treated as set to
            // "never ask again". Only that case leads to the settings dialog.
            for (String permission : permissions) {
                // A rationale flag of true means the user denied but can still be asked; tapping
                // the photo again asks once more.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    LogUtil.e("denied", permission);

                } else {
                    if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                        LogUtil.e("allowed", permission);
                    } else {
                        LogUtil.e("set to never ask again", permission);
                        somePermissionsForeverDenied = true;
                    }
                }
            }
            if (somePermissionsForeverDenied) {
                //Show alert dialog
                String msg;
                // Picks the message by what is still denied: all three give the first message.
                // Write and read storage denied while camera is granted give the storage message.
                // Any other mix, such as only the camera denied, gives the camera message.
                if (ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this,Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED){
                    msg = getString(R.string.msg_location_storage_camera_permissions_denied_forever);
                }
                else if (ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED){
                    msg = getString(R.string.msg_location_storage_camera_permissions_denied_forever_storage);
                }
                else{
                    msg = getString(R.string.msg_location_camera_permissions_denied_forever);
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getString(R.string.permission_required))
                        .setMessage(msg)
                        .setPositiveButton(getText(R.string.open_settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Opens this app's system settings page, where a permission denied
                                // with "never ask again" can still be granted.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", getPackageName(), null));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                        .setCancelable(false);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                isOpenPermissionDial = true;
            }

        } else {
            // When all permissions are granted, request code 0 reopens the picker dialog that was
            // blocked while permissions were missing.
            switch (requestCode) {
                case 0:
                    selectImage();
                    break;
            }
        }
    }

    /**
     * Reports RESULT_OK, even when nothing was saved, once the profile has loaded; before that
     * there is no profile to hand back.
     */
    public void SendResult() {
        Intent intent = new Intent();
        intent.putExtra("model",mProfileData);
        setResult(mProfileData != null ? RESULT_OK : RESULT_CANCELED, intent);
        finish();
        LogUtil.w("Update_OtherUserProfileActivity", "mProfileData: " + (mProfileData != null ? mProfileData.getUserName() : null));
    }

    @Override
    public void onBackPressed() {
        // Back goes through SendResult as well, so the caller always receives the latest loaded
        // profile, even when the edits were not saved.
        SendResult();
    }
}
