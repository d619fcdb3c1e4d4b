/*
 * Shows the user's three push-notification switches (new fans, new likes, new comments), fills
 * them from the server on open and sends all three when the save row is tapped. The three boolean
 * fields hold the last state the server confirmed. They are set after a successful load or save,
 * and back navigation compares them with the switches to decide whether to warn about unsaved
 * changes. Both requests send the TinyDB "user_token" and show the mDialog loading dialog until
 * the callback runs.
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

public class PushNotificationSettingsActivity extends BaseActivity implements View.OnClickListener {

    private Switch switch_new_comments, switch_new_fans, switch_new_like;
    /**
     * Baseline values default to true; they stay true if the load fails or the response lacks a
     * key. In that case the switches' layout state is compared against true.
     */
    private boolean isAllowNewFans = true,
            isAllowNewLike = true,
            isAllowNewComments = true;

    private Context mContext;

    private TinyDB tinyDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_notifications_settings);
        mContext = this;
        tinyDB = new TinyDB(this);
        initViews();
        // initViews must run first because the load callback writes into the switch fields.
        getPrivacySettings();
    }

    private void getPrivacySettings() {
        if (NetworkManager.isInternetConnected(mContext)) {
            // The dialog is shown only when online; offline, the user gets an alert and no dialog.
            mDialog = GlobalData.ShowLoading(PushNotificationSettingsActivity.this);
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call = apiService.callUserGetPrivacySettings(tinyDB.getString("user_token"));
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // The dialog is hidden before any parsing, so a parse failure cannot leave it
                    // open.
                    GlobalData.HideDialog(mDialog);
                    try {
                        if (response != null) {
                            if (response.isSuccessful()) {
                                // Each key is optional and is applied to both the flag and its
                                // switch, so the two agree and the loaded state raises no save
                                // prompt. A non-boolean value makes getBoolean throw
                                // JSONException; the outer catch swallows it and later keys are
                                // skipped.
                                JSONObject jsonObject = new JSONObject(response.body().string());

                                if (jsonObject.has("notificationNewFan")) {
                                    isAllowNewFans = jsonObject.getBoolean("notificationNewFan") ? true : false;
                                    switch_new_fans.setChecked(isAllowNewFans);
                                }

                                if (jsonObject.has("notificationNewLike")) {
                                    isAllowNewLike = jsonObject.getBoolean("notificationNewLike") ? true : false;
                                    switch_new_like.setChecked(isAllowNewLike);
                                }

                                if (jsonObject.has("notificationNewComment")) {
                                    isAllowNewComments = jsonObject.getBoolean("notificationNewComment") ? true : false;
                                    switch_new_comments.setChecked(isAllowNewComments);
                                }

                            } else {
                                // HTTP errors are shown from the message field of the parsed error
                                // body; the switches keep their previous values.
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(mContext, mError.getMessage());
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
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                }
            });
        } else {
            GlobalData.showAlert(mContext, getString(R.string.no_inernet_error));
        }
    }

    /**
     * Every save sends all three switch states, not only the ones that changed.
     */
    private void savePrivacySettings() {
        if (NetworkManager.isInternetConnected(mContext)) {
            mDialog = GlobalData.ShowLoading(PushNotificationSettingsActivity.this);
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

            JSONObject jsonObject = new JSONObject();
            try {
                // These keys match the ones read in getPrivacySettings, so a saved value is read
                // back into the same switch next time.
                jsonObject.put("notificationNewFan", switch_new_fans.isChecked() ? true : false);
                jsonObject.put("notificationNewLike", switch_new_like.isChecked() ? true : false);
                jsonObject.put("notificationNewComment", switch_new_comments.isChecked() ? true : false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    jsonObject.toString());

            Call<ResponseBody> call = apiService.callSavePrivacySettings(tinyDB.getString("user_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    GlobalData.HideDialog(mDialog);
                    try {
                        if (response != null) {
                            if (response.isSuccessful()) {
                                // The baseline moves to the switch states only after the server
                                // accepts them. After a failed save isNeedSaveAlert still reports
                                // changes, and leaving prompts again.
                                isAllowNewLike = switch_new_like.isChecked();
                                isAllowNewFans = switch_new_fans.isChecked();
                                isAllowNewComments = switch_new_comments.isChecked();

                                Toast.makeText(mContext, getString(R.string.settings_saved_success), Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(mContext, mError.getMessage());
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
                    GlobalData.HideDialog(mDialog);
                    LogUtil.e("TAG", t.toString());
                }
            });
        } else {
            GlobalData.showAlert(mContext, getString(R.string.no_inernet_error));
        }
    }

    private void initViews() {
        switch_new_comments = $(R.id.switch_new_comments);
        switch_new_fans = $(R.id.switch_new_fans);
        switch_new_like = $(R.id.switch_new_like);

        $(R.id.ll_back).setOnClickListener(this);
        $(R.id.ll_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The on-screen back row goes through the overridden onBackPressed, so it gets the
            // same unsaved-changes check as the system back key.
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
        if (isNeedSaveAlert()) {
            openSaveAlert();
        } else {
            super.onBackPressed();
        }
    }

    // True when any switch differs from the last loaded or saved state
    private boolean isNeedSaveAlert() {
        // Example: the server returned notificationNewFan true and the user turns the fans switch
        // off. true != false makes this return true, so leaving shows the prompt.
        return (isAllowNewFans != switch_new_fans.isChecked())
                || (isAllowNewLike != switch_new_like.isChecked())
                || (isAllowNewComments != switch_new_comments.isChecked());
    }

    /**
     * Only the positive button does anything: it finishes without saving, which drops the switch
     * changes. The negative button closes nothing here and leaves the user on the screen to save.
     */
    private void openSaveAlert() {
        new DialogAlertConfirm(mContext, getString(R.string.alert),
                getString(R.string.save_changes_msg),
                getString(R.string.ok),
                new DialogAlertConfirm.OnDialogButtonClickListener() {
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
