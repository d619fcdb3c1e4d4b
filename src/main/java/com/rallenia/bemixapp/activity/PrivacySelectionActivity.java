/*
 * Lets the user pick one of three mutually exclusive visibility values (PUBLIC, FRIENDS, PRIVATE)
 * for a video, with the starting choice taken from the launching intent. The isUpdate extra
 * selects one of two modes. In picker mode the choice goes back to the caller as a "PRIVACY"
 * result extra after a 200 ms delay. In update mode it is sent to the server with the video id,
 * and on success an UpdateData record is appended to RalleNiaApplication.mUpdateData before
 * finishing. The privacy field is shared by the click handler, the delayed runnable and the
 * network callback, and each reads it at the moment it runs.
 */
package com.rallenia.bemixapp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.rallenia.bemixapp.RalleNiaApplication;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.UpdateData;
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

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrivacySelectionActivity extends BaseActivity implements View.OnClickListener {

    private TinyDB mTinyDB;
    private CheckBox mCbPublic, mCbFriends, mCbOnlyMe;
    /**
     * Current selection: replaced in initViews by the DEF_PRIVACY extra, then by each option tap;
     * the request body and the result intent are built from it.
     */
    private String privacy = "";
    private Dialog mDialog;
    /**
     * List position from the caller, defaulting to 0; it is passed unchanged into the UpdateData
     * record and never used for anything else here.
     */
    private int mPosition;
    private boolean isUpdate;
    private String mVideoId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_selection);
        mTinyDB = new TinyDB(this);
        initViews();
    }

    private void initViews() {
        mCbPublic = $(R.id.cv_public);
        mCbFriends = $(R.id.cv_friends);
        mCbOnlyMe = $(R.id.cv_only_me);

        $(R.id.ll_back).setOnClickListener(this);
        $(R.id.ll_public).setOnClickListener(this);
        $(R.id.ll_friends).setOnClickListener(this);
        $(R.id.ll_only_me).setOnClickListener(this);

        mPosition = getIntent().getIntExtra("mPosition", 0);
        privacy = getIntent().getStringExtra("DEF_PRIVACY");
        isUpdate = getIntent().getBooleanExtra("isUpdate", false);
        mVideoId = getIntent().getStringExtra("mVideoId");

        // The comparison is case-sensitive, and anything that is neither PRIVATE nor FRIENDS falls
        // to the public box; for example "friends" or "PUBLIC" both check mCbPublic.
        if (privacy.equals("PRIVATE")) {
            setSelected(mCbOnlyMe);
        } else if (privacy.equals("FRIENDS")) {
            setSelected(mCbFriends);
        } else {
            setSelected(mCbPublic);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each option assigns privacy before calling SelectedStatus, because both of its paths
            // read the field rather than taking a parameter.
            case R.id.ll_friends:
                privacy = "FRIENDS";
                setSelected(mCbFriends);
                SelectedStatus();
                break;
            case R.id.ll_only_me:
                privacy = "PRIVATE";
                setSelected(mCbOnlyMe);
                SelectedStatus();
                break;
            case R.id.ll_public:
                privacy = "PUBLIC";
                setSelected(mCbPublic);
                SelectedStatus();
                break;
            case R.id.ll_back:
                LogUtil.w("BackPress", "******************************");
                onBackPressed();
                break;
        }
    }

    private void SelectedStatus() {
        if (isUpdate) {
            UpdatePrivacy();
        } else {
            // Each tap posts its own runnable, and the runnable reads privacy when it fires. Two
            // taps 100 ms apart both return the second value, and the first runnable to run
            // finishes the activity.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MoveToPreviousActivity(privacy);
                }
            }, 200);
        }
    }

    /**
     * Clearing all three boxes before checking one keeps exactly one checked, so the checkboxes
     * act as a radio group.
     */
    private void setSelected(CheckBox selected) {
        mCbPublic.setChecked(false);
        mCbFriends.setChecked(false);
        mCbOnlyMe.setChecked(false);
        selected.setChecked(true);
    }

    /**
     * The caller gets RESULT_OK with the value under "PRIVACY", for example "FRIENDS".
     */
    private void MoveToPreviousActivity(String privacy) {
        Bundle conData = new Bundle();
        conData.putString("PRIVACY", privacy);
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void UpdatePrivacy() {
        // The loading dialog is shown before the connectivity check, so every branch must hide it;
        // when offline it is hidden with no message and the activity stays open.
        mDialog = GlobalData.ShowLoading(this);
        if (NetworkManager.isInternetConnected(PrivacySelectionActivity.this)) {
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

            JSONObject jsonObject = new JSONObject();
            try {
                // The body sent is {"privacy":"PRIVATE"} (or the other value).
                jsonObject.put("privacy", privacy);
            }catch (JSONException e){
                e.printStackTrace();
            }

            RequestBody requestBodyTitle = RequestBody.create(MediaType.parse("application/json"),
                    jsonObject.toString());

            // The token stored under "user_token" in TinyDB and mVideoId identify the user and the
            // video to the server.
            Call<ResponseBody> call = apiService.callUpdatePrivacy(mTinyDB.getString("user_token"), mVideoId, requestBodyTitle);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (response != null) {
                            if (response.isSuccessful()) {
                                GlobalData.HideDialog(mDialog);
                                LogUtil.w("PrivacySelectionActivity", "MPosition : " + mPosition);

                                // Records the change for other code reading the application-wide
                                // list: the caller's position, not a deletion, and the new privacy
                                // value.
                                UpdateData mData = new UpdateData();
                                mData.setPosition(mPosition);
                                mData.setDelete(false);
                                mData.setPrivacyStatus(privacy);

                                RalleNiaApplication.mUpdateData.add(mData);

                                // The success message is str_privacy_message formatted with the
                                // raw value, such as "PUBLIC", before the activity closes.
                                Toast.makeText(PrivacySelectionActivity.this, String.format(getString(R.string.str_privacy_message), privacy), Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                // On an HTTP error the server's error body is parsed into
                                // ErrorPojoClass and its message is shown; the activity stays open
                                // so the user can pick again.
                                GlobalData.HideDialog(mDialog);
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    GlobalData.showAlert(PrivacySelectionActivity.this, mError.getMessage());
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
                    // Only IOException failures, which Retrofit reports for network problems,
                    // produce a toast; any other Throwable is only logged.
                    if (t instanceof IOException) {
                        Toast.makeText(PrivacySelectionActivity.this, getString(2131820842), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            GlobalData.HideDialog(mDialog);
        }
    }
}
