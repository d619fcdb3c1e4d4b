/*
 * Signs a user in by one of three routes (email and password, Google, or Facebook), posts the
 * gathered details to a backend and stores the returned session in TinyDB. onCreate builds the
 * Google client, tries a silent Google sign-in at once and reuses any current Facebook access
 * token, so a user who already authorised either service can be signed in without touching the
 * screen. Google results reach handleSignInResult, Facebook profiles reach the Graph callback in
 * getUserProfile, and form input goes through onClick and validate. All three routes end in
 * performSignIn with type 1, 2 or 3, which reads the google* or fb* fields, so those must be
 * filled before it runs.
 */
package com.rallenia.bemixapp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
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

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own click listener for every tappable view and as the connection-failure listener
 * that enableAutoManage needs.
 */
public class SignInActivity extends BaseActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * performSignIn replaces this with a fresh loading dialog on each call, so the hide calls in
     * its callbacks act on the latest one.
     */
    private Dialog mDialog;
    private EditText mEdtEmail, mEdtPass;
    private ImageView mIvHideShowPass;

    private GoogleApiClient mGoogleApiClient;
    private TinyDB tinyDB;

    private CallbackManager callbackManager;
    /**
     * Only fbEmail starts as an empty string. performSignIn compares it with "" to leave out email
     * when the Graph response had none. The other fb fields stay null until getUserProfile fills
     * them.
     */
    private String fbToken, fbId, fbName, fbFirst_name, fbLast_name, fbProfile, fbEmail = "";
    private String googleToken, googleId, googleFirstName, googleLastName, googleEmail, googleProfile;

    /**
     * Read from the launching intent. When true, a successful sign-in only finishes this screen
     * and returns to the caller instead of opening the home screen.
     */
    private boolean isFromPostVideo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558450);

        isFromPostVideo = getIntent().getBooleanExtra("isFromPostVideo", false);
        LogUtil.w("SignInActivity", "Start ACtivty..............2");
        tinyDB = new TinyDB(this);
        // Only logs the signing-certificate digests. Nothing else depends on it.
        getKeyHash();
        initViews();
    }

    private void initViews() {
        mEdtEmail = (EditText) $(R.id.edt_email);
        mEdtPass = (EditText) $(R.id.edt_pass);

        mIvHideShowPass = (ImageView) $(R.id.iv_hide_show_pass);

        // Shown before the silent Google attempt below. handleSignInResult or the pending-result
        // callback hides it.
        mDialog = GlobalData.ShowLoading(this);

        // Asking for the ID token and the email makes getIdToken and getEmail on the account carry
        // values, which performSignIn sends as "token" and "email".
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(2131820626))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google APIs
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // A cached result is handled straight away; otherwise the callback handles it later.
        // Either way a failed result only hides the dialog, and a successful one goes on to
        // performSignIn(2).
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        if (opr.isDone()) {
            LogUtil.d("SignInActivity", "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    GlobalData.HideDialog(mDialog);
                    handleSignInResult(googleSignInResult);
                }
            });
        }

        LogUtil.e("currentAccessToken", "IN.." + AccessToken.getCurrentAccessToken());
        // Independent of the Google check above. If both a Google account and a Facebook token are
        // available, each starts its own sign-in request.
        if (AccessToken.getCurrentAccessToken() != null) {
            Profile currentProfile = Profile.getCurrentProfile();
            LogUtil.d("TAG", "Username is: " + (currentProfile != null ? currentProfile.getName() : null));
            getUserProfile(AccessToken.getCurrentAccessToken());
        }

        $(R.id.iv_login_fb).setOnClickListener(this);
        $(R.id.iv_login_google).setOnClickListener(this);
        $(R.id.tv_forgot_pass).setOnClickListener(this);
        $(R.id.tv_sign_up).setOnClickListener(this);
        $(R.id.tv_sign_in).setOnClickListener(this);

        $(R.id.iv_hide_show_pass).setOnClickListener(this);
    }

    /**
     * Separates the Google sign-in result from Facebook results in onActivityResult.
     */
    private static final int RC_SIGN_IN = 7;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code goes to callbackManager. Only the Facebook button creates it, so
        // this branch relies on that button having started the activity for result.
        if (requestCode == RC_SIGN_IN) {
            LogUtil.e("onActivityResult", "In.." + data.toString());
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            LogUtil.e("onActivityResult", "In.." + result.getSignInAccount());
            handleSignInResult(result);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On success, copies the account details into the google* fields and calls performSignIn(2).
     * On failure, it only hides the loading dialog and the user stays on the form.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        LogUtil.d("SignInActivity", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in successfully, continue with the social sign-in.
            GoogleSignInAccount acct = result.getSignInAccount();
            LogUtil.e("SignInActivity", "acct info: " + acct.toString());

            LogUtil.e("SignInActivity", "display name: " + acct.getDisplayName());
            LogUtil.e("SignInActivity", "USerId: " + acct.getId());

            googleToken = acct.getIdToken();
            googleFirstName = acct.getGivenName();
            googleLastName = acct.getFamilyName();
            googleId = acct.getId();
            // String.valueOf turns a missing photo URI into the text "null", which is then sent as
            // imageURL.
            googleProfile = String.valueOf(acct.getPhotoUrl());
            googleEmail = acct.getEmail();

            LogUtil.e("SignInActivity", "First Name: " + googleFirstName +
                    "Last Name: " + googleLastName + ", email: " + googleEmail + ", Image: " + googleProfile + ", id: " + googleId);
            GlobalData.HideDialog(mDialog);
            performSignIn(2);
        } else {
            GlobalData.HideDialog(mDialog);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {

            case R.id.iv_hide_show_pass:
                // The current tag decides the state. If it matches the first string resource, the
                // password is shown as plain text and the tag switches; otherwise the field is
                // masked again. The view must start with a tag set, or getTag returns null here.
                if (mIvHideShowPass.getTag().equals(getString(2131820812))) {
                    mIvHideShowPass.setTag(getString(2131820940));
                    mIvHideShowPass.setImageResource(2131231087);
                    mEdtPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mIvHideShowPass.setTag(getString(2131820812));
                    mIvHideShowPass.setImageResource(2131231186);
                    mEdtPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;

            case R.id.iv_login_fb:
                // The login result comes back later through onActivityResult, so registering the
                // callback after this call still catches it. Each tap creates a new
                // CallbackManager, replacing the field.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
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
                break;
            case R.id.iv_login_google:
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
                break;
            case R.id.tv_forgot_pass:
                intent = new Intent(this, ForgotPassActivty.class);
                startActivity(intent);
                break;
            case R.id.tv_sign_in:
                // Form errors are checked before connectivity, so the user sees a validation
                // message even when offline.
                if (validate()) {
                    if (NetworkManager.isInternetConnected(this)) {
                        performSignIn(1);
                    } else {
                        GlobalData.showAlert(this, getString(2131820723));
                    }
                }
                break;
            case R.id.tv_sign_up:
                intent = new Intent(this, SignUpActiivty.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Saves the access token for performSignIn, then asks the Graph API for the user's own profile
     * asynchronously. The callback fills the fb* fields and calls performSignIn(3).
     */
    private void getUserProfile(AccessToken currentAccessToken) {
        fbToken = currentAccessToken.getToken();

        GraphRequest request = GraphRequest.newMeRequest(
                currentAccessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                        // A null object means the Graph request gave no data, so the flow stops
                        // with the dialog hidden.
                        if (jsonObject == null) {
                            GlobalData.HideDialog(mDialog);
                            return;
                        }
                        try {
                            LogUtil.e("GraphRequest", "jsonObject==> " + jsonObject.toString());
                            // getString throws JSONException if id, name, first_name or last_name
                            // is missing. The catch below then hides the dialog and no sign-in is
                            // sent.
                            fbId = jsonObject.getString("id");
                            fbName = jsonObject.getString("name");
                            fbFirst_name = jsonObject.getString("first_name");
                            fbLast_name = jsonObject.getString("last_name");
                            // The email is optional, because the user may not grant it. Without
                            // it, fbEmail keeps its previous value, "" on first use.
                            if (jsonObject.has("email"))
                                fbEmail = jsonObject.getString("email");

                            fbProfile = "https://graph.facebook.com/" + fbId + "/picture?type=large";
                            LogUtil.e("id", "" + fbId);

                            GlobalData.HideDialog(mDialog);
                            performSignIn(3);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            GlobalData.HideDialog(mDialog);
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // More fields are requested than are read. Only id, name, first_name, last_name and email
        // are used above.
        parameters.putString("fields", "id,name,link,email,gender,last_name,first_name,locale,timezone,updated_time,verified");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Hashes each signing certificate of this package and logs the result in Base64. Both
     * exceptions are swallowed, so a failure just logs nothing.
     */
    private void getKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                LogUtil.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
    }

    /**
     * Type 1 is the email form, type 2 Google and type 3 Facebook. Builds a JSON body for the
     * chosen type, sends it to callSignIn or callSocialSignin, and on success saves the session
     * and leaves this screen.
     */
    private void performSignIn(final int loginType) {
        String mFcmToken = tinyDB.getString("KEY_FCM_TOKEN");

        // The formatter carries the device's default zone. getRawOffset is in milliseconds and
        // ignores daylight saving, e.g. UTC+05:30 gives 19800000.
        SimpleDateFormat date = new SimpleDateFormat("z", Locale.getDefault());
        String mTimezone = date.getTimeZone().getID();
        int mTimezoneOffset = date.getTimeZone().getRawOffset();

        mDialog = GlobalData.ShowLoading(this);

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        JSONObject jsonObject = new JSONObject();
        // Shadows the field of the same name. The response callback below uses this local
        // instance.
        final TinyDB tinyDB = new TinyDB(this);

        if (loginType == 1) {
            try {
                jsonObject.put("email", mEdtEmail.getText().toString());
                jsonObject.put("password", mEdtPass.getText().toString());
                // fcmToken is sent only when one has been stored, i.e. when getString returns a
                // non-empty value.
                if (!mFcmToken.equalsIgnoreCase("")) {
                    jsonObject.put("fcmToken", mFcmToken);
                }
                // Each branch catches its own exceptions. A failure part-way sends whatever keys
                // were already put.
                jsonObject.put("androidId", GlobalData.GetAndroidId(this));
                jsonObject.put("timezone", mTimezone);
                jsonObject.put("timezoneOffset", mTimezoneOffset);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (loginType == 2) {
            try {
                jsonObject.put("firstName", googleFirstName);
                jsonObject.put("lastName", googleLastName);
                jsonObject.put("userId", googleId);
                jsonObject.put("email", googleEmail);
                jsonObject.put("service", "google");
                jsonObject.put("token", googleToken);
                jsonObject.put("imageURL", googleProfile);
                if (!mFcmToken.equalsIgnoreCase("")) {
                    jsonObject.put("fcmToken", mFcmToken);
                }
                jsonObject.put("androidId", GlobalData.GetAndroidId(this));

                String uId = tinyDB.getString("ruid");
                String uUId = tinyDB.getString("ruuid");
                LogUtil.d("Referral", "<" + uId + ">\t<" + uUId + ">");
                // The referral pair is sent only when both stored values are non-empty. If either
                // is missing, neither "u" nor "i" is added.
                if (!uId.equals("") && !uUId.equals("")) {
                    jsonObject.put("u", uId);
                    jsonObject.put("i", uUId);
                }

                jsonObject.put("timezone", mTimezone);
                jsonObject.put("timezoneOffset", mTimezoneOffset);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (loginType == 3) {
            try {
                jsonObject.put("firstName", fbFirst_name);
                jsonObject.put("lastName", fbLast_name);
                jsonObject.put("userId", fbId);
                // Leaves out email when the Graph profile had none, instead of sending an empty
                // string.
                if (!fbEmail.equalsIgnoreCase(""))
                    jsonObject.put("email", fbEmail);
                jsonObject.put("service", "facebook");
                jsonObject.put("token", fbToken);
                jsonObject.put("imageURL", fbProfile);
                if (!mFcmToken.equalsIgnoreCase("")) {
                    jsonObject.put("fcmToken", mFcmToken);
                }
                jsonObject.put("androidId", GlobalData.GetAndroidId(this));

                String uId = tinyDB.getString("ruid");
                String uUId = tinyDB.getString("ruuid");
                LogUtil.d("Referral", "<" + uId + ">\t<" + uUId + ">");
                if (!uId.equals("") && !uUId.equals("")) {
                    jsonObject.put("u", uId);
                    jsonObject.put("i", uUId);
                }
                jsonObject.put("timezone", mTimezone);
                jsonObject.put("timezoneOffset", mTimezoneOffset);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The same body format serves both endpoints. The service key tells the social endpoint
        // which provider the token belongs to.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        // This class only passes types 1 to 3, so call is always set. Any other value would leave
        // the request unsent and the loading dialog showing.
        Call<ResponseBody> call = null;
        if (loginType == 1)
            call = apiService.callSignIn(body);
        else if (loginType == 2 || loginType == 3) {
            call = apiService.callSocialSignin(body);
        }
        if (call != null) {
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    GlobalData.HideDialog(mDialog);
                    try {
                        if (response != null) {
                            if (response.isSuccessful()) {
                                // The session is taken from response headers rather than the body.
                                // A success without an Authorization header is treated as a failed
                                // sign-in below.
                                String token = response.headers().get("Authorization");
                                String userId = response.headers().get("userId");

                                // Stored before the token check, so even a tokenless success
                                // records the attempted login type.
                                tinyDB.putInt("KEY_LOGIN_TYPE", loginType);

                                if (token != null && !token.equals("")) {
                                    final TinyDB tinyDB = new TinyDB(SignInActivity.this);
                                    tinyDB.putString("user_token", token);
                                    tinyDB.putString("user_id", userId);
                                    // Email and password come from the form fields for every login
                                    // type. For social sign-ins they hold whatever the user typed,
                                    // possibly nothing.
                                    tinyDB.putString("user_email", mEdtEmail.getText().toString());
                                    tinyDB.putString("user_pass", mEdtPass.getText().toString());

                                    tinyDB.putBoolean("is_login", true);

                                    // When opened from video posting, finish alone returns the
                                    // user to that flow.
                                    if (!isFromPostVideo) {
                                        Intent intent = new Intent(SignInActivity.this, NewMainHomeActivity.class);
                                        startActivity(intent);
                                    }
                                    finish();
                                } else {
                                    GlobalData.showAlert(SignInActivity.this, getString(2131820945));
                                }
                            } else {
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError;

                                    // Non-2xx responses are expected to carry a JSON error body
                                    // mapped to ErrorPojoClass, whose message is shown as an
                                    // alert.
                                    mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(SignInActivity.this, mError.getMessage());
                                } catch (IOException e) {
                                    GlobalData.HideDialog(mDialog);
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        GlobalData.HideDialog(mDialog);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                }
            });
        }
    }

    private boolean validate() {
        boolean isValid = true;
        String msg = "";
        if (TextUtils.isEmpty(mEdtEmail.getText().toString().trim())) {
            isValid = false;
            msg = getString(2131820709);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(mEdtEmail.getText().toString()).matches()) {
            isValid = false;
            msg = getString(2131820737);
        } else if (TextUtils.isEmpty(mEdtPass.getText().toString().trim())) {
            isValid = false;
            msg = getString(2131820716);
        }

        if (!isValid) {
            GlobalData.showAlert(this, msg);
        }
        return isValid;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        LogUtil.w("SignInActivity", "Stop ACtivty..............2");

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogUtil.d("SignInActivity", "onConnectionFailed:" + connectionResult);
    }
}
