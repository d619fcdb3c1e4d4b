/*
 * Lets a logged-in user change the password with three fields, each paired with an icon that
 * toggles whether its text is shown. Submit validates the input, checks connectivity and calls the
 * change-password API with the stored user token. Each icon keeps its show/hide state in its view
 * tag, compared against two string resources. On success the new password replaces the locally
 * stored one and the screen closes. On an HTTP error, the message parsed into ErrorPojoClass, or
 * else the HTTP status message, is shown in an alert.
 */
package com.rallenia.bemixapp.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText mEdtOldPass, mEdtPass, mEdtConfirmPass;
    private ImageView imgBack, mIvHideShowOldPass, mIvHideShowPass, mIvHideShowconfirmPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558430);

        initViews();
    }

    private void initViews() {
        mEdtOldPass = (EditText) $(R.id.edt_old_pass);
        mEdtPass = (EditText) $(R.id.edt_pass);
        mEdtConfirmPass = (EditText) $(R.id.edt_confirm_pass);
        imgBack = (ImageView) $(R.id.imgBack);
        mIvHideShowOldPass = (ImageView) $(R.id.iv_hide_show_old_pass);
        mIvHideShowPass = (ImageView) $(R.id.iv_hide_show_pass);
        mIvHideShowconfirmPass = (ImageView) $(R.id.iv_hide_show_confirm_pass);

        imgBack.setOnClickListener(this);
        $(R.id.tv_submit).setOnClickListener(this);
        // Each icon needs a tag set before its first tap, since onClick calls equals on getTag().
        $(R.id.iv_hide_show_old_pass).setOnClickListener(this);
        $(R.id.iv_hide_show_pass).setOnClickListener(this);
        $(R.id.iv_hide_show_confirm_pass).setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBack:
                onBackPressed();
                break;
            case R.id.iv_hide_show_old_pass:
                // The tag records the current state. When it matches the first string, the field
                // switches to plain text and the tag flips; otherwise the field is masked again.
                // The same toggle repeats for the other two fields.
                if (mIvHideShowOldPass.getTag().equals(getString(2131820812))) {
                    mIvHideShowOldPass.setTag(getString(2131820940));
                    mIvHideShowOldPass.setImageResource(2131231087);
                    mEdtOldPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mIvHideShowOldPass.setTag(getString(2131820812));
                    mIvHideShowOldPass.setImageResource(2131231186);
                    mEdtOldPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            case R.id.iv_hide_show_pass:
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
            case R.id.iv_hide_show_confirm_pass:
                if (mIvHideShowconfirmPass.getTag().equals(getString(2131820812))) {
                    mIvHideShowconfirmPass.setTag(getString(2131820940));
                    mIvHideShowconfirmPass.setImageResource(2131231087);
                    mEdtConfirmPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mIvHideShowconfirmPass.setTag(getString(2131820812));
                    mIvHideShowconfirmPass.setImageResource(2131231186);
                    mEdtConfirmPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            case R.id.tv_submit:
                // Validation runs before the connectivity check, so a form error is reported even
                // when offline.
                if (validate()) {
                    if (NetworkManager.isInternetConnected(this)) {
                        performChangePass();
                    } else {
                        GlobalData.showAlert(this, getString(2131820723));
                    }
                }
                break;
        }
    }

    private boolean validate() {
        String msg = "";
        boolean isValid = true;
        // Checks stop at the first failure and show only that message, in this order: old, new,
        // confirm, then match.
        if (TextUtils.isEmpty(mEdtOldPass.getText().toString().trim())) {
            isValid = false;
            msg = getString(2131820714);
        } else if (TextUtils.isEmpty(mEdtPass.getText().toString().trim())) {
            isValid = false;
            msg = getString(2131820713);
        } else if (TextUtils.isEmpty(mEdtConfirmPass.getText().toString().trim())) {
            isValid = false;
            msg = getString(2131820707);
        } else if (!mEdtPass.getText().toString().equals(mEdtConfirmPass.getText().toString())) {
            isValid = false;
            msg = getString(2131820708);
        }
        if (!isValid) {
            GlobalData.showAlert(this, msg);
        }
        return isValid;
    }

    private void performChangePass() {
        // The loading dialog is kept in the mDialog field from BaseActivity and hidden in both
        // Retrofit callbacks.
        mDialog = GlobalData.ShowLoading(this);
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        JSONObject jsonObject = new JSONObject();
        // JSONObject.put only throws for a null key or a non-finite number, so with two string
        // values the catch is not reached.
        try {
            jsonObject.put("password", mEdtOldPass.getText().toString());
            jsonObject.put("newPassword", mEdtPass.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The body is a JSON string with the old password under 'password' and the new one under
        // 'newPassword'.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        TinyDB tinyDB = new TinyDB(this);
        String token = tinyDB.getString("user_token");
        Call<ResponseBody> call = apiService.callChangePass(body, token);
        // Retrofit delivers enqueue callbacks on the Android main thread, so the dialog, toast and
        // finish calls here act on the UI directly.
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                GlobalData.HideDialog(mDialog);
                if (response != null) {
                    try {
                        if (response.isSuccessful()) {
                            // The locally stored password is updated only after the server accepts
                            // the change.
                            tinyDB.putString("user_pass", mEdtPass.getText().toString());
                            Toast.makeText(ChangePasswordActivity.this, getString(2131820883), Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            try {
                                Gson gson = new GsonBuilder().create();
                                // errorBody().string() consumes the body. A body that is not valid
                                // JSON leaves mError null.
                                String res_message = response.errorBody().string();
                                ErrorPojoClass mError = null;
                                try {
                                    mError = gson.fromJson(res_message, ErrorPojoClass.class);
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                                // Falls back to the HTTP status message when parsing failed or the
                                // parsed object has no message.
                                String errMsg = (mError != null && mError.getMessage() != null) ? mError.getMessage() : response.message();
                                GlobalData.showAlert(ChangePasswordActivity.this, errMsg);
                            } catch (IOException e) {
                                // handle failure to read error
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure only hides the dialog and logs. No alert is shown and the
                // screen stays open.
                GlobalData.HideDialog(mDialog);
                LogUtil.e("TAG", t.toString());
            }
        });
    }

    /**
     * Uses the default back handling, unlike AudioTrimmerActivity, which asks for confirmation
     * first.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
