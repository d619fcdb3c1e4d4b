/*
 * Shows the user's coin balance and list of invited friends, and lets them invite a randomly
 * chosen WhatsApp contact with a random coin gift. Once the contacts permission is granted,
 * setupUI binds the views and calls getMoney, which fetches the wallet, caches its values in
 * SharedPrfrnce and, only on success, loads the first page of invitations; later pages are
 * appended each time tv_more is tapped. An invite goes from the btn_invite click through
 * openConatctInviteDialog, which stores the chosen name, number, coin and a new UUID in fields, to
 * shareToOneWhatsAppUser, which opens WhatsApp for result. onActivityResult then posts that
 * pending invitation and prepends the server's entry to the shared list. The other buttons open
 * the camera after a permission check, open the passbook, or open the withdrawal screen when the
 * cached coins reach the cached minimum.
 */
package com.rallenia.bemixapp.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallenia.bemixapp.RalleNiaApplication;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.adapter.InviteFrdAdapter;
import com.rallenia.bemixapp.adapter.MyListAdapter;
import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.model.EarningResponse;
import com.rallenia.bemixapp.model.ErrorPojoClass;
import com.rallenia.bemixapp.model.InvitedData;
import com.rallenia.bemixapp.model.InvitedList;
import com.rallenia.bemixapp.util.ConstantClass;
import com.rallenia.bemixapp.util.DialogAlertConfirm;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.NavigationsUtil;
import com.rallenia.bemixapp.util.NetworkManager;
import com.rallenia.bemixapp.util.SharedPrfrnce;
import com.rallenia.bemixapp.util.TinyDB;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hmomeni.progresscircula.ProgressCircula;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class EarningActivity extends AppCompatActivity implements View.OnClickListener {

    private TinyDB mTinydb;
    private TextView tvTotalAmount, tvEqualAmount, tv_more;
    private ImageView imgClose;
    private LinearLayout layoutNetworkTimeOut;
    private AppCompatButton btnRetry;
    private Dialog mDialogLoading;
    private boolean isOpenDialog = false;
    /**
     * Last page requested, 1-based; it is incremented before each "more" request and rolled back
     * when the server rejects that page.
     */
    private int pageIndex = 1;
    /**
     * Passed to the API as the page size, so each request asks for two rows.
     */
    private int pages = 2;
    /**
     * Server's total record count plus one for each invitation posted here; setupAdapter compares
     * it with responseList.size() to decide whether more pages remain.
     */
    private int totalValue;
    /**
     * Shared by reference with frdAdapter and only mutated in place, never reassigned, so
     * notifyDataSetChanged in setupAdapter is enough to refresh the list.
     */
    private ArrayList<InvitedList> responseList = new ArrayList<>();
    private RecyclerView rvInviteList;
    private InviteFrdAdapter frdAdapter;
    private ProgressCircula progress;
    private FrameLayout fl_showmore;

    //variables for contact and whatsapp
    private String uName = "";
    /**
     * mPhoneNumber, giftCoin and UuId, together with uName, hold the pending invite between the
     * dialog's invite click and onActivityResult, where postInvitaion reads them; after a
     * successful post they are reset.
     */
    private String mPhoneNumber = "";
    private int giftCoin = 0;
    private String UuId = "";
    /**
     * Number of the contact shown in the current invite dialog, after the NORMALIZED_NUMBER /
     * DATA1 fallback and the "+91" prefixing.
     */
    private String mWhatsAppNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earning);

        mTinydb = new TinyDB(this);

        // The whole UI, including the wallet fetch, is set up only after READ_CONTACTS is granted;
        // otherwise the request result in onRequestPermissionsResult (code 100) triggers setupUI
        // later.
        if (isValidPermissionForContact()) {
            setupUI();
        } else {
            SetPermissionForContact();
        }
    }

    /********************* Handle read contact permission *******************/

    private boolean isValidPermissionForContact() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void SetPermissionForContact() {
        // Request code 100 is matched in onRequestPermissionsResult to continue with setupUI.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 100);
    }

    /********************* Handle CAMERA & WRITE STORAGE permission *******************/

    private boolean isValidPermissionForStoarage() {
        int result4 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        int result5 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result2 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        // True only when all four permissions are granted; btn_post needs every one of them before
        // opening the camera.
        return result4 == PackageManager.PERMISSION_GRANTED && result5 == PackageManager.PERMISSION_GRANTED && result == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED;
    }

    private void SetPermissionForStoarage() {
        // Request code 230 is matched in onRequestPermissionsResult, where the grant results are
        // read in this same order: camera, audio, write, read.
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 230);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100:
                // An empty result array means the request was interrupted, so nothing happens and
                // the UI stays unset.
                if (grantResults.length > 0) {
                    boolean READ_PHONE_STATE = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (READ_PHONE_STATE) {
                        LogUtil.w("Permission", "Apply");
                        setupUI();
                    } else {
                        LogUtil.w("Permission", "Denied");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The rationale dialog appears only while the system still allows
                            // asking again; after a permanent denial no dialog is shown and the
                            // screen stays without its UI.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                                DialogAlertConfirm  mDialog = new DialogAlertConfirm(this, getString(R.string.msg_read_contacts), getString(R.string.btn_cancel), getString(R.string.authorize_permission_access), new DialogAlertConfirm.OnDialogButtonClickListener() {
                                    @Override
                                    public void onPositiveClick() {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            // Re-requests with the same code 100, so a grant on
                                            // this second attempt also reaches setupUI.
                                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 100);
                                        }
                                    }

                                    @Override
                                    public void onNegativeClick() {

                                    }
                                });
                                // Presumably lets the dialog be dismissed by an outside touch; the
                                // negative handler does nothing, leaving the permission denied.
                                mDialog.setTouchDisable(false);
                            }
                        }
                    }
                }
                break;
            case 230:
                if (grantResults.length > 0) {
                    boolean CAMERA = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // Indexes 0 to 3 follow the order of the array sent in
                    // SetPermissionForStoarage.
                    boolean RECORD_AUDIO = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean WRITE_EXTERNAL_STORAGE = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    boolean READ_EXTERNAL_STORAGE = grantResults[3] == PackageManager.PERMISSION_GRANTED;

                    // The camera opens only if all four are granted, matching
                    // isValidPermissionForStoarage.
                    if (CAMERA && RECORD_AUDIO && READ_EXTERNAL_STORAGE && WRITE_EXTERNAL_STORAGE) {
                        LogUtil.w("Permission", "Permission Granted, Now you can access Read State Permission Data.");
                        NavigationsUtil.openCameraByMenu(EarningActivity.this);
                    } else {
                        LogUtil.e("Permission", "Permission Denied, You cannot access Read State Permission Data.");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The dialog is offered if any one of the four can still be asked for;
                            // accepting it requests all four again under code 230.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                                    || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                                    || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                DialogAlertConfirm mDialog = new DialogAlertConfirm(this, getString(R.string.msg_storage_photo), getString(R.string.authorize_permission_access), getString(R.string.btn_cancel), new DialogAlertConfirm.OnDialogButtonClickListener() {
                                    @Override
                                    public void onPositiveClick() {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermissions(new String[]{
                                                    Manifest.permission.CAMERA,
                                                    Manifest.permission.RECORD_AUDIO,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE
                                            }, 230);
                                        }
                                    }

                                    @Override
                                    public void onNegativeClick() {

                                    }
                                });
                                mDialog.setTouchDisable(false);
                            }
                        }
                    }
                }
                break;
        }
    }

    /********************* Initialize UI *******************/

    private void setupUI() {
        // Called from onCreate or the permission callback; it binds views, wires clicks, then
        // starts the network load via getMoney.
        fl_showmore = (FrameLayout) findViewById(R.id.fl_showmore);
        tv_more = (TextView) findViewById(R.id.tv_more);
        tv_more.setOnClickListener(this);

        progress = (ProgressCircula) findViewById(R.id.progressBar);
        tvTotalAmount = (TextView) findViewById(R.id.tv_total_amount);
        tvEqualAmount = (TextView) findViewById(R.id.tv_equal_amount);
        imgClose = (ImageView) findViewById(R.id.imgClose);
        layoutNetworkTimeOut = (LinearLayout) findViewById(R.id.layoutNetworkTimeOut);
        btnRetry = (AppCompatButton) findViewById(R.id.btnRetry);

        TextView btnInvite = (TextView) findViewById(R.id.btn_invite);
        TextView btnPost = (TextView) findViewById(R.id.btn_post);
        TextView btnPassbook = (TextView) findViewById(R.id.btn_passbook);
        TextView btnPaytm = (TextView) findViewById(R.id.btn_paytm);

        btnInvite.setOnClickListener(this);
        btnPost.setOnClickListener(this);
        btnPassbook.setOnClickListener(this);
        btnPaytm.setOnClickListener(this);
        btnRetry.setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Static content list shown above the invited friends; nested scrolling is turned off so
        // both lists scroll with the outer page.
        MyListAdapter adapter = new MyListAdapter(ConstantClass.inviteAndEarnContent);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        rvInviteList = (RecyclerView) findViewById(R.id.rv_inviter_list);
        rvInviteList.setLayoutManager(new LinearLayoutManager(this));
        rvInviteList.setNestedScrollingEnabled(false);
        // The adapter receives responseList itself, so later clear/addAll/add calls show up after
        // notifyDataSetChanged.
        frdAdapter = new InviteFrdAdapter(this, responseList);
        rvInviteList.setAdapter(frdAdapter);

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // getMoney runs asynchronously, so the show-more frame is hidden before any page arrives;
        // setupAdapter decides its visibility later.
        getMoney();
        fl_showmore.setVisibility(View.GONE);
    }

    /**
     * isFirstPage controls three things: hiding the loading dialog opened by getMoney, clearing
     * the list before adding rows, and skipping the pageIndex rollback on error.
     */
    private void getInvitedList(final boolean isFirstPage, int pageNo, int pageSize) {
        LogUtil.e("pageNo", "" + pageNo);
        if (NetworkManager.isInternetConnected(this)) {
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            // Requests page pageNo with pageSize rows, authenticated by the stored user token.
            final Call<ResponseBody> call = apiService.postListCall(mTinydb.getString("user_token"), pageNo, pageSize);
            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only the first page runs under the loading dialog from getMoney; later pages
                    // use the inline progress view instead.
                    if (isFirstPage)
                        GlobalData.HideDialog(mDialogLoading);

                    if (response != null) {
                        try {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder().create();
                                InvitedData mTotalRow;
                                mTotalRow = gson.fromJson(response.body().string(), InvitedData.class);
                                // Example: totalRecords 5 with page size 2 leaves the show-more
                                // frame visible after pages 1 and 2 (sizes 2 and 4) and hides it
                                // after page 3 (size 5).
                                totalValue = mTotalRow.getTotalRecords();
                                // The first page replaces the list; later pages are appended in
                                // the order they are requested.
                                if (isFirstPage)
                                    responseList.clear();
                                responseList.addAll(mTotalRow.getRows());
                                setupAdapter();
                                progress.setVisibility(View.GONE);
                                tv_more.setVisibility(View.VISIBLE);
                            } else {
                                progress.setVisibility(View.GONE);
                                tv_more.setVisibility(View.VISIBLE);
                                // Undoes the increment from the tv_more click so the next tap asks
                                // for the same page again; page 1 never moves.
                                if (!isFirstPage)
                                    pageIndex--;
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    ErrorPojoClass mError;
                                    mError = gson.fromJson(response.errorBody().string(), ErrorPojoClass.class);
                                    // Shows the server's error message from the error body instead
                                    // of the raw response.
                                    GlobalData.showAlert(EarningActivity.this, mError.getMessage());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            // Parse or read failures are only logged; the progress view may then
                            // stay visible and tv_more hidden.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    //Error
                    GlobalData.HideDialog(mDialogLoading);
                    LogUtil.e("TAG", t.toString());
                    // IOException covers timeouts and lost connections, which show the retry
                    // layout; other failures are only logged.
                    if (t instanceof IOException) {
                        layoutNetworkTimeOut.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            if (isFirstPage)
                GlobalData.HideDialog(mDialogLoading);
            // Without a connection the retry layout appears; btnRetry then restarts from getMoney
            // with page 1.
            layoutNetworkTimeOut.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the wallet first and loads the invited list only after it succeeds, so a failed
     * wallet call leaves the list empty.
     */
    private void getMoney() {
        if (NetworkManager.isInternetConnected(this)) {
            // This dialog stays open until the first page of the invited list answers, or until
            // this call ends in an error.
            mDialogLoading = GlobalData.ShowLoading(this);
            ApiInterface api = ApiClient.getClient().create(ApiInterface.class);
            final Call<EarningResponse> call = api.getWallet(mTinydb.getString("user_token"));
            call.enqueue(new retrofit2.Callback<EarningResponse>() {
                @Override
                public void onResponse(Call<EarningResponse> call, Response<EarningResponse> response) {
                    LogUtil.w("getMoney", String.valueOf(response.body()));
                    // On an unsuccessful or empty response the dialog is closed and the invited
                    // list is not requested.
                    if (!response.isSuccessful() || response.body() == null) {
                        GlobalData.HideDialog(mDialogLoading);
                        return;
                    }
                    String min = response.body().getMinimumWithdraw();
                    String coin1000Prize = response.body().getCoin1000Prize();
                    response.body().getVersion();
                    String coin = response.body().getCoin();
                    response.body().getUserId();

                    // Coin and prize values are kept as the strings the server sent; btn_paytm
                    // later parses PREF_COINS as an int.
                    tvTotalAmount.setText(String.valueOf(coin));
                    tvEqualAmount.setText(getString(R.string.equal_to_, coin1000Prize));

                    // These cached values are read by onResume, the passbook and withdraw clicks,
                    // openErrorDialog and the random gift range in openConatctInviteDialog.
                    SharedPrfrnce.getPrefsHelper().setData("PREF_PRIZE", coin1000Prize);
                    SharedPrfrnce.getPrefsHelper().setData("PREF_COINS", coin);
                    SharedPrfrnce.getPrefsHelper().setData("PREF_MIN_AMOUNT_WITHDRAW", min);
                    SharedPrfrnce.getPrefsHelper().setData("PREF_MAX_COIN", response.body().getRandomMaximumValue());
                    SharedPrfrnce.getPrefsHelper().setData("PREF_MIN_COIN", response.body().getRandomMinumumValue());
                    LogUtil.e("response", "In.." + response.body().toString());
                    // Starts the paginated list with the current pageIndex, which is 1 on first
                    // load and after btnRetry.
                    getInvitedList(true, pageIndex, pages);
                }

                @Override
                public void onFailure(Call<EarningResponse> call, Throwable t) {
                    //Error
                    GlobalData.HideDialog(mDialogLoading);
                    LogUtil.e("TAG", t.toString());

                    if (t instanceof IOException) {
                        layoutNetworkTimeOut.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            layoutNetworkTimeOut.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redisplays the cached balance whenever the screen returns, for example after coins
        // change on another screen; both default to an empty string before the first wallet fetch.
        String coin1000Prize = (String) SharedPrfrnce.getPrefsHelper().getPref("PREF_PRIZE", "");
        String coin = (String) SharedPrfrnce.getPrefsHelper().getPref("PREF_COINS", "");

        // The views are null until setupUI runs, which is the case while the contacts permission
        // is still pending.
        if (tvTotalAmount != null)
            tvTotalAmount.setText(String.valueOf(coin));
        if (tvEqualAmount != null)
            tvEqualAmount.setText(getString(R.string.equal_to_, coin1000Prize));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRetry:
                layoutNetworkTimeOut.setVisibility(View.GONE);
                // Restarting at page 1 makes the first page replace the list instead of adding to
                // it.
                pageIndex = 1;
                getMoney();
                break;
            case R.id.btn_invite:
                // Prevents stacking a second invite or no-contact dialog while one is open; the
                // dialogs reset the flag when closed by their buttons.
                if (!isOpenDialog) {
                    ContentResolver cr = getContentResolver();
                    // Selects phone rows whose raw contact belongs to the com.whatsapp account
                    // type, that is contacts the WhatsApp app has synced, with id, name, raw
                    // number, normalized number and phone type.
                    Cursor managedCursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{
                                    ContactsContract.Data._ID,
                                    ContactsContract.Data.DISPLAY_NAME,
                                    ContactsContract.Data.DATA1,
                                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                                    ContactsContract.CommonDataKinds.Phone.TYPE},
                            "mimetype='vnd.android.cursor.item/phone_v2' AND account_type= ?",
                            new String[]{"com.whatsapp"}, null);
                    // A count of zero shows the no-contact dialog, so openConatctInviteDialog
                    // always receives at least one row.
                    int size = managedCursor.getCount();
                    if (size == 0) {
                        openNoContactFoundDialog();
                    } else {
                        openConatctInviteDialog(managedCursor);
                    }
                    // Closing here is fine because openConatctInviteDialog copies the values it
                    // needs into strings before returning; its listeners never touch the cursor.
                    managedCursor.close();
                }
                break;
            case R.id.btn_post:
                if (isValidPermissionForStoarage()) {
                    NavigationsUtil.openCameraByMenu(EarningActivity.this);
                } else {
                    SetPermissionForStoarage();
                }
                break;
            case R.id.btn_passbook:
                Intent passbookIntent = new Intent(EarningActivity.this, PassbookActivity.class);
                // Passes the cached coin string to the passbook screen as the "amount" extra.
                passbookIntent.putExtra("amount", (String) SharedPrfrnce.getPrefsHelper().getPref("PREF_COINS", ""));
                startActivity(passbookIntent);
                break;
            case R.id.btn_paytm:
                int availCoin = Integer.parseInt((String) SharedPrfrnce.getPrefsHelper().getPref("PREF_COINS"));
                int minAmt = Integer.parseInt((String) SharedPrfrnce.getPrefsHelper().getPref("PREF_MIN_AMOUNT_WITHDRAW"));
                // Example: coins "1200" and minimum "1000" open the withdrawal screen; coins "800"
                // show openErrorDialog with the minimum.
                if (minAmt <= availCoin) {
                    Intent paytmIntent = new Intent(EarningActivity.this, PaytmActivity.class);
                    startActivity(paytmIntent);
                } else {
                    openErrorDialog();
                }
                break;
            case R.id.tv_more:
                // Shows the inline spinner and hides the trigger until the page answers, which
                // blocks repeated taps during the request.
                progress.setVisibility(View.VISIBLE);
                tv_more.setVisibility(View.GONE);
                pageIndex++;
                getInvitedList(false, pageIndex, pages);
                break;
        }
    }

    public void openErrorDialog() {
        // The message shows the cached minimum withdrawal from the last wallet fetch.
        String minAmt = (String) SharedPrfrnce.getPrefsHelper().getPref("PREF_MIN_AMOUNT_WITHDRAW");
        final Dialog myDialog = new Dialog(this);
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.dialog_invite_frd_min_error);
        Button btnDialog = (Button) myDialog.findViewById(R.id.btnDialog);
        TextView tv_msg = (TextView) myDialog.findViewById(R.id.tv_msg);
        tv_msg.setText(getString(R.string.valid_min_amount_need_to_paytm_, minAmt));
        btnDialog.setEnabled(true);
        btnDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        // Only the dialog's button closes it; touches outside are ignored.
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
    }

    /**
     * Expects a non-empty cursor; it picks one random row, shows it with a random gift, and on
     * invite stores the pending values and opens WhatsApp.
     */
    public void openConatctInviteDialog(final Cursor managedCursor) {
        final Dialog myDialog = new Dialog(this);
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.dialog_invite_play_referral);
        TextView amount = (TextView) myDialog.findViewById(R.id.amount);
        final TextView userName = (TextView) myDialog.findViewById(R.id.name);
        final TextView userNumber = (TextView) myDialog.findViewById(R.id.number);
        TextView msg = (TextView) myDialog.findViewById(R.id.msg);
        TextView play_again = (TextView) myDialog.findViewById(R.id.play_again);
        play_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isOpenDialog = false;
                myDialog.dismiss();
            }
        });
        ImageView close = (ImageView) myDialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isOpenDialog = false;
                myDialog.dismiss();
            }
        });
        final Button btnInvite = (Button) myDialog.findViewById(R.id.btn_invite);
        btnInvite.setEnabled(true);

        Random r = new Random();
        int low = (Integer) SharedPrfrnce.getPrefsHelper().getPref("PREF_MIN_COIN", 0);
        // Draws from low inclusive up to the cached maximum exclusive: min 10 and max 50 give
        // nextInt(40) + 10, so 10 to 49. The maximum must be greater than the minimum, because
        // Random.nextInt needs a positive bound.
        final int coin = r.nextInt((Integer) SharedPrfrnce.getPrefsHelper().getPref("PREF_MAX_COIN", 0) - low) + low;

        // pick a random WhatsApp contact to invite
        int size = managedCursor.getCount();
        // Index is 0 to size-1, so any row of the cursor can be chosen.
        int index = new Random().nextInt(size);
        LogUtil.e("btn_invite", "index.." + index);
        managedCursor.moveToPosition(index);
        String contactId = managedCursor.getString(managedCursor.getColumnIndex(ContactsContract.Data._ID));
        LogUtil.e("btn_invite", "index.." + contactId);
        final String name = managedCursor.getString(managedCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
        LogUtil.e("btn_invite", "index.." + name);
        // The normalized number is preferred; DATA1, the number as entered, is used when it is
        // missing, and an empty string when both are null.
        mWhatsAppNo = managedCursor.getString(managedCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
        if (mWhatsAppNo == null)
            mWhatsAppNo = managedCursor.getString(managedCursor.getColumnIndex(ContactsContract.Data.DATA1));
        if (mWhatsAppNo == null)
            mWhatsAppNo = "";
        LogUtil.e("btn_invite:", "name ==> " + name);
        LogUtil.e("btn_invite:", "phoneNumber2 ==> " + mWhatsAppNo + "\t" + mWhatsAppNo.length());

        // A bare 10-digit number gets "+91", for example "0123456789" becomes "+910123456789";
        // numbers of other lengths or with that prefix already are left as they are.
        if (!mWhatsAppNo.equals("") && !mWhatsAppNo.startsWith("+91") && mWhatsAppNo.length() == 10)
            mWhatsAppNo = "+91" + mWhatsAppNo;

        amount.setText(getString(R.string._coin, String.valueOf(coin)));
        userName.setText(name);
        userNumber.setText(mWhatsAppNo);

        msg.setText(getString(R.string.you_will_gift_, name, String.valueOf(coin)));
        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pending values are copied into fields because onActivityResult, not this
                // listener, posts the invitation after WhatsApp returns.
                uName = name;
                mPhoneNumber = mWhatsAppNo;
                giftCoin = coin;
                // A fresh UUID per invite serves both as the invitation id posted to the server
                // and as the u= value in the referrer text.
                UuId = UUID.randomUUID().toString();
                shareToOneWhatsAppUser(mWhatsAppNo, 111, UuId);
                myDialog.dismiss();
                isOpenDialog = false;
            }
        });

        // Only the play_again, close or invite buttons dismiss it, and each one resets
        // isOpenDialog.
        myDialog.setCancelable(false);
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        isOpenDialog = true;
    }

    /**
     * Shown when no WhatsApp phone rows exist; its OK button clears isOpenDialog.
     */
    public void openNoContactFoundDialog() {
        final Dialog myDialog = new Dialog(this);
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.dialog_no_content_found);
        TextView txtOkButton = (TextView) myDialog.findViewById(R.id.txtOkButton);
        txtOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isOpenDialog = false;
                myDialog.dismiss();
            }
        });

        myDialog.setCancelable(false);
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        isOpenDialog = true;
    }

    /**
     * Records an analytics screen view carrying the invite campaign, then opens a WhatsApp chat
     * with the given number and prefilled text; requestCode comes back in onActivityResult.
     */
    public void shareToOneWhatsAppUser(String phone, int requestCode, String uuid) {
        //**************************************  Google Analytics code  ***********************************
        RalleNiaApplication application = (RalleNiaApplication) getApplication();
        Tracker t = application.getTracker(RalleNiaApplication.TrackerName.APP_TRACKER);
        t.setScreenName(EarningActivity.class.getSimpleName());
        LogUtil.d("EarningActivity", ">>" + EarningActivity.class.getSimpleName());

        // The package name fills the format placeholder of the invitation text.
        String msg = String.format(getString(R.string.invitation_msg_new), "com.rallenia.bemixapp");

        // invite message carrying the referrer (inviting user id and invitation uuid)
        String finalMsg = msg + "&referrer=i=" + mTinydb.getString("user_id") + "_u=" + uuid;

        // Campaign parameters are parsed from the message as if it were a URL, so the hit carries
        // the referrer data.
        HitBuilders.ScreenViewBuilder hitBuilder = new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(finalMsg);
        t.send(hitBuilder.build());

        LogUtil.e("InstallReceiver", "Create------------" + finalMsg);
        PackageManager packageManager = getPackageManager();
        Intent i = new Intent(Intent.ACTION_VIEW);
        try {
            // URLEncoder turns "&" into %26 and spaces into "+", so the referrer stays inside the
            // text parameter instead of splitting the URL.
            String url = "https://api.whatsapp.com/send?phone=" + phone + "&text=" + URLEncoder.encode(finalMsg, "UTF-8");
            i.setPackage("com.whatsapp");
            i.setData(Uri.parse(url));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Because the package is fixed to com.whatsapp, a null resolve means the app is
            // absent, and the toast is shown instead.
            if (i.resolveActivity(packageManager) != null) {
                startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.title_share)), requestCode);
            } else {
                Toast.makeText(this, "Whatsapp not installed.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The UuId parameter shadows the field of the same name; the caller passes the field.
     */
    private void postInvitaion(final String name, final String phoneNumber, final int coin, final String UuId) {
        if (NetworkManager.isInternetConnected(this)) {
            mDialogLoading = GlobalData.ShowLoading(this);

            ApiInterface api = ApiClient.getClient().create(ApiInterface.class);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", UuId);
                jsonObject.put("mobileNo", phoneNumber);
                jsonObject.put("name", name);
                // Coin is sent as a string, matching how the other values are kept as strings
                // here.
                jsonObject.put("coin", String.valueOf(coin));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sent as raw JSON with a UTF-8 charset rather than form fields.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

            final Call<InvitedList> call = api.postInvitationRequest(mTinydb.getString("user_token"), body);
            call.enqueue(new retrofit2.Callback<InvitedList>() {
                @Override
                public void onResponse(Call<InvitedList> call, Response<InvitedList> response) {
                    LogUtil.w("postInvitaion", String.valueOf(response.body()));
                    // A rejected post closes the dialog and keeps the pending fields unchanged.
                    if (!response.isSuccessful() || response.body() == null) {
                        GlobalData.HideDialog(mDialogLoading);
                        return;
                    }
                    // totalValue grows together with the list, so this local add does not change
                    // whether setupAdapter shows the show-more frame.
                    totalValue = totalValue + 1;
                    InvitedList invitiesResponse = new InvitedList();
                    invitiesResponse.setCoin(response.body().getCoin());
                    invitiesResponse.setId(response.body().getId());
                    invitiesResponse.setCreatedAt(response.body().getCreatedAt());
                    invitiesResponse.setName(response.body().getName());
                    invitiesResponse.setVersion(response.body().getVersion());
                    invitiesResponse.setMobileNo(response.body().getMobileNo());

                    // The new invitation is shown at the top, ahead of the paged rows.
                    responseList.add(0, invitiesResponse);
                    LogUtil.e("getInviterList", "responseList In.." + responseList.size());

                    setupAdapter();
                    uName = "";
                    mPhoneNumber = "";
                    giftCoin = 0;

                    GlobalData.HideDialog(mDialogLoading);
                }

                @Override
                public void onFailure(Call<InvitedList> call, Throwable t) {
                    //Error
                    GlobalData.HideDialog(mDialogLoading);

                    LogUtil.e("TAG", t.toString());
                    if (t instanceof IOException) {
                        layoutNetworkTimeOut.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            layoutNetworkTimeOut.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the shared list and sets visibility: list and tv_more hidden when empty, and the
     * show-more frame hidden once every server record is loaded.
     */
    private void setupAdapter() {
        LogUtil.w("setupAdapter", "Size: " + responseList.size());
        if (responseList.size() > 0) {
            frdAdapter.notifyDataSetChanged();
            rvInviteList.setVisibility(View.VISIBLE);
            tv_more.setVisibility(View.VISIBLE);
        } else {
            rvInviteList.setVisibility(View.GONE);
            tv_more.setVisibility(View.GONE);
        }

        // Equality means all records are present; any difference, such as 4 of 5, keeps the frame
        // visible.
        if (totalValue == responseList.size())
            fl_showmore.setVisibility(View.GONE);
        else
            fl_showmore.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Finishes the activity after the default back handling.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e("PlayReferral", "requestCode ==>" + requestCode + "\tresultCode==>" + resultCode);
        // Code 111 comes from shareToOneWhatsAppUser; the invitation is posted whatever resultCode
        // the chooser returns, using the pending fields set by the invite click.
        if (requestCode == 111) {
            postInvitaion(uName, mPhoneNumber, giftCoin, UuId);
        }
    }

    @Override
    protected void onStart() {
        // Together with onStop, reports this activity's start and stop to Google Analytics so its
        // visible time is tracked.
        super.onStart();
        LogUtil.e("PlayReferral", "ShareAndWinActivity_onStart----");
        //**************************************  Google Analytics code ***********************************
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        // Pairs with reportActivityStart in onStart; both calls must stay balanced.
        super.onStop();
        LogUtil.e("PlayReferral", "ShareAndWinActivity_onStop----");
        //**************************************  Google Analytics code ***********************************
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
