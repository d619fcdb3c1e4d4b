/*
 * Collects a new user's names, email, password and gender, checks them locally, then posts them as
 * JSON to the sign-up endpoint and closes the screen on success. onCreate creates a TinyDB store
 * and wires the views, and onClick routes the taps. The password icons and the gender images keep
 * their state in view tags, and performSignUp later reads the female tag. performSignUp runs only
 * after validate passes and a connection is found. Its Retrofit callback hides the loading dialog
 * held in mDialog, then either saves the returned user fields in TinyDB and finishes, or shows an
 * alert built from the error body.
 */
package com.rallenia.bemixapp.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.SignUpResponseModel;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActiivty extends BaseActivity implements View.OnClickListener {

    private EditText mEdtFName, mEdtLName, mEdtEmail, mEdtPass, mEdtConfirmPass;

    /**
     * The eye icons and the gender images keep their state in view tags rather than in fields;
     * onClick flips the tags and performSignUp reads the female one.
     */
    private ImageView mIvHideShowPass, mIvHideShowconfirmPass, mIvMale, mIvFemale;

    /**
     * Key-value store that supplies the stored referral ids and receives the signed-up user's
     * profile.
     */
    private TinyDB tinyDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558451);
        tinyDB = new TinyDB(this);
        initViews();
    }

    private void initViews() {

        mEdtEmail = (EditText) $(R.id.edt_email);
        mEdtFName = (EditText) $(R.id.edt_fname);
        mEdtLName = (EditText) $(R.id.edt_lname);
        mEdtPass = (EditText) $(R.id.edt_pass);
        mEdtConfirmPass = (EditText) $(R.id.edt_confirm_pass);


        mIvHideShowPass = (ImageView) $(R.id.iv_hide_show_pass);
        mIvHideShowconfirmPass = (ImageView) $(R.id.iv_hide_show_confirm_pass);

        mIvMale = (ImageView) $(R.id.iv_male);
        mIvFemale = (ImageView) $(R.id.iv_female);


        $(R.id.iv_login_fb).setOnClickListener(this);
        $(R.id.iv_login_google).setOnClickListener(this);
        $(R.id.tv_sign_up).setOnClickListener(this);
        $(R.id.tv_sign_in).setOnClickListener(this);
        $(R.id.iv_hide_show_pass).setOnClickListener(this);
        $(R.id.iv_hide_show_confirm_pass).setOnClickListener(this);
        $(R.id.iv_male).setOnClickListener(this);
        $(R.id.iv_female).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Sign-up runs only after every local check passes and a connection is found; without
            // a connection the same string resource is shown as on a transport failure in
            // onFailure.
            case R.id.tv_sign_up:
                if (validate()) {
                    if (NetworkManager.isInternetConnected(SignUpActiivty.this)) {
                        performSignUp();
                    } else {
                        GlobalData.showAlert(SignUpActiivty.this, getString(2131820723));
                    }
                }
                break;
            // Finishing returns to whichever activity started this one, so no new sign-in screen
            // is created.
            case R.id.tv_sign_in:
                finish();
                break;

            case R.id.iv_hide_show_pass:

                // The tag records the current visibility: when it equals the first string, the
                // password is revealed with HideReturnsTransformationMethod and the tag and icon
                // switch; otherwise the password is masked again with
                // PasswordTransformationMethod.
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

                // Same toggle as above, kept separate so each password field can be shown or
                // hidden on its own.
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


            // Selecting one gender gives its image the selected tag and the other image the
            // unselected one, so after either tap exactly one image carries the selected tag.
            case R.id.iv_male:
                mIvMale.setTag(getString(2131820929));
                mIvFemale.setTag(getString(2131820800));
                mIvMale.setImageResource(2131231104);
                mIvFemale.setImageResource(2131231070);
                break;
            case R.id.iv_female:
                mIvMale.setTag(getString(2131820800));
                mIvFemale.setTag(getString(2131820929));
                mIvMale.setImageResource(2131231105);
                mIvFemale.setImageResource(2131231069);
                break;

        }

    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one alert appears; for
     * example, an empty last name hides any email problem.
     */
    private boolean validate() {
        boolean validate = true;
        String msg = "";


        if (TextUtils.isEmpty(mEdtFName.getText().toString().trim())) {
            msg = getString(2131820710);
            validate = false;
        } else if (TextUtils.isEmpty(mEdtLName.getText().toString().trim())) {
            msg = getString(2131820711);
            validate = false;
        } else if (TextUtils.isEmpty(mEdtEmail.getText().toString().trim())) {
            msg = getString(2131820709);
            validate = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(mEdtEmail.getText().toString()).matches()) {
            msg = getString(2131820737);
            validate = false;
        } else if (TextUtils.isEmpty(mEdtPass.getText().toString().trim())) {
            msg = getString(2131820716);
            validate = false;
        } else if (TextUtils.isEmpty(mEdtConfirmPass.getText().toString().trim())) {
            msg = getString(2131820707);
            validate = false;
        } else if (!mEdtPass.getText().toString().equals(mEdtConfirmPass.getText().toString())) {
            msg = getString(2131820708);
            validate = false;
        }

        if (!validate) {
            GlobalData.showAlert(SignUpActiivty.this, msg);
        }
        return validate;

    }

    /**
     * Builds the request body from the current field values and view tags, then sends it
     * asynchronously; the loading dialog stays up until one of the two callbacks hides it.
     */
    private void performSignUp() {

        // The format is used only for its time zone, which is the device default; getRawOffset is
        // in milliseconds and ignores daylight saving, so UTC+05:30 gives 19800000.
        SimpleDateFormat date = new SimpleDateFormat("z", Locale.getDefault());
        String mTimezone = date.getTimeZone().getID();
        int mTimezoneOffset = date.getTimeZone().getRawOffset();

        mDialog = GlobalData.ShowLoading(SignUpActiivty.this);

        ApiInterface apiService = ApiClient.
                getClient().create(ApiInterface.class);
        JSONObject jsonObject = new JSONObject();

        // Gender is FEMALE only when the female image holds the tag that tapping it sets; any
        // other tag on it yields MALE.
        String gen = mIvFemale.getTag().equals(getString(2131820929)) ? "FEMALE" : "MALE";

        try {
            jsonObject.put("firstName", mEdtFName.getText().toString());
            jsonObject.put("lastName", mEdtLName.getText().toString());
            jsonObject.put("email", mEdtEmail.getText().toString());
            jsonObject.put("password", mEdtPass.getText().toString());
            jsonObject.put("gender", gen);
            jsonObject.put("androidId", GlobalData.GetAndroidId(this));

            String uId = tinyDB.getString("ruid");
            String uUId = tinyDB.getString("ruuid");


            LogUtil.d("Referral", "<" + uId + ">\t<" + uUId + ">");
            // Referral ids are sent only as a pair: if either stored string is empty, neither u
            // nor i is added.
            if (!uId.equals("") && !uUId.equals("")) {
                jsonObject.put("u", uId);
                jsonObject.put("i", uUId);
            }

            jsonObject.put("timezone", mTimezone);
            jsonObject.put("timezoneOffset", mTimezoneOffset);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed put is only logged, so the request still goes out with whichever fields were
        // added before the failure.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Call<SignUpResponseModel> call = apiService.callSignUp(body);
        call.enqueue(new Callback<SignUpResponseModel>() {

            @Override
            public void onResponse(Call<SignUpResponseModel> call, Response<SignUpResponseModel> response) {
                // The dialog is hidden before any branch, so it closes on success, on a server
                // error and on a parse failure alike.
                GlobalData.HideDialog(mDialog);
                try {

                    if (response != null) {

                        if (response.isSuccessful()) {

                            SignUpResponseModel signUpResponseModel = response.body();
                            // The returned profile is saved under fixed keys that stay readable
                            // after this activity finishes.
                            tinyDB.putString("user_fname", signUpResponseModel.getFirstName());
                            tinyDB.putString("user_lname", signUpResponseModel.getLastName());
                            tinyDB.putString("user_name", signUpResponseModel.getUserName());
                            tinyDB.putString("user_id", signUpResponseModel.getId());
                            tinyDB.putString("user_email", signUpResponseModel.getEmail());

                            Toast.makeText(SignUpActiivty.this, getString(2131820953), Toast.LENGTH_SHORT).show();
                            finish();

                        } else {

                            try {
                                Gson gson = new GsonBuilder().create();
                                // A non-2xx reply carries a JSON error body that Gson maps to
                                // ErrorPojoClass so its message can be shown; an IOException while
                                // reading the body is only logged and no alert appears.
                                ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                GlobalData.showAlert(SignUpActiivty.this, mError.getMessage());
                            } catch (IOException e) {
                                // handle failure at error parse
                                e.printStackTrace();
                            }
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other exception shows its message instead; String.valueOf turns a null
                    // message into the text null.
                    GlobalData.showAlert(SignUpActiivty.this, String.valueOf(e.getMessage()));
                }
            }

            @Override
            public void onFailure(Call<SignUpResponseModel> call, Throwable t) {
                // A transport failure is logged and the connectivity alert is shown.
                GlobalData.HideDialog(mDialog);

                LogUtil.e("TAG", t.toString());
                GlobalData.showAlert(SignUpActiivty.this, getString(2131820723));
            }
        });

    }


    /**
     * Only delegates to the default behaviour, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
