/*
 * Robolectric tests that drive the earning screen, its passbook and the Paytm withdraw screen
 * against the in-process store held by AccountSupport.server. Each test signs in, writes users,
 * wallet entries and invitations straight into that store, opens a screen, then clicks views and
 * polls with AppTestSupport.waitUntil until background loads reach the views. Seeding must come
 * before a screen opens, because the screens read the store while they load. The helpers at the
 * end open the earning screen with contacts granted, add store rows and read view text.
 */
package com.rallenia.bemixapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.adapter.PassbookAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EarningActivityTest {

    @Test
    public void walletAndPagedInvitationsShowAndAWhatsAppInviteIsPosted() throws Exception {
        // The returned user is a live store record, so setting its fields here changes what the
        // server reports on the next load.
        final Store.User user = AccountSupport.signIn();
        user.coins = 120;
        for (int i = 1; i <= 3; i++) {
            invitation(user, "Old friend " + i);
        }
        // A fake contacts provider with one row; the invite dialog is expected to show this
        // contact as "+919876543210", the ten digits with a "+91" prefix.
        AccountSupport.RowsProvider.columns = new String[]{"_id", "display_name", "data1", "data4", "data2"};
        AccountSupport.RowsProvider.rows = new Object[][]{{"31", "Ravi", "98765 43210", "9876543210", 2}};
        Robolectric.setupContentProvider(AccountSupport.RowsProvider.class, "com.android.contacts");
        // Registers an activity under the WhatsApp package with a VIEW filter for https links on
        // api.whatsapp.com, so the send link resolves to a handler in the test package manager.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.Conversation");
        packages.addActivityIfNotPresent(whatsApp);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        links.addDataAuthority("api.whatsapp.com", null);
        packages.addIntentFilterForActivity(whatsApp, links);

        final Activity earning = open().get();
        assertEquals("120", text(earning, R.id.tv_total_amount));
        assertEquals("1000 Coins = ₹10", text(earning, R.id.tv_equal_amount));
        final RecyclerView invited = (RecyclerView) earning.findViewById(R.id.rv_inviter_list);
        // Two rows from the first invitation page, even though three exist in the store.
        assertEquals(2, invited.getAdapter().getItemCount());
        earning.findViewById(R.id.tv_more).performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return invited.getAdapter().getItemCount() == 3;
            }
        });
        // Once the last page has loaded, the show-more frame must no longer be visible.
        assertTrue(earning.findViewById(R.id.fl_showmore).getVisibility() != android.view.View.VISIBLE);

        earning.findViewById(R.id.btn_invite).performClick();
        Dialog invite = ShadowDialog.getLatestDialog();
        assertEquals("Ravi", ((TextView) invite.findViewById(R.id.name)).getText().toString());
        assertEquals("+919876543210", ((TextView) invite.findViewById(R.id.number)).getText().toString());
        // The dialog has its own button with the id btn_invite, separate from the screen's button
        // clicked above.
        invite.findViewById(R.id.btn_invite).performClick();
        // The app starts a chooser for a result with request code 111; the wrapped intent under
        // EXTRA_INTENT holds the WhatsApp link.
        ShadowActivity.IntentForResult chooser = shadowOf(earning).getNextStartedActivityForResult();
        assertEquals(111, chooser.requestCode);
        Uri link = ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertTrue(link.toString().startsWith("https://api.whatsapp.com/send?phone=+919876543210&text="));
        // The text parameter ends with "&referrer=i=<userId>_u=<invitationId>"; element 1 of the
        // split is everything after the marker, e.g. "i=7_u=42".
        String referrer = link.getQueryParameter("text").split("&referrer=")[1];
        assertTrue(referrer, referrer.startsWith("i=" + user.id + "_u="));

        // Returning RESULT_OK for the chooser is what makes the screen record the invitation,
        // growing the list from 3 to 4.
        shadowOf(earning).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return invited.getAdapter().getItemCount() == 4;
            }
        });
        // The newly recorded invitation is the last one appended to the store.
        Store.Invitation sent = AccountSupport.server.store.invitations.get(AccountSupport.server.store.invitations.size() - 1);
        // The id after "_u=" in the referrer must equal the stored invitation's id, e.g.
        // "i=7_u=42" gives "42".
        assertEquals(referrer.substring(referrer.indexOf("_u=") + 3), sent.id);
        assertEquals("Ravi", sent.name);
        assertEquals("+919876543210", sent.mobileNo);
        // The reward given for a new invitation falls between 10 and 49 coins.
        assertTrue(sent.coin >= 10 && sent.coin < 50);
        assertTrue(AppTestSupport.screenText(earning).contains("Ravi\n+919876543210"));
    }

    @Test
    public void passbookShowsTheWalletHistoryPaged() throws Exception {
        Store.User user = AccountSupport.signIn();
        // Twenty-one entries of 10 coins each; the balance is set by hand to the matching 21 × 10
        // = 210.
        for (int i = 0; i < 21; i++) {
            entry(user, "VIDEO", 10);
        }
        user.coins = 210;
        Activity earning = open().get();
        earning.findViewById(R.id.btn_passbook).performClick();
        Activity passbook = AppTestSupport.next(earning);
        assertEquals("210", text(passbook, R.id.total_amount));
        final RecyclerView rows = (RecyclerView) passbook.findViewById(R.id.rv_passbook);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All 21 entries must appear before the scroll below, which tests the end of the
                // list.
                return rows.getAdapter().getItemCount() == 21;
            }
        });
        // The "VIDEO" transaction type is rendered with the label "Earning From Video".
        assertTrue(AppTestSupport.screenText(passbook).contains("Earning From Video\n"));
        // Scrolling to the last row triggers a next-page load; the wait below passes only when the
        // loading footer is gone and no rows were added.
        rows.scrollToPosition(20);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter().getItemCount() == 21 && !((PassbookAdapter) rows.getAdapter()).isLoadingAdded();
            }
        });
    }

    @Test
    public void withdrawToPaytmShowsInTheWalletAndThePassbook() throws Exception {
        final Store.User user = AccountSupport.signIn();
        entry(user, "VIDEO", 150);
        user.coins = 150;
        // The controller is kept so the earning screen can be paused and stopped while the Paytm
        // screen is in front, then restarted to check that it refreshes.
        ActivityController<EarningActivity> controller = open();
        Activity earning = controller.get();
        earning.findViewById(R.id.btn_paytm).performClick();
        final Activity paytm = AppTestSupport.next(earning);
        controller.pause().stop();
        ((EditText) paytm.findViewById(R.id.et_mobile)).setText("9876543210");
        ((EditText) paytm.findViewById(R.id.et_amount)).setText("120");
        paytm.findViewById(R.id.btn_req).performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A successful request finishes the Paytm screen.
                return paytm.isFinishing();
            }
        });
        assertEquals("Your PAYTM withdraw request sent successfully", ShadowToast.getTextOfLatestToast());
        // 150 − 120 = 30 coins left in the store record.
        assertEquals(30, user.coins);
        assertEquals("9876543210", user.paytmNo);

        // Restarting and resuming makes the earning screen load the balance again, now 30.
        controller.restart().resume();
        assertEquals("30", text(earning, R.id.tv_total_amount));
        earning.findViewById(R.id.btn_passbook).performClick();
        final Activity passbook = AppTestSupport.next(earning);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The withdraw appears in the passbook as a pending entry.
                return AppTestSupport.screenText(passbook).contains("Withdraw Request Pending");
            }
        });
        assertEquals("30", text(passbook, R.id.total_amount));
    }

    @Test
    public void deniedContactsAreAskedAgainThroughAuthorizeAndTheWalletLoadsOnceGranted() throws Exception {
        Store.User user = AccountSupport.signIn();
        user.coins = 70;
        String contacts = Manifest.permission.READ_CONTACTS;
        // Denied up front so that setup asks for contacts.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(contacts);
        EarningActivity earning = Robolectric.buildActivity(EarningActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(earning).getLastRequestedPermission();
        assertEquals(contacts, first.requestedPermissions[0]);
        // With the rationale flag set, the denied result below shows the dialog whose positive
        // button reads "Authorize".
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(contacts, true);
        // Calls the permission callback directly with request code 100 and a denial.
        earning.onRequestPermissionsResult(100, new String[]{contacts}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Authorize", text(ask, R.id.tv_positive));
        ask.findViewById(R.id.tv_positive).performClick();
        // Clicking Authorize must issue a new permission request, not leave the first one as the
        // latest.
        assertNotSame(first, shadowOf(earning).getLastRequestedPermission());

        // Granting the permission lets the wallet load, so the balance becomes 70.
        earning.onRequestPermissionsResult(100, new String[]{contacts}, new int[]{PackageManager.PERMISSION_GRANTED});
        final TextView coins = (TextView) earning.findViewById(R.id.tv_total_amount);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return coins.getText().toString().equals("70");
            }
        });
    }

    @Test
    public void withdrawRulesAndTheServersRefusalAreShown() throws Exception {
        Store.User user = AccountSupport.signIn();
        user.coins = 90;
        Activity earning = open().get();
        earning.findViewById(R.id.btn_paytm).performClick();
        // 90 coins is below the 100-coin minimum, so a dialog shows and no Paytm screen starts.
        assertEquals("You need at least 100 coins to withdraw.", text(ShadowDialog.getLatestDialog(), R.id.tv_msg));
        assertEquals(null, shadowOf(earning).getNextStartedActivity());

        user.coins = 150;
        // A fresh earning screen is opened so it reads the new balance of 150.
        earning = open().get();
        earning.findViewById(R.id.btn_paytm).performClick();
        Activity paytm = AppTestSupport.next(earning);
        // A nine-digit number is rejected before any request is sent.
        assertEquals("paytm Number must be 10 digit", request(paytm, "987654321", "120"));
        // An amount of 99 is rejected by the 100-coin minimum.
        assertEquals("You need at least 100 coins to withdraw.", request(paytm, "9876543210", "99"));
        final TextView send = (TextView) paytm.findViewById(R.id.btn_req);
        // 200 passes the local checks but exceeds the 150 coins, so the server refuses; the button
        // is enabled again once the reply arrives.
        request(paytm, "9876543210", "200");
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return send.isEnabled();
            }
        });
        assertEquals("You have only 150 coins", ShadowToast.getTextOfLatestToast());
        // A refused request leaves the balance unchanged.
        assertEquals(150, user.coins);
    }

    @Test
    public void aFailedPassbookPageDoesNotStopPagingOfTheNextPassbook() throws Exception {
        Store.User user = AccountSupport.signIn();
        for (int i = 0; i < 21; i++) {
            // JOIN entries whose joined user is the signed-in user, so each row names that user in
            // its reward text.
            entry(user, "JOIN", 50).joinedUserId = user.id;
        }
        // The session token saved at sign-in, read so it can be dropped from and restored to the
        // store.
        String token = new com.rallenia.bemixapp.util.TinyDB(RuntimeEnvironment.getApplication()).getString("user_token");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PassbookActivity.class);
        final RecyclerView failing = firstPage(AppTestSupport.launch(intent));
        // Without the token in the store, the next page request fails and the screen asks the user
        // to sign in.
        AccountSupport.server.store.tokens.remove(token);
        failing.scrollToPosition(20);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals("Please sign in to continue", text(ShadowDialog.getLatestDialog(), R.id.tv_msg));

        // With the token back, a newly launched passbook must page normally; paging state from the
        // failed screen must not carry over.
        AccountSupport.server.store.tokens.put(token, user.id);
        final RecyclerView rows = firstPage(AppTestSupport.launch(intent));
        rows.scrollToPosition(20);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !((PassbookAdapter) rows.getAdapter()).isLoadingAdded();
            }
        });
        // The RecyclerView's context is the passbook activity whose text is read.
        assertTrue(AppTestSupport.screenText((Activity) rows.getContext()).contains("Reward for inviting Asha Rao"));
    }

    /**
     * Waits until the first page of 21 entries has loaded, then returns the list.
     */
    private static RecyclerView firstPage(Activity passbook) throws Exception {
        final RecyclerView rows = (RecyclerView) passbook.findViewById(R.id.rv_passbook);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter().getItemCount() == 21;
            }
        });
        return rows;
    }

    /**
     * Resets the toasts first so the returned text comes from this click only.
     */
    private static String request(Activity paytm, String mobile, String amount) {
        ShadowToast.reset();
        ((EditText) paytm.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) paytm.findViewById(R.id.et_amount)).setText(amount);
        paytm.findViewById(R.id.btn_req).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Grants contacts so setup asks for nothing, then waits until the latest dialog, shown while
     * the screen loads, is no longer showing.
     */
    static ActivityController<EarningActivity> open() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        final ActivityController<EarningActivity> controller = Robolectric.buildActivity(EarningActivity.class).setup();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return controller;
    }

    /**
     * Appends a wallet entry with a fresh store id and the current time, and returns it so callers
     * can set more fields.
     */
    static Store.WalletEntry entry(Store.User user, String type, long coin) {
        Store.WalletEntry e = new Store.WalletEntry();
        e.id = AccountSupport.server.store.nextId();
        e.userId = user.id;
        e.transactionType = type;
        e.coin = coin;
        e.createdAt = System.currentTimeMillis();
        AccountSupport.server.store.walletHistory.add(e);
        return e;
    }

    /**
     * Appends an invitation with a fixed number and 20 coins for the given user.
     */
    static void invitation(Store.User user, String name) {
        Store.Invitation inv = new Store.Invitation();
        inv.id = AccountSupport.server.store.nextId();
        inv.userId = user.id;
        inv.name = name;
        inv.mobileNo = "+911234567890";
        inv.coin = 20;
        inv.createdAt = System.currentTimeMillis();
        AccountSupport.server.store.invitations.add(inv);
    }

    /**
     * Reads the text of a TextView in an activity.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Same read for a view inside a dialog.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
