/*
 * Collects a mobile number and a coin amount, checks them locally, and posts them as a JSON
 * withdrawal request together with the stored user token. The request button runs isValidValue,
 * and only a passing check reaches postWithdrawRequest. The button stays disabled while the call
 * is pending and is re-enabled after an error response or a network failure. On a 200 reply the
 * coin count returned by the server is subtracted from the "PREF_COINS" preference, floored at
 * zero, and the screen closes.
 */
package com.rallenia.bemixapp.activity;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.WithdrawHistory;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.SharedPrfrnce;
import com.rallenia.bemixapp.util.TinyDB;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @description : This class is to submit paytm request
 */

public class PaytmActivity extends AppCompatActivity {
    /**
     * Supplies the "user_token" value that is passed with the withdrawal call.
     */
    private TinyDB mTinydb;
    private EditText et_amount, et_mobile;
    private TextView btn_req;
    private ImageView imgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558444);
        mTinydb = new TinyDB(this);
        ConstraintLayout mConstraint = findViewById(R.id.ivReqImg);
        et_mobile = findViewById(R.id.et_mobile);
        et_amount = findViewById(R.id.et_amount);
        imgBack = findViewById(R.id.imgBack);
        btn_req = findViewById(R.id.btn_req);

        btn_req.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isValidValue shows its own toast when a check fails, so this handler does
                // nothing further in that case.
                if (isValidValue()) {
                    postWithdrawRequest();
                }
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The checks run in a fixed order: number present, number length, amount present, amount
     * nonzero, then the minimum. Because each check is gated on flag, only the first failing check
     * shows a toast. Returns true only when every check passes.
     */
    public boolean isValidValue() {
        boolean flag = true;
        int finalCoin;
        String amt_payvalid = et_amount.getText().toString();
        String paytm = et_mobile.getText().toString();
        // Text that parseInt rejects, such as "12a" or a number beyond int range, sets finalCoin
        // to 0, so it is reported as an invalid amount instead of throwing.
        if (!amt_payvalid.isEmpty() && !amt_payvalid.equals(null))
            try {
                finalCoin = Integer.parseInt(amt_payvalid);
            } catch (NumberFormatException e) {
                finalCoin = 0;
            }
        else
            finalCoin = 0;

        if (flag && paytm.isEmpty()) {
            Toast.makeText(PaytmActivity.this, "Input paytm Number", Toast.LENGTH_SHORT).show();
            flag = false;
        }
        // An empty number was already rejected above, so this toast only appears for a non-empty
        // number of the wrong length, for example 9 characters.
        if (flag && paytm.length() != 10) {
            Toast.makeText(PaytmActivity.this, "paytm Number must be 10 digit", Toast.LENGTH_SHORT).show();
            flag = false;
        }
        if (flag && amt_payvalid.isEmpty()) {
            Toast.makeText(PaytmActivity.this, "Input a Amount", Toast.LENGTH_SHORT).show();
            flag = false;
        }
        // Rejects both a typed "0" and any text that failed to parse in the block above.
        if (flag && finalCoin == 0) {
            Toast.makeText(PaytmActivity.this, "Input a valid Amount", Toast.LENGTH_SHORT).show();
            flag = false;
        }
        // The minimum is read from shared preferences as a string and parsed on every call, even
        // when an earlier check already failed. With a minimum of 50 and an amount of 30, the next
        // check fails and the toast shows 50 through the formatted string.
        int minAmt = Integer.parseInt((String) SharedPrfrnce.getPrefsHelper().getPref("PREF_MIN_AMOUNT_WITHDRAW"));
        if (flag && minAmt > finalCoin) {
            Toast.makeText(PaytmActivity.this, getString(2131820967, String.valueOf(minAmt)), Toast.LENGTH_SHORT).show();
            flag = false;
        }
        return flag;
    }

    private void postWithdrawRequest() {
        // Blocks a second submission while this request is pending. The error and failure
        // callbacks re-enable the button; on success the activity finishes instead.
        btn_req.setEnabled(false);
        btn_req.setClickable(false);
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

        JSONObject jsonObject = new JSONObject();
        try {
            // Both values are trimmed and sent as strings. The amount is taken from the field
            // text, not from the integer parsed during validation.
            jsonObject.put("mobileNo", et_mobile.getText().toString().trim());
            jsonObject.put("coin", et_amount.getText().toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        Call<WithdrawHistory> mHistoryCall = apiService.postWithdrawRequest(mTinydb.getString("user_token"), body);
        mHistoryCall.enqueue(new Callback<WithdrawHistory>() {
            @Override
            public void onResponse(Call<WithdrawHistory> call, Response<WithdrawHistory> response) {
                LogUtil.d("putPaytmChange", String.valueOf(response.body()));
                // Only status 200 counts as success; any other code, including other 2xx codes,
                // takes the error branch.
                if (response.code() == 200) {
                    long coin = response.body().getCoin();
                    int currentCoin = Integer.parseInt((String) SharedPrfrnce.getPrefsHelper().getPref("PREF_COINS"));

                    // Example: 500 stored coins and a returned coin value of 120 leave 380. If the
                    // returned value exceeds the stored count, the result is clamped to 0.
                    currentCoin = currentCoin - (int) coin;
                    if (currentCoin < 0)
                        currentCoin = 0;

                    // Stored back as a string because every read of this key parses a string.
                    SharedPrfrnce.getPrefsHelper().setData("PREF_COINS", String.valueOf(currentCoin));
                    et_mobile.getText().clear();
                    et_amount.getText().clear();
                    Toast.makeText(PaytmActivity.this, "Your PAYTM withdraw request sent successfully", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // The error body is expected to be JSON with a "message" field. If it is not
                    // valid JSON or lacks that field, the catch shows a generic toast. The button
                    // is re-enabled in both paths so the user can retry.
                    JSONObject jObjError;
                    try {
                        jObjError = new JSONObject(response.errorBody().string());
                        String message = jObjError.getString("message");
                        Toast.makeText(PaytmActivity.this, message, Toast.LENGTH_SHORT).show();
                        LogUtil.e("errorBody", "In.." + response.errorBody().string());
                        btn_req.setEnabled(true);
                        btn_req.setClickable(true);
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        Toast.makeText(PaytmActivity.this, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                        btn_req.setEnabled(true);
                        btn_req.setClickable(true);
                    }
                }
            }

            @Override
            public void onFailure(Call<WithdrawHistory> call, Throwable t) {
                // A network failure shows no toast; it is only logged, and the button is
                // re-enabled for a retry.
                LogUtil.d("History", t.getMessage());
                btn_req.setEnabled(true);
                btn_req.setClickable(true);
            }
        });
    }
}
