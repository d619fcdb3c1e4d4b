/*
 * Runs a two-step password reset in one screen: first it posts the entered email to request a
 * one-time code, then, once that request succeeds, it posts the email, code and new password to
 * reset the password. The isSendEmail flag decides which step runs, and both the submit button and
 * the keyboard's send action on the email field go through it. Each step checks its input and
 * connectivity before it sends a JSON body through Retrofit. The result arrives asynchronously and
 * drives the progress views, the alerts and, after a successful reset, closing the screen.
 */
package com.rallenia.bemixapp.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPassActivty extends BaseActivity implements View.OnClickListener {

    private EditText mEdtEmail, mEdtOTP, mEdtPass, mEdtConfirmPass;
    private ProgressBar emailProgress;
    private ImageView layoutDisable;
    private ImageView imgBack;
    private ImageView mIvHideShowPass, mIvHideShowconfirmPass;
    /**
     * Starts true and is set to false only when the code request succeeds, and nothing shown sets
     * it back, so every later submit runs the reset step.
     */
    private boolean isSendEmail = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass);
        initView();
    }

    private void initView() {
        mEdtEmail = $(R.id.edt_email);
        mEdtOTP = $(R.id.edt_otp);
        mEdtPass = $(R.id.edt_pass);
        mEdtConfirmPass = $(R.id.edt_confirm_pass);
        emailProgress = $(R.id.emailProgress);
        layoutDisable = $(R.id.layoutDisable);
        imgBack = $(R.id.imgBack);
        mIvHideShowPass = $(R.id.iv_hide_show_pass);
        mIvHideShowconfirmPass = $(R.id.iv_hide_show_confirm_pass);

        $(R.id.tv_submit).setOnClickListener(this);
        $(R.id.iv_hide_show_pass).setOnClickListener(this);
        $(R.id.iv_hide_show_confirm_pass).setOnClickListener(this);
        imgBack.setOnClickListener(this);

        // Mirrors the tv_submit branch in onClick so the keyboard's send key on the email field
        // behaves like the submit button; any other editor action is ignored.
        mEdtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (isSendEmail)
                        SendEmail();
                        else {
                            if (validateReset()) {
                                if (NetworkManager.isInternetConnected(ForgotPassActivty.this))
                                    performResetPass();
                                else
                                    GlobalData.showAlert(ForgotPassActivty.this, getString(R.string.alert_internet_connect_fail));
                            }
                        }
                }
                // Always false, so the editor action is reported as not consumed even after a
                // request has been started.
                return handled;
            }
        });

    }

    //for email validate
    private boolean validate() {
        boolean isValid = true;
        String msg = "";

        // The empty check trims the text but the pattern check uses it untrimmed, so an address
        // with a trailing space passes the first check and fails the second with the format
        // message.
        if (TextUtils.isEmpty(mEdtEmail.getText().toString().trim())) {
            isValid = false;
            msg = getString(R.string.alert_sign_up_valid_email);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(mEdtEmail.getText().toString()).matches()) {
            isValid = false;
            msg = getString(R.string.alert_sign_up_email_valid);
        }

        // Only the first failing rule's message is shown, because the else-if chain stops at the
        // first match.
        if (!isValid)
            GlobalData.showAlert(this, msg);
        return isValid;
    }

    //for submit email call
    private void performForgotPass() {
        // The email field stays locked while the code request is in flight; it is unlocked only on
        // an error response or a failed call, so after a success the reset step sends the same
        // email the code was sent to.
        mEdtEmail.setEnabled(false);
        emailProgress.setVisibility(View.VISIBLE);

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", mEdtEmail.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        Call<ResponseBody> call = apiService.callForgotPass(body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The progress indicator is hidden before the response is inspected, so it
                // disappears on success and on error alike.
                emailProgress.setVisibility(View.GONE);
                try {
                    if (response != null) {
                        if (response.isSuccessful()) {
                            GlobalData.showAlert(ForgotPassActivty.this, getString(R.string.alert_otp_send));
                            layoutDisable.setVisibility(View.GONE);
                            // Switches the flow to the reset step; from here on submit validates
                            // the code and password fields.
                            isSendEmail = false;
                        } else {
                            // On an error response layoutDisable is made visible and the email
                            // field is unlocked so the user can correct the address and request
                            // again.
                            layoutDisable.setVisibility(View.VISIBLE);
                            mEdtEmail.setEnabled(true);
                            try {
                                Gson gson = new GsonBuilder().create();
                                // The error body is parsed as ErrorPojoClass and its message is
                                // shown as-is. A parse or read failure shows the HTTP status
                                // message instead.
                                ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                GlobalData.showAlert(ForgotPassActivty.this, mError.getMessage());

                            } catch (Exception e) {
                                e.printStackTrace();
                                GlobalData.showAlert(ForgotPassActivty.this, response.message());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Log error here since request failed
                GlobalData.HideDialog(mDialog);
                LogUtil.e("TAG", t.toString());
                emailProgress.setVisibility(View.GONE);
                mEdtEmail.setEnabled(true);
                GlobalData.showAlert(ForgotPassActivty.this, getString(R.string.alert_internet_connect_fail));
            }
        });
    }

    //for reset pass
    private boolean validateReset() {
        boolean isValid = true;
        String msg = "";
        // Checks run in a fixed order (email present, email format, code, password, confirmation,
        // match) and only the first failure is reported.
        if (TextUtils.isEmpty(mEdtEmail.getText().toString().trim())) {
            isValid = false;
            msg = getString(R.string.alert_sign_up_valid_email);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(mEdtEmail.getText().toString()).matches()) {
            isValid = false;
            msg = getString(R.string.alert_sign_up_email_valid);
        } else if (TextUtils.isEmpty(mEdtOTP.getText().toString().trim())) {
            isValid = false;
            msg = getString(R.string.alert_login_valid_OPT);
        } else if (TextUtils.isEmpty(mEdtPass.getText().toString().trim())) {
            isValid = false;
            msg = getString(R.string.alert_login_valid_password);
        } else if (TextUtils.isEmpty(mEdtConfirmPass.getText().toString().trim())) {
            isValid = false;
            msg = getString(R.string.alert_login_valid_confirm_password);
        } else if (!mEdtPass.getText().toString().equals(mEdtConfirmPass.getText().toString())) {
            isValid = false;
            msg = getString(R.string.alert_login_password_not_match);
        }

        if (!isValid)
            GlobalData.showAlert(this, msg);
        return isValid;
    }

    private void performResetPass() {
        // A modal loading dialog replaces the inline progress used by the code step; it is kept in
        // mDialog so both callbacks can hide it.
        mDialog = GlobalData.ShowLoading(this);


        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", mEdtEmail.getText().toString());
            jsonObject.put("otp", mEdtOTP.getText().toString());
            // Only email, otp and password are sent; the confirmation field is used only for the
            // local match check.
            jsonObject.put("password", mEdtPass.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        Call<ResponseBody> call = apiService.callResetPass(body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                GlobalData.HideDialog(mDialog);
                try {
                    if (response != null) {
                        if (response.isSuccessful()) {
                            GlobalData.showAlert(ForgotPassActivty.this, getString(R.string.alert_password_reset));
                            // After the success alert the screen goes back, and since
                            // onBackPressed also calls finish, the activity closes.
                            onBackPressed();

                        } else {
                            // Only read failures are caught here; any other exception from parsing
                            // or from getMessage goes to the outer catch, which just prints the
                            // stack trace and shows no alert.
                            try {
                                Gson gson = new GsonBuilder().create();
                                ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                GlobalData.showAlert(ForgotPassActivty.this, mError.getMessage());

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
                // Log error here since request failed
                GlobalData.HideDialog(mDialog);
                LogUtil.e("TAG", t.toString());
            }
        });
    }

    /**
     * Runs the first step: the email is validated, then connectivity is checked, and the request
     * is sent only if both pass.
     */
    private void SendEmail() {

        if (validate()) {
            if (NetworkManager.isInternetConnected(this))
                performForgotPass();
            else
                GlobalData.showAlert(this, getString(R.string.alert_internet_connect_fail));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                onBackPressed();
                break;

            case R.id.iv_hide_show_pass:
                // The icon's tag holds its state as the text_show or text_hide string; when it
                // reads text_show, HideReturnsTransformationMethod makes the password readable and
                // the tag flips to text_hide.
                if (mIvHideShowPass.getTag().equals(getString(R.string.text_show))) {
                    mIvHideShowPass.setTag(getString(R.string.text_hide));
                    mIvHideShowPass.setImageResource(R.drawable.ic_visibility_off);
                    mEdtPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mIvHideShowPass.setTag(getString(R.string.text_show));
                    mIvHideShowPass.setImageResource(R.drawable.ic_visibility);
                    mEdtPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                break;

            case R.id.iv_hide_show_confirm_pass:
                // Same toggle as the password field, kept separately so each field's visibility
                // changes on its own.
                if (mIvHideShowconfirmPass.getTag().equals(getString(R.string.text_show))) {
                    mIvHideShowconfirmPass.setTag(getString(R.string.text_hide));
                    mIvHideShowconfirmPass.setImageResource(R.drawable.ic_visibility_off);
                    mEdtConfirmPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mIvHideShowconfirmPass.setTag(getString(R.string.text_show));
                    mIvHideShowconfirmPass.setImageResource(R.drawable.ic_visibility);
                    mEdtConfirmPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                break;

            case R.id.tv_submit:
                // Same branch as the keyboard send action on the email field: the code request
                // while isSendEmail is true, otherwise validation and then the reset request.
                if (isSendEmail)
                    SendEmail();
                else {
                    if (validateReset()) {
                        if (NetworkManager.isInternetConnected(this))
                            performResetPass();
                        else
                            GlobalData.showAlert(this, getString(R.string.alert_internet_connect_fail));
                    }
                }

                break;
        }
    }
}
