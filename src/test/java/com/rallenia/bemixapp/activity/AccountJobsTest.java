/*
 * Drives the account screens end to end under Robolectric against the backend replacement. Each
 * test launches real activities, types into their fields, clicks, and polls the main looper until
 * the next screen, an alert, or a finishing activity appears. It then checks TinyDB and the
 * server's Store. Users are written straight into the Store, and sign-in is reached through a
 * guest's Profile tab. The latest app alert is found by its message view, because other dialogs
 * may be open as well.
 */
package com.rallenia.bemixapp.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.messaging.RemoteMessage;
import com.rallenia.bemixapp.AppTestSupport;
import com.rallenia.bemixapp.ProfileTestData;
import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.Services.MyFirebaseMessagingService;
import com.rallenia.bemixapp.fragments.NotificationFragment;
import com.rallenia.bemixapp.util.TinyDB;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import backend.BackendServer;
import backend.Store;

import static com.rallenia.bemixapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, sign-in, sign-up, passwords, Google/Facebook, logout, push, referral, policy pages. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The one shared server; its store is read and changed directly by the tests.
     */
    private BackendServer server;
    private Application app;
    private TinyDB db;

    @Before
    public void setUp() throws Exception {
        // Called before anything else so calls left over from an earlier test are drained and the
        // base URL points at this server before any screen is built.
        server = AppTestSupport.server();
        app = RuntimeEnvironment.getApplication();
        db = new TinyDB(app);
    }

    // ---------------------------------------------------------------- the update gate

    @Test
    public void anotherVersionOnTheServerShowsTheUpdatePanel() throws Exception {
        // A server version other than the default "4" makes the splash stop at the update panel;
        // the finally block puts "4" back for later tests.
        server.store.appVersion = "5";
        try {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            final Activity splash = AppTestSupport.launch(launcher);
            // The version check answers off the main thread, so the panel appears only after the
            // looper has been run.
            waitUntil(visible(splash, R.id.layoutUpdate));
            assertEquals(server.store.appTitle, text(splash, R.id.txtTitle));
            assertEquals(server.store.appDescription, text(splash, R.id.txtDesc));
            assertEquals(server.store.appButtonName, text(splash, R.id.btnUpdate));

            click(splash, R.id.btnUpdate);
            // The update button opens the server's link as ACTION_VIEW and starts nothing else,
            // and the splash stays open.
            Intent view = shadowOf(splash).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(server.store.appLink, view.getDataString());
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertFalse(splash.isFinishing());
        } finally {
            server.store.appVersion = "4";
        }
    }

    @Test
    public void anOfflineStartAsksForAConnection() throws Exception {
        // With no active network the splash shows the connect-to-the-internet alert instead of
        // calling the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        waitUntil(alertIs(app.getString(R.string.connect_net)));
    }

    // ---------------------------------------------------------------- email sign-in

    @Test
    public void emailSignInStoresTheAccountAndOpensTheMainScreen() throws Exception {
        // The user is created in the store with this password; sign-in itself goes through the
        // screen.
        Store.User u = user("pass1");
        Activity signIn = signInScreen();
        Activity home = signIn(signIn, u.email, "pass1");

        assertTrue(home instanceof NewMainHomeActivity);
        assertTrue(signIn.isFinishing());
        assertTrue(db.getBoolean("is_login"));
        assertEquals(1, db.getInt("KEY_LOGIN_TYPE"));
        assertEquals(u.id, db.getString("user_id"));
        // The token is one the server issued for this user, not a value the test put in.
        assertEquals(u.id, server.store.tokens.get(db.getString("user_token")));
        assertEquals(u.email, db.getString("user_email"));
        // The password is kept so the next start can sign in again, as the auto-login test shows.
        assertEquals("pass1", db.getString("user_pass"));
    }

    @Test
    public void signInShowsItsOwnAndTheServersMessagesAndReturnsToTheUploadWhenOpenedFromIt() throws Exception {
        Store.User u = user("pass1");
        // A guest main screen is the screen that sign-in returns to.
        Activity home = launchHome();
        // the upload screen opens sign-in this way (VideoUploadAndShareActivity)
        com.rallenia.bemixapp.util.NavigationsUtil.openSignInActivity(home, true);
        final Activity signIn = AppTestSupport.next(home);

        type(signIn, R.id.edt_email, u.email);
        click(signIn, R.id.tv_sign_in);
        // An empty password is caught on the screen before any request, so the alert is already
        // there without waiting.
        assertEquals(app.getString(R.string.enter_password), alert());

        type(signIn, R.id.edt_pass, "wrong");
        // The eye icon switches the field to plain text.
        click(signIn, R.id.iv_hide_show_pass);
        assertTrue(((EditText) signIn.findViewById(R.id.edt_pass)).getTransformationMethod()
                instanceof HideReturnsTransformationMethod);
        click(signIn, R.id.tv_sign_in);
        // The server's refusal text is shown as it is, and nothing is stored.
        waitUntil(alertIs("Invalid email or password"));
        assertFalse(db.getBoolean("is_login"));

        type(signIn, R.id.edt_pass, "pass1");
        click(signIn, R.id.tv_sign_in);
        waitUntil(finishing(signIn));
        assertTrue(db.getBoolean("is_login"));
        // Opened from the upload screen, sign-in only finishes and starts no main screen, so the
        // user goes back to the upload.
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- auto-login on the next start

    @Test
    public void theNextStartSignsInFromTheStoredAccountAndARefusedOneGoesToSignIn() throws Exception {
        Store.User u = user("pass1");
        signIn(signInScreen(), u.email, "pass1");
        String firstToken = db.getString("user_token");

        // A second launch signs in from the stored email and password; the new token shows that a
        // fresh sign-in request was made.
        Activity home = AppTestSupport.next(start());
        assertTrue(home instanceof NewMainHomeActivity);
        assertFalse(firstToken.equals(db.getString("user_token")));
        assertEquals(u.id, server.store.tokens.get(db.getString("user_token")));

        // Changing the password in the store makes the stored one be refused on the next start.
        u.password = "changed-elsewhere";
        Activity splash = start();
        Activity signIn = AppTestSupport.next(splash);
        assertTrue(signIn instanceof SignInActivity);
        assertTrue(splash.isFinishing());
        // The refused start shows the server's message as a toast, goes to sign-in, and clears
        // both the login flag and the saved password.
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(db.getBoolean("is_login"));
        assertEquals("", db.getString("user_pass"));
    }

    // ---------------------------------------------------------------- jobs 4 and 10: referral, sign-up

    @Test
    public void aReferredSignUpCreditsTheInviterAndTheNewAccountSignsIn() throws Exception {
        Store.User inviter = user("pass1");
        String uuid = UUID.randomUUID().toString();
        Activity splash = start();
        // an install that no one invited: the store hands its own campaign referrer
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=google-play&utm_medium=organic"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", db.getString("ruid"));
        // The "i=<inviter id>_u=<uuid>" form is split into ruid and ruuid.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "i=" + inviter.id + "_u=" + uuid));
        Activity home = AppTestSupport.next(splash);
        assertEquals(inviter.id, db.getString("ruid"));
        assertEquals(uuid, db.getString("ruuid"));

        click(home, R.id.ll_profile);
        Activity signIn = AppTestSupport.next(home);
        click(signIn, R.id.tv_sign_up);
        final Activity signUp = AppTestSupport.next(signIn);
        String email = UUID.randomUUID() + "@example.com";
        type(signUp, R.id.edt_fname, "Ada");
        type(signUp, R.id.edt_lname, "Lovelace");
        type(signUp, R.id.edt_email, email);
        type(signUp, R.id.edt_pass, "secret1");
        type(signUp, R.id.edt_confirm_pass, "secret2");
        click(signUp, R.id.tv_sign_up);
        // Mismatched passwords are caught on the screen with no request.
        assertEquals(app.getString(R.string.passwords_do_not_match), alert());

        type(signUp, R.id.edt_confirm_pass, "secret1");
        // Choosing the female icon is what sends the gender "FEMALE".
        click(signUp, R.id.iv_female);
        click(signUp, R.id.tv_sign_up);
        waitUntil(finishing(signUp));
        assertEquals(app.getString(R.string.sign_up_success), ShadowToast.getTextOfLatestToast());

        Store.User u = server.store.userByEmail(email);
        assertEquals("Ada", u.firstName);
        assertEquals("FEMALE", u.gender);
        assertEquals("secret1", u.password);
        assertEquals(u.id, db.getString("user_id"));
        assertEquals(u.userName, db.getString("user_name"));
        assertEquals("Lovelace", db.getString("user_lname"));
        // Looks for any JOIN entry that credits the inviter with the new user's id; |= keeps a
        // match once one is found.
        boolean credited = false;
        for (Store.WalletEntry e : server.store.walletHistory) {
            credited |= e.userId.equals(inviter.id) && "JOIN".equals(e.transactionType) && u.id.equals(e.joinedUserId);
        }
        assertTrue(credited);

        // The new account's password works on the sign-in screen that is still open.
        assertTrue(signIn(signIn, email, "secret1") instanceof NewMainHomeActivity);
    }

    // ---------------------------------------------------------------- forgot password

    @Test
    public void aForgottenPasswordIsResetWithTheServersCode() throws Exception {
        Store.User u = user("old-pass");
        Activity signIn = signInScreen();
        click(signIn, R.id.tv_forgot_pass);
        final Activity forgot = AppTestSupport.next(signIn);

        EditText email = forgot.findViewById(R.id.edt_email);
        email.setText(u.email);
        // The send action on the keyboard, not a button, asks the server for a reset code.
        email.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitUntil(alertIs(app.getString(R.string.alert_otp_send)));
        // Once the code is sent, the overlay with this id is hidden, leaving the code and password
        // fields usable.
        assertEquals(View.GONE, forgot.findViewById(R.id.layoutDisable).getVisibility());

        // The code is read from the server's store, keyed by the lowercased email.
        String code = server.store.resetCodes.get(u.email.toLowerCase());
        type(forgot, R.id.edt_otp, code);
        type(forgot, R.id.edt_pass, "new-pass");
        type(forgot, R.id.edt_confirm_pass, "new-pass");
        click(forgot, R.id.tv_submit);
        waitUntil(finishing(forgot));
        assertEquals("new-pass", u.password);

        // The earlier sign-in screen still works, and the old password is now refused.
        type(signIn, R.id.edt_email, u.email);
        type(signIn, R.id.edt_pass, "old-pass");
        click(signIn, R.id.tv_sign_in);
        waitUntil(alertIs("Invalid email or password"));
        assertTrue(signIn(signIn, u.email, "new-pass") instanceof NewMainHomeActivity);
    }

    // ---------------------------------------------------------------- change password

    @Test
    public void anEmailAccountChangesItsPasswordFromSettings() throws Exception {
        Store.User u = user("pass1");
        Activity settings = settings(signIn(signInScreen(), u.email, "pass1"));
        // The change-password entry is shown for an email account.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_change_password).getVisibility());
        click(settings, R.id.ll_change_password);
        final Activity change = AppTestSupport.next(settings);

        type(change, R.id.edt_old_pass, "not-it");
        type(change, R.id.edt_pass, "pass2");
        type(change, R.id.edt_confirm_pass, "pass2");
        click(change, R.id.tv_submit);
        // A wrong old password is refused by the server, and that message is shown.
        waitUntil(alertIs("Old password is incorrect"));

        type(change, R.id.edt_old_pass, "pass1");
        click(change, R.id.tv_submit);
        waitUntil(finishing(change));
        assertEquals(app.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("pass2", u.password);
        // The stored password is updated too, so the next automatic start still signs in.
        assertEquals("pass2", db.getString("user_pass"));
    }

    // ---------------------------------------------------------------- Google and Facebook

    @Test
    public void aGoogleAccountReturnedToSignInGoesThroughSocialSignIn() throws Exception {
        String email = UUID.randomUUID() + "@gmail.com";
        Activity signIn = signInScreen();
        click(signIn, R.id.iv_login_google);
        // Only the start of Google's flow is checked; its screen is never run, and its result is
        // handed back by hand below.
        Intent flow = shadowOf(signIn).getNextStartedActivity();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                flow.getComponent().getClassName());

        // what Google's sign-in screen hands back
        JSONObject account = new JSONObject().put("id", "g-" + email).put("tokenId", "google-id-token")
                .put("email", email).put("displayName", "Grace Hopper").put("givenName", "Grace")
                .put("familyName", "Hopper").put("photoUrl", "https://example.com/grace.png")
                .put("expirationTime", System.currentTimeMillis() / 1000 + 3600)
                .put("obfuscatedIdentifier", "g").put("grantedScopes", new org.json.JSONArray());
        // The account object is made from its JSON form and put under the extra key the result is
        // read from.
        Intent data = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(account.toString()));
        // Delivers the result to the sign-in screen's onActivityResult as if Google's screen had
        // returned.
        shadowOf(signIn).receiveResult(flow, Activity.RESULT_OK, data);

        assertTrue(AppTestSupport.next(signIn) instanceof NewMainHomeActivity);
        Store.User u = server.store.userByEmail(email);
        assertEquals("google", u.service);
        assertEquals("g-" + email, u.socialId);
        assertEquals("Hopper", u.lastName);
        // Login type 2 marks a Google sign-in, where 1 is email and 3 is Facebook.
        assertEquals(2, db.getInt("KEY_LOGIN_TYPE"));
        assertEquals(u.id, db.getString("user_id"));
        assertEquals(u.id, server.store.tokens.get(db.getString("user_token")));
    }

    @Test
    public void aFacebookProfileFromTheGraphGoesThroughSocialSignIn() throws Exception {
        String fbId = UUID.randomUUID().toString();
        Activity signIn = signInScreen();
        click(signIn, R.id.iv_login_fb);
        Intent flow = shadowOf(signIn).getNextStartedActivity();
        // Facebook's own screen is not run; instead the screen's Graph /me callback is called
        // directly with a profile.
        assertEquals(FacebookActivity.class.getName(), flow.getComponent().getClassName());

        // what Graph /me hands the screen's callback once Facebook has signed the user in
        graphCallback(signIn).onCompleted(new JSONObject().put("id", fbId).put("name", "Alan Turing").put("first_name", "Alan")
                .put("last_name", "Turing"), null);

        assertTrue(AppTestSupport.next(signIn) instanceof NewMainHomeActivity);
        // Picks the user whose socialId is this Facebook id; a later match replaces an earlier
        // one, and none leaves null.
        Store.User u = null;
        for (Store.User x : server.store.users.values()) {
            u = fbId.equals(x.socialId) ? x : u;
        }
        assertEquals("facebook", u.service);
        assertEquals("Turing", u.lastName);
        // With no picture in the Graph answer, the image URL is built from the Facebook id.
        assertEquals("https://graph.facebook.com/" + fbId + "/picture?type=large", u.imageUrl);
        assertEquals(3, db.getInt("KEY_LOGIN_TYPE"));
        assertEquals(u.id, server.store.tokens.get(db.getString("user_token")));
    }

    @Test
    public void aStoredFacebookLoginWhoseSessionIsGoneOrFailsGoesToSignIn() throws Exception {
        // A stored Facebook login with no current access token goes straight to sign-in.
        db.putBoolean("is_login", true);
        db.putInt("KEY_LOGIN_TYPE", 3);
        AccessToken.setCurrentAccessToken(null);
        assertTrue(AppTestSupport.next(start()) instanceof SignInActivity);

        // a cached token whose profile isn't loaded yet; Graph /me is asked and fails
        Executor executor = FacebookSdk.getExecutor();
        // Tasks handed to the SDK's executor are kept here and never run, so Graph /me never
        // leaves the device.
        final List<Runnable> graph = new ArrayList<>();
        FacebookSdk.setExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                graph.add(task);
            }
        });
        try {
            // A valid token with no profile loaded makes the splash ask Graph /me.
            AccessToken.setCurrentAccessToken(new AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-user",
                    null, null, null, null, null, null));
            Profile.setCurrentProfile(null);
            Activity splash = start();
            // The splash has made its request once a task has been queued.
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !graph.isEmpty();
                }
            });
            // A null object stands for the Graph call failing, which sends the user to sign-in.
            graphCallback(splash).onCompleted(null, null);
            assertTrue(AppTestSupport.next(splash) instanceof SignInActivity);
        } finally {
            // The SDK's token and executor are global, so both are reset for later tests.
            AccessToken.setCurrentAccessToken(null);
            FacebookSdk.setExecutor(executor);
        }
    }

    // ---------------------------------------------------------------- logout

    @Test
    public void logoutAfterTheConfirmDialogClearsTheAccountAndRestartsAsGuest() throws Exception {
        Store.User u = user("pass1");
        Activity settings = settings(signIn(signInScreen(), u.email, "pass1"));
        click(settings, R.id.ll_logout);
        // The confirm dialog is the shown one that has a cancel button.
        Dialog confirm = shownWith(R.id.tv_negative);
        assertEquals(app.getString(R.string.logout_msg), ((TextView) confirm.findViewById(R.id.tv_msg)).getText().toString());
        confirm.findViewById(R.id.tv_positive).performClick();

        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // These flags clear the task, so Back cannot return to the signed-in screens.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertFalse(db.getBoolean("is_login"));
        assertEquals("", db.getString("user_token"));
        assertEquals("", db.getString("user_pass"));
        assertEquals(0, db.getInt("KEY_LOGIN_TYPE"));

        // After the restart the app runs as a guest, so the Profile tab opens sign-in again.
        Activity home = AppTestSupport.next(AppTestSupport.launch(restart));
        assertTrue(home instanceof NewMainHomeActivity);
        click(home, R.id.ll_profile);
        assertTrue(AppTestSupport.next(home) instanceof SignInActivity);
    }

    // ---------------------------------------------------------------- push

    @Test
    public void pushTokenGoesWithTheLoginAndAMessageOpensTheNotificationsOrTheVideo() throws Exception {
        // Before any sign-in the service only keeps the new token, and a message posts no
        // notification.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        String token = "fcm-" + UUID.randomUUID();
        service.onNewToken(token);
        service.onMessageReceived(message("n1", "LIKE", ""));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());

        Store.User u = user("pass1");
        signIn(signInScreen(), u.email, "pass1");
        // The token stored before sign-in is sent with the login request.
        assertEquals(token, u.fcmToken);

        // Three messages with the same id leave one notification, whose notification id is kept in
        // TinyDB under the message id.
        for (int i = 0; i < 3; i++) service.onMessageReceived(message("n2", "LIKE", ""));
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getNotification(db.getInt("n2"));
        assertEquals("Someone liked your video", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Opening the notification goes through the splash to the main screen with the
        // notifications fragment shown.
        Activity home = AppTestSupport.next(AppTestSupport.launch(shadowOf(n.contentIntent).getSavedIntent()));
        assertTrue(home instanceof NewMainHomeActivity);
        assertTrue(((NewMainHomeActivity) home).getSupportFragmentManager()
                .findFragmentByTag(app.getString(2131820876)) instanceof NotificationFragment);

        // A NEW_VIDEO message opens the splash, which passes the video id on to the tag and sound
        // details screen.
        service.onMessageReceived(message("n3", "NEW_VIDEO", "42"));
        n = shadowOf(nm).getNotification(db.getInt("n3"));
        Activity splash = AppTestSupport.launch(shadowOf(n.contentIntent).getSavedIntent());
        Intent video = ProfileTestData.waitStarted(splash);
        assertTrue(splash.isFinishing());
        assertEquals(TagSoundDetailsActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(8, video.getIntExtra("From", 0));
        assertEquals("42", video.getStringExtra("mSongIdnTag"));
    }

    // ---------------------------------------------------------------- policy pages

    @Test
    public void termsAndPolicyOpenTheServersPages() throws Exception {
        Store.User u = user("pass1");
        Activity settings = settings(signIn(signInScreen(), u.email, "pass1"));
        // Each settings entry pairs with a page and a heading at the same index.
        int[] entries = {R.id.ll_terms_use, R.id.ll_policy};
        String[] pages = {"terms-of-use.html", "terms.html"};
        String[] titles = {app.getString(R.string.terms_of_use), app.getString(R.string.privacy_policy)};
        for (int i = 0; i < 2; i++) {
            click(settings, entries[i]);
            Activity web = AppTestSupport.next(settings);
            assertTrue(web instanceof WebLinkActivity);
            assertEquals(titles[i], text(web, R.id.tv_heading));
            String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
            // The page is loaded from the server's app-policy path under the base URL.
            assertEquals(server.baseUrl() + "app-policy/" + pages[i], url);
            InputStream in = new URL(url).openStream();
            // The \A delimiter reads the whole stream as one token, so the page must be served as
            // real HTML.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<html"));
            in.close();
        }
    }

    // ---------------------------------------------------------------- helpers

    private Store.User user(String password) {
        // The lock on the store keeps taking the id and adding the user as one step against other
        // code that locks it.
        Store.User u = new Store.User();
        synchronized (server.store) {
            u.id = server.store.nextId();
            u.email = UUID.randomUUID() + "@example.com";
            u.userName = "user" + u.id;
            u.firstName = "Test";
            u.lastName = "User";
            u.password = password;
            server.store.users.put(u.id, u);
        }
        return u;
    }

    /**
     * The manifest's launcher intent, so each start goes through the splash.
     */
    private Activity start() throws Exception {
        return AppTestSupport.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The main screen as the splash opens it for a guest. */
    private Activity launchHome() throws Exception {
        // Opened directly, skipping the splash and its server checks.
        return AppTestSupport.launch(new Intent(app, NewMainHomeActivity.class));
    }

    /** A guest's Profile tab opens sign-in. */
    private Activity signInScreen() throws Exception {
        Activity home = launchHome();
        click(home, R.id.ll_profile);
        return AppTestSupport.next(home);
    }

    /**
     * Returns the screen that sign-in starts; this waits until one is started.
     */
    private static Activity signIn(Activity signIn, String email, String password) throws Exception {
        type(signIn, R.id.edt_email, email);
        type(signIn, R.id.edt_pass, password);
        click(signIn, R.id.tv_sign_in);
        return AppTestSupport.next(signIn);
    }

    /** Profile tab, then its settings entry. */
    private static Activity settings(Activity home) throws Exception {
        click(home, R.id.ll_profile);
        // The Profile tab fills in off the main thread, so the settings entry appears only later.
        AppTestSupport.waitUntil(visible(home, R.id.ll_settings));
        click(home, R.id.ll_settings);
        Activity settings = AppTestSupport.next(home);
        assertTrue(settings instanceof PrivacyAndSettingsActivty);
        return settings;
    }

    /** The screen's own callback for Graph /me, as Facebook's SDK holds it. */
    private static GraphRequest.GraphJSONObjectCallback graphCallback(Activity screen) throws Exception {
        // Tries the screen's anonymous classes $1, $2 and so on, and returns a new instance bound
        // to this screen for the first one that is a Graph callback; if none is found,
        // Class.forName throws.
        for (int i = 1; ; i++) {
            Class<?> c = Class.forName(screen.getClass().getName() + "$" + i);
            if (GraphRequest.GraphJSONObjectCallback.class.isAssignableFrom(c)) {
                Constructor<?> k = c.getDeclaredConstructor(screen.getClass());
                k.setAccessible(true);
                return (GraphRequest.GraphJSONObjectCallback) k.newInstance(screen);
            }
        }
    }

    private RemoteMessage message(String id, String type, String videoId) {
        Map<String, String> data = new HashMap<>();
        data.put("id", id);
        data.put("type", type);
        data.put("videoId", videoId);
        data.put("title", "Someone liked your video");
        data.put("description", "<b>someone</b> liked your video");
        data.put("userImageUrl", server.baseUrl() + "files/none.png");
        // The service reads these data keys; the image URL points at the backend replacement so
        // nothing is fetched from outside.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // performClick returns true only when a click listener ran, so a missing handler fails
        // here.
        assertTrue(a.findViewById(id).performClick());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the app's latest shown alert (Play services may put up its own dialog meanwhile). */
    private static String alert() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Goes from the newest dialog backwards and skips hidden ones and those without the app's
        // message view.
        for (int i = shown.size() - 1; i >= 0; i--) {
            View msg = shown.get(i).isShowing() ? shown.get(i).findViewById(R.id.tv_msg) : null;
            if (msg != null) {
                return ((TextView) msg).getText().toString();
            }
        }
        // Null when no app alert is showing, so alertIs keeps waiting.
        return null;
    }

    /**
     * The newest showing dialog that has the view, or null.
     */
    private static Dialog shownWith(int id) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static Callable<Boolean> alertIs(final String message) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compared as message.equals(...) so a null alert is simply false.
                return message.equals(alert());
            }
        };
    }

    private static Callable<Boolean> finishing(final Activity a) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        };
    }

    private static Callable<Boolean> visible(final Activity a, final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View v = a.findViewById(id);
                // isShown also requires every parent to be visible, not just the view itself.
                return v != null && v.isShown();
            }
        };
    }
}
