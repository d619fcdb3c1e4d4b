package com.rallenia.bemixapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.Toast;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.AppDetails;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.FCM;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NavigationsUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Implements OnConnectionFailedListener because enableAutoManage in performTask takes this
 * activity as its failure listener.
 */
public class SplashActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built only for saved login type 2 and auto-managed by this activity, so it is connected and
     * released with the activity's lifecycle.
     */
    private GoogleApiClient mGoogleApiClient;
    private CallbackManager callbackManager;
    private boolean isOpenPermissionDial = false;
    private boolean isAlreadyAsk = false;

    //G-ID
    private String googleFirstName;
    /**
     * The Google fields are filled by handleSignInResult from the signed-in account and read back
     * by checkForLogin(2) to build the social login body.
     */
    private String googleLastName;
    private String googleId;
    private String googleEmail;
    private String googleProfile;
    private String googleToken;

    //F-ID
    private String fbFirst_name;
    private String fbLast_name;
    private String fbId;
    private String fbName;
    /**
     * Starts as an empty string rather than null because checkForLogin calls equalsIgnoreCase on
     * it. It stays empty when the Graph response has no email field, and the email key is then
     * left out of the request.
     */
    private String fbEmail = "";
    private String fbProfile;
    private String fbToken;

    /**
     * Assigned in onCreate, and performTask and checkForLogin both read it, so neither may run
     * before onCreate. The keys used here are is_login, KEY_LOGIN_TYPE, user_email, user_pass,
     * KEY_FCM_TOKEN, user_token, ruid and ruuid.
     */
    private TinyDB tinyDB;

    private AppCompatTextView txtTitle, txtDesc;
    private AppCompatButton btnUpdate;
    /**
     * Holds the update title, description and button; it stays visible whenever the server version
     * differs from the built-in one.
     */
    private ScrollView layoutUpdate;

    private String TAG = SplashActivity.class.getSimpleName();

    /**
     * Receives "referral" broadcasts and saves the two ids carried in the referral extra so later
     * code can read them as ruid and ruuid.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("InstallReceiver", "broadcastReceiver_In----");
            String mReferral = intent.getStringExtra("referral");

            Log.e("InstallReceiver", "broadcastReceiver_codea------------" + mReferral);
            TinyDB mDb = new TinyDB(context);

            try {
                assert mReferral != null;
                // Splits on "_" and then on "=", so "a=12_b=ab" gives "12" and "ab". With
                // "a=12=x_b=ab", only the text between the first and second "=" is kept, so the
                // first id is still "12". A value missing a part throws before either put, so
                // nothing partial is stored, and the catch only prints the error.
                String[] referralArray = mReferral.split("_");
                String mReferralUId = referralArray[0].split("=")[1];
                String mReferralUuId = referralArray[1].split("=")[1];

                Log.e("InstallReceiver", "mReferralUId : " + mReferralUId + "\tmReferralUuId : " + mReferralUuId);

                mDb.putString("ruid", mReferralUId);
                mDb.putString("ruuid", mReferralUuId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        layoutUpdate = (ScrollView) $(R.id.layoutUpdate);
        txtTitle = (AppCompatTextView) $(R.id.txtTitle);
        txtDesc = (AppCompatTextView) $(R.id.txtDesc);
        btnUpdate = (AppCompatButton) $(R.id.btnUpdate);
        // The temporary download folder is wiped only when both storage permissions are already
        // held. An IOException from the delete is printed and startup goes on.
        if (checkPermission()) {
            /*Delete TempDownloadFile*/
            try {
                org.apache.commons.io.FileUtils.deleteDirectory(new File(FileUtils.getTempHiddenDirectoryPath(this)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        tinyDB = new TinyDB(this);
        // Registered with a broadcast permission built from the package name, so only senders
        // holding that permission reach this receiver.
        registerReceiver(broadcastReceiver, new IntentFilter("referral"), getPackageName() + ".permission.REFERRAL", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Portrait is forced only on versions below O; from O on, the orientation is left as it is
        // here.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Runs on every resume, so coming back to this screen repeats the version check and, on a
        // match, calls performTask again.
        CheckUpdate();
    }

    /**
     * Posts the login routing to a Handler bound to the calling thread's looper with a 1000 ms
     * delay. The Retrofit callback in CheckUpdate calls it on the main thread, so the Google and
     * Facebook calls and the navigation all run there.
     */
    public void performTask() {
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Without a saved login flag, the routing skips every sign-in path and opens
                    // the home screen directly.
                    if (tinyDB.getBoolean("is_login")) {

                        int KEY_LOGIN = tinyDB.getInt("KEY_LOGIN_TYPE");

                        // A saved type other than 1, 2 or 3 matches no branch, so nothing is
                        // started and the splash stays on screen.
                        if (KEY_LOGIN == 2) {

                            // The web client ID is asked for an ID token so handleSignInResult can
                            // read googleToken and pass it to the server as token.
                            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                    .requestIdToken(getString(R.string.default_web_client_id))
                                    .requestEmail()
                                    .build();

                            mGoogleApiClient = new GoogleApiClient.Builder(SplashActivity.this)
                                    .enableAutoManage(SplashActivity.this, SplashActivity.this)
                                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                                    .build();

                            // Silent sign-in finishes at once when a cached sign-in is still
                            // valid. Otherwise a loading dialog is shown and the result arrives in
                            // the callback, which hides it before handling the result.
                            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
                            if (opr.isDone()) {
                                LogUtil.d("SplashScreen", "Got cached sign-in");
                                GoogleSignInResult result = opr.get();
                                handleSignInResult(result);
                            } else {
                                mDialog = GlobalData.ShowLoading(SplashActivity.this);
                                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                                    @Override
                                    public void onResult(GoogleSignInResult googleSignInResult) {
                                        GlobalData.HideDialog(mDialog);
                                        handleSignInResult(googleSignInResult);
                                    }
                                });
                            }
                        } else if (KEY_LOGIN == 3) {
                            //Get Profile Detail
                            boolean isLoggedIn = AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired();
                            // isLoggedIn holds true when there is no current token or it has
                            // expired. So the profile is fetched only for a live token, and the
                            // sign-in screen opens otherwise.
                            LogUtil.e("currentAccessToken", "IN.." + AccessToken.getCurrentAccessToken());
                            if (!isLoggedIn) {
                                Profile currentProfile = Profile.getCurrentProfile();
                                LogUtil.d("TAG", "Username is: " + (currentProfile != null ? currentProfile.getName() : null));
                                getUserProfile(AccessToken.getCurrentAccessToken());
                            } else {
                                NavigationsUtil.openSignInActivity(SplashActivity.this);
                                finish();
                            }

                            // In the registered callback, onSuccess fetches the profile with the
                            // new token, while cancel and error do nothing.
                            callbackManager = CallbackManager.Factory.create();
                            LoginManager.getInstance().registerCallback(callbackManager,
                                    new FacebookCallback<LoginResult>() {
                                        @Override
                                        public void onSuccess(LoginResult loginResult) {
                                            LogUtil.d("API123", (AccessToken.getCurrentAccessToken() == null) + " ??");
                                            getUserProfile(loginResult.getAccessToken());
                                        }

                                        @Override
                                        public void onCancel() {

                                        }

                                        @Override
                                        public void onError(FacebookException exception) {
                                        }
                                    });

                        } else if (KEY_LOGIN == 1) {
                            // Email login needs the network; offline, only an alert is shown and
                            // the splash stays on screen.
                            if (NetworkManager.isInternetConnected(SplashActivity.this)) {
                                checkForLogin(1);
                            } else {
                                GlobalData.showAlert(SplashActivity.this, getString(R.string.connect_net));
                            }
                        }

                    } else {

                        Intent intent = new Intent(SplashActivity.this, NewMainHomeActivity.class);
                        startActivity(intent);
                        finish();

                    }
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the token for checkForLogin and then runs an async Graph "me" request. A null JSON
     * result sends the user to sign-in. Missing id, name, first_name or last_name throws a
     * JSONException that is only printed, so checkForLogin(3) never runs and the splash stays.
     * Email is optional and read only when present.
     */
    private void getUserProfile(AccessToken currentAccessToken) {
        /*PARSE USER PROFILE*/

        fbToken = currentAccessToken.getToken();

        GraphRequest request = GraphRequest.newMeRequest(
                currentAccessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                        if (jsonObject == null) {
                            NavigationsUtil.openSignInActivity(SplashActivity.this);
                            finish();
                            return;
                        }
                        try {
                            LogUtil.e("GraphRequest", "jsonObject==> " + jsonObject.toString());

                            fbId = jsonObject.getString("id");
                            fbName = jsonObject.getString("name");
                            fbFirst_name = jsonObject.getString("first_name");
                            fbLast_name = jsonObject.getString("last_name");

                            if (jsonObject.has("email"))
                                fbEmail = jsonObject.getString("email");

                            // The profile picture address is built from the Graph id with the
                            // large picture size and sent as imageURL.
                            fbProfile = "https://graph.facebook.com/" + fbId + "/picture?type=large";

                            LogUtil.e("id", fbId + "");
                            checkForLogin(3);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // More fields are requested than are read; only id, name, first_name, last_name and email
        // are used in the callback.
        parameters.putString("fields", "id,name,link,email,gender,last_name,first_name,locale,timezone,updated_time,verified");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * On success, copies the account's names, id, email, photo and ID token into the google*
     * fields and then calls checkForLogin(2). On failure, hides the loading dialog and opens
     * sign-in.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        LogUtil.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            LogUtil.e(TAG, "acct info: " + acct.toString());
            LogUtil.e(TAG, "display name: " + acct.getDisplayName());
            LogUtil.e(TAG, "USerId: " + acct.getId());

            googleToken = acct.getIdToken();

            googleFirstName = acct.getGivenName();
            googleLastName = acct.getFamilyName();
            googleId = acct.getId();
            // String.valueOf turns a null photo Uri into the text "null", and that text is what
            // gets sent as imageURL.
            googleProfile = String.valueOf(acct.getPhotoUrl());
            googleEmail = acct.getEmail();

            LogUtil.e(TAG, "First Name: " + googleFirstName + "Last Name: " + googleLastName + ", email: " + googleEmail + ", Image: " + googleProfile + ", id: " + googleId);
            checkForLogin(2);

            GlobalData.HideDialog(mDialog);
        } else {
            GlobalData.HideDialog(mDialog);
            NavigationsUtil.openSignInActivity(SplashActivity.this);
            finish();
        }
    }


    /**
     * Returns true only when both write and read external storage are granted; either one missing
     * gives false.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE);
        return (result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Request code 100 carries the two storage results. Granted or denied, performTask runs, and a
     * denial also sets isAlreadyAsk. An empty result array only logs a message and does not
     * continue startup.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100:
                if (grantResults.length > 0) {
                    boolean StoragePermission1 = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // Reads two results, one per storage permission, in the order they were
                    // requested.
                    boolean StoragePermission2 = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if ((StoragePermission1 && StoragePermission2)) {
                        LogUtil.w("Permission", "Permission Granted, Now you can access Read State Permission Data.");
                        performTask();
                    } else {
                        LogUtil.e("Permission", "Permission Denied, You cannot access Read State Permission Data.");
                        isAlreadyAsk = true;
                        performTask();
                    }
                } else {
                    LogUtil.w("Permission", "Permission Force Denied");
                }
                break;
        }
    }

    /**
     * Google API connection failures are only logged; no navigation happens here.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        LogUtil.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Offline, only an alert is shown, and the check repeats on the next resume. Online, the app
     * details are parsed into the update panel. A non-numeric version, a null title or a null
     * description throws into the outer catch, which only prints it, so neither the panel nor
     * performTask is reached.
     */
    private void CheckUpdate() {
        if (NetworkManager.isInternetConnected(SplashActivity.this)) {
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call = apiService.callGetAppDetails();
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    try {
                        if (response != null) {
                            if (response.isSuccessful()) {

                                Gson gson = new GsonBuilder().create();
                                AppDetails mAppDetails = gson.fromJson(response.body().string(), AppDetails.class);

                                int version = Integer.parseInt(mAppDetails.getVersion());
                                String title = mAppDetails.getTitle();
                                String desc = mAppDetails.getDescription();
                                String btn = mAppDetails.getButtonName();
                                String link = mAppDetails.getLink();

                                // Title and description are shown only when non-empty, while the
                                // button keeps its layout text unless the server sends a non-empty
                                // label.
                                if (!title.equals("")) {
                                    txtTitle.setVisibility(View.VISIBLE);
                                    txtTitle.setText(title);
                                }

                                if (!desc.equals("")) {
                                    txtDesc.setVisibility(View.VISIBLE);
                                    txtDesc.setText(desc);
                                }

                                if (btn != null && !btn.equals("")) {
                                    btnUpdate.setText(btn);
                                }

                                // Opens the server link with ACTION_VIEW. If no app can handle it,
                                // the exception is caught and printed and the screen stays.
                                btnUpdate.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });

                                // The built-in version number is compared with the server value.
                                // For a server value of "4", the panel is hidden and login routing
                                // starts. For "3" or "5", the panel is shown and startup stops
                                // until the user leaves through the button.
                                int current_version = 4;

                                if (current_version == version) {
                                    layoutUpdate.setVisibility(View.GONE);
                                    performTask();
                                } else {
                                    layoutUpdate.setVisibility(View.VISIBLE);
                                }

                            } else {
                                // A non-2xx reply is parsed as an error object and its message is
                                // shown in an alert; routing does not continue.
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(SplashActivity.this, mError.getMessage());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // An IOException, such as a timeout or lost connection, shows the slow-network
                // toast, while other failures are only logged.
                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());

                    if (t instanceof IOException) {
                        Toast.makeText(SplashActivity.this, getString(R.string.slow_network), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            GlobalData.showAlert(SplashActivity.this, getString(R.string.connect_net));
        }
    }

    /*
    *Check if user is previously login, then he will call login api automatically
    */

    private void checkForLogin(int type) {

        String mFcmToken = tinyDB.getString("KEY_FCM_TOKEN");

        // The timezone ID and raw offset come from the formatter's default zone. The offset is in
        // milliseconds and ignores daylight saving, so a zone at UTC+5:30 gives 19800000.
        SimpleDateFormat date = new SimpleDateFormat("z", Locale.getDefault());
        String mTimezone = date.getTimeZone().getID();
        int mTimezoneOffset = date.getTimeZone().getRawOffset();

        LogUtil.w("TimeZone", "Id : " + mTimezone);
        LogUtil.w("TimeZone", "RawOffset : " + mTimezoneOffset);

        mDialog = GlobalData.ShowLoading(SplashActivity.this);
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);


        JSONObject jsonObject = new JSONObject();
        if (type == 1) {
            try {
                jsonObject.put("email", tinyDB.getString("user_email"));
                jsonObject.put("password", tinyDB.getString("user_pass"));
                // fcmToken is added only when the stored value is non-empty, in every branch.
                if (!mFcmToken.equalsIgnoreCase(""))
                    jsonObject.put("fcmToken", mFcmToken);
                jsonObject.put("androidId", GlobalData.GetAndroidId(SplashActivity.this));

                /*CUSTOM_PARAM*/
                jsonObject.put("timezone", mTimezone);
                jsonObject.put("timezoneOffset", mTimezoneOffset);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (type == 2) {
            /*G-LOGIN*/

            try {
                jsonObject.put("firstName", googleFirstName);
                jsonObject.put("lastName", googleLastName);
                jsonObject.put("userId", googleId);
                jsonObject.put("email", googleEmail);
                jsonObject.put("service", "google");
                jsonObject.put("token", googleToken);
                jsonObject.put("imageURL", googleProfile);
                if (!mFcmToken.equalsIgnoreCase(""))
                    jsonObject.put("fcmToken", mFcmToken);
                jsonObject.put("androidId", GlobalData.GetAndroidId(SplashActivity.this));

                /*CUSTOM_PARAM*/
                jsonObject.put("timezone", mTimezone);
                jsonObject.put("timezoneOffset", mTimezoneOffset);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (type == 3) {
            /*F-LOGIN*/

            try {
                jsonObject.put("firstName", fbFirst_name);
                jsonObject.put("lastName", fbLast_name);
                jsonObject.put("userId", fbId);
                if (!fbEmail.equalsIgnoreCase(""))
                    jsonObject.put("email", fbEmail);
                jsonObject.put("service", "facebook");
                jsonObject.put("token", fbToken);
                jsonObject.put("imageURL", fbProfile);
                if (!mFcmToken.equalsIgnoreCase(""))
                    jsonObject.put("fcmToken", mFcmToken);
                jsonObject.put("androidId", GlobalData.GetAndroidId(SplashActivity.this));

                /*CUSTOM_PARAM*/
                jsonObject.put("timezone", mTimezone);
                jsonObject.put("timezoneOffset", mTimezoneOffset);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Only the parameter names are logged; the values hold credentials
        LogUtil.e("jsonObject..", "Input Param => " + jsonObject.names());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        Call<ResponseBody> call = null;

        // Type 1 posts to the sign-in endpoint and types 2 and 3 post to the social sign-in
        // endpoint.
        if (type == 1) {
            call = apiService.callSignIn(body);
        } else if (type == 2 || type == 3) {
            call = apiService.callSocialSignin(body);
        }
        LogUtil.e("ResponseBody..", "Input 1 " + type);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                GlobalData.HideDialog(mDialog);
                LogUtil.e("ResponseBody..", "Input => " + response.code());
                try {
                    if (response != null) {
                        LogUtil.e("ResponseBody..", "Input 2 " + "");
                        if (response.isSuccessful()) {
                            LogUtil.e("ResponseBody..", "Input 3 " + response.isSuccessful());
                            // The session token comes from the Authorization response header. When
                            // it is present, it is saved with is_login so the next launch takes
                            // the saved-login path. A missing or empty header shows the null_token
                            // alert and keeps the splash.
                            String token = response.headers().get("Authorization");
                            if (token != null && !token.equals("")) {
                                tinyDB.putString("user_token", token);
                                tinyDB.putBoolean("is_login", true);

                                // The isFcm and mData extras come from the intent that launched
                                // this activity. The notification's id is removed from the store
                                // before routing.
                                boolean isFcm = getIntent().getBooleanExtra("isFcm", false);

                                LogUtil.e("MyFirebaseMsgService", "Splash_isFcm : " + isFcm);
                                if (isFcm) {
                                    FCM mFcm = (FCM) getIntent().getSerializableExtra("mData");
                                    tinyDB.remove(mFcm.getId());

                                    // A NEW_VIDEO notification opens the detail screen for its
                                    // video id. Any other type opens home with isFcm passed along.
                                    if (mFcm.getType().equalsIgnoreCase("NEW_VIDEO")) {
                                        NavigationsUtil.openTagSoundDetailActiivty(SplashActivity.this, new ArrayList<>(), 0, 1, 1, 8, mFcm.getVideoId(), "");
                                        finish();
                                    } else {
                                        Intent intent = new Intent(SplashActivity.this, NewMainHomeActivity.class);
                                        intent.putExtra("isFcm", isFcm);
                                        startActivity(intent);
                                        finish();
                                    }
                                } else {
                                    Intent intent = new Intent(SplashActivity.this, NewMainHomeActivity.class);
                                    startActivity(intent);
                                    finish();
                                }

                            } else {
                                GlobalData.showAlert(SplashActivity.this, getString(R.string.null_token));
                            }
                        } else {
                            // A rejected login shows the server message, clears the TinyDB store
                            // and opens sign-in. A body that cannot be read is only printed, and
                            // the splash stays.
                            try {
                                Gson gson = new GsonBuilder().create();
                                ErrorPojoClass mError = gson.fromJson(
                                        response.errorBody().string(), ErrorPojoClass.class);
                                Toast.makeText(SplashActivity.this, mError.getMessage(), Toast.LENGTH_SHORT).show();
                                tinyDB.clear();
                                NavigationsUtil.openSignInActivity(SplashActivity.this);
                                finish();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // On network failure, only the dialog is hidden and the error logged, so the user
            // stays on the splash.
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                GlobalData.HideDialog(mDialog);
                LogUtil.e("TAG", t.toString());
            }
        });
    }

    /**
     * Analytics start and stop are reported in onStart and onStop so each visible period of this
     * screen is recorded as a pair.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.e("InstallReceiver", "onStart----");
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("InstallReceiver", "onStop----");
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }


}
