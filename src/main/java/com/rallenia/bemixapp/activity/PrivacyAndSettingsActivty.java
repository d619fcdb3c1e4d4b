/*
 * A settings menu that opens the privacy, push notification, change password and web policy
 * screens and performs logout. initViews builds a Google API client managed by this activity so
 * that logout can sign out a Google user, and it shows the change password row only for login type
 * 1. Logout is confirmed through a dialog. It then signs out of the provider that matches the
 * stored KEY_LOGIN_TYPE (2 for Google, 3 for Facebook), resets the TinyDB session values, and
 * restarts at SplashActivity in a fresh task.
 */
package com.rallenia.bemixapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.util.DialogAlertConfirm;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.TinyDB;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class PrivacyAndSettingsActivty extends BaseActivity implements View.OnClickListener {

    private Context mContext;
    private TinyDB mTinyTb;
    /**
     * Built in initViews. enableAutoManage ties its connection to this activity's lifecycle, so it
     * is ready when the logout callback uses it.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558446);
        mContext = this;
        mTinyTb = new TinyDB(mContext);
        initViews();
    }

    private void initViews() {
        // Only email is requested; these options configure the Google sign-in API that is added to
        // the client below.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        // Connection failures are only logged; logout still proceeds with the
                        // local cleanup.
                        LogUtil.d("FragmentMenu", "onConnectionFailed:" + connectionResult);
                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        $(R.id.ll_back).setOnClickListener(this);
        $(R.id.ll_privacy_safety).setOnClickListener(this);
        $(R.id.ll_terms_use).setOnClickListener(this);
        $(R.id.ll_policy).setOnClickListener(this);
        $(R.id.ll_logout).setOnClickListener(this);
        $(R.id.ll_push_noti).setOnClickListener(this);
        $(R.id.ll_change_password).setOnClickListener(this);

        // Only login type 1 shows the password row. Types 2 and 3 are signed out through Google
        // and Facebook in the logout dialog, and those types hide it.
        if (mTinyTb.getInt("KEY_LOGIN_TYPE") == 1) {
            $(R.id.ll_change_password).setVisibility(View.VISIBLE);
        } else {
            $(R.id.ll_change_password).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;

            case R.id.ll_privacy_safety:
                startActivity(new Intent(mContext, PrivacyAndSafetyActivity.class));
                break;

            case R.id.ll_terms_use:
                Intent intentTerms = new Intent(mContext, WebLinkActivity.class);
                // Both web screens receive a URL made of the API base URL plus a fixed path, and a
                // title, under the extras "linkUrl" and "title".
                intentTerms.putExtra("linkUrl", ApiClient.getBaseUrl() + "app-policy/terms-of-use.html");
                intentTerms.putExtra("title", getString(2131820956));
                startActivity(intentTerms);
                break;

            case R.id.ll_policy:
                Intent intentPolicy = new Intent(mContext, WebLinkActivity.class);
                intentPolicy.putExtra("linkUrl", ApiClient.getBaseUrl() + "app-policy/terms.html");
                intentPolicy.putExtra("title", getString(2131820901));
                startActivity(intentPolicy);
                break;

            case R.id.ll_logout:
                openLogoutDialog();
                break;

            case R.id.ll_push_noti:
                startActivity(new Intent(mContext, PushNotificationSettingsActivity.class));
                break;

            case R.id.ll_change_password:
                Intent changePasswordIntent = new Intent(mContext, ChangePasswordActivity.class);
                startActivity(changePasswordIntent);
                break;

        }
    }

    /**
     * Nothing happens until the positive button is chosen; the negative handler is empty.
     */
    private void openLogoutDialog() {
        new DialogAlertConfirm(mContext, getString(2131820825),
                getString(2131820849), getString(2131820992), new DialogAlertConfirm.OnDialogButtonClickListener() {
            @Override
            public void onPositiveClick() {


                GlobalData.releaseResource();

                // The login type is read before the keys below are reset. Reading it afterwards
                // would give 0 and skip the provider sign-out.
                int login_type = mTinyTb.getInt("KEY_LOGIN_TYPE");
                if (login_type == 2) {
                    // The sign-out is asynchronous and its callback only logs the status. The
                    // local cleanup below runs without waiting for it.
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                            new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status status) {
                                    LogUtil.e("signOut", "In.." + status.getStatus());
                                }
                            });
                } else if (login_type == 3) {
                    LoginManager.getInstance().logOut();
                }
                // The session keys are overwritten one by one, including login type 0, and then
                // TinyDB's clear() is called on the same store.
                mTinyTb.putString("user_email", "");
                mTinyTb.putString("user_pass", "");
                mTinyTb.putString("user_token", "");
                mTinyTb.putString("user_id", "");
                mTinyTb.putBoolean("is_login", false);
                mTinyTb.putInt("KEY_LOGIN_TYPE", 0);
                mTinyTb.clear();


                Intent intent = new Intent(mContext, SplashActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the existing task,
                // so back cannot return to logged-in screens. finish then closes this one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onNegativeClick() {
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
