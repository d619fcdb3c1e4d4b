/*
 * Loads the user's "allowOtherToFind" privacy flag from the server into a switch, saves the switch
 * state back on request, and asks for confirmation before leaving with unsaved changes.
 * isAllowFindMe holds the last value known to match the server. It is set by the fetch started in
 * onCreate and again after a successful save, and it is compared with the switch on back press.
 * Both calls show a loading dialog stored in mDialog, hide it on every response or failure, and
 * show server errors by parsing the error body into ErrorPojoClass. Without a connection, an alert
 * is shown and no request is made.
 */
package com.rallenia.bemixapp.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.util.DialogAlertConfirm;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.TinyDB;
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

public class PrivacyAndSafetyActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;
    private Switch switch_find_me;
    private TinyDB tinyDB;
    /**
     * Starts as true until the fetch replaces it. If the reply lacks the key, the field stays true
     * while the switch keeps whatever state the layout gave it.
     */
    private boolean isAllowFindMe = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558445);
        mContext = this;
        tinyDB = new TinyDB(this);
        initViews();
        // initViews must run first, because the fetch callback writes to switch_find_me.
        getPrivacySettings();
    }

    private void getPrivacySettings() {
        if (NetworkManager.isInternetConnected(mContext)) {
            mDialog = GlobalData.ShowLoading(this);
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> callPrivacySeting = apiService.callUserGetPrivacySettings(tinyDB.getString("user_token"));
            callPrivacySeting.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // The dialog is hidden before any branching, so it closes whether the reply is
                    // success, error or unparseable.
                    GlobalData.HideDialog(mDialog);
                    if (response != null) {
                        try {
                            if (response.isSuccessful()) {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                // If the key is missing, both the field and the switch are left
                                // unchanged.
                                if (jsonObject.has("allowOtherToFind")) {
                                    isAllowFindMe = jsonObject.getBoolean("allowOtherToFind");
                                    // The field and the switch are set to the same value, so
                                    // isNeedSaveAlert reports no change right after loading.
                                    switch_find_me.setChecked(isAllowFindMe);
                                }
                            } else {
                                // Errors from parsing the error body, other than IOException, fall
                                // through to the outer catch, which only prints them.
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(mContext, mError.getMessage());
                                } catch (IOException e) {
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
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                }
            });
        } else {
            GlobalData.showAlert(mContext, getString(2131820723));
        }
    }

    private void savePrivacySettings() {
        if (NetworkManager.isInternetConnected(mContext)) {
            mDialog = GlobalData.ShowLoading(this);
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

            JSONObject jsonObject = new JSONObject();
            try {
                // privateAccount is always sent as false; only allowOtherToFind reflects user
                // input on this screen.
                jsonObject.put("privateAccount", false);
                jsonObject.put("allowOtherToFind", switch_find_me.isChecked());
            } catch (Exception e) {
                e.printStackTrace();
            }

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

            Call<ResponseBody> savePrivacySeting = apiService.callSavePrivacySettings(tinyDB.getString("user_token"), body);
            savePrivacySeting.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    GlobalData.HideDialog(mDialog);

                    if (response != null) {
                        try {
                            if (response.isSuccessful()) {
                                // The baseline moves to the saved state only on success. After a
                                // failed save, the switch still differs from the baseline and back
                                // still prompts.
                                isAllowFindMe = switch_find_me.isChecked();
                                Toast.makeText(mContext, getString(2131820935), Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(mContext, mError.getMessage());
                                } catch (IOException e) {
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
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                }
            });
        } else {
            GlobalData.showAlert(mContext, getString(2131820723));
        }
    }

    private void initViews() {
        switch_find_me = $(R.id.switch_find_me);

        $(R.id.ll_back).setOnClickListener(this);
        $(R.id.ll_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both IDs were registered with this listener in initViews.
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;

            case R.id.ll_save:
                savePrivacySettings();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Example: the server returns true and the user turns the switch off, so back opens the
        // alert. After a successful save the baseline is false, and back leaves directly.
        if (isNeedSaveAlert()) {
            openSaveAlert();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * True exactly when the switch differs from the last loaded or saved value.
     */
    private boolean isNeedSaveAlert() {
        return isAllowFindMe != switch_find_me.isChecked();
    }

    /**
     * onPositiveClick closes the screen without saving, discarding the change. onNegativeClick
     * does nothing, so the user stays with the change intact.
     */
    private void openSaveAlert() {
        new DialogAlertConfirm(mContext, getString(2131820819),
                getString(2131820849), getString(2131820992), new DialogAlertConfirm.OnDialogButtonClickListener() {
            @Override
            public void onPositiveClick() {
                finish();
            }

            @Override
            public void onNegativeClick() {
            }
        });
    }
}
