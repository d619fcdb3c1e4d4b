package com.rallenia.bemixapp;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.rallenia.bemixapp.activity.NewMainHomeActivity;
import com.rallenia.bemixapp.model.UpdateData;
import com.rallenia.bemixapp.util.TinyDB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.robolectric.Shadows.shadowOf;

/** Users and videos on the backend replacement, and the list and screen steps the profile, list, search and tag tests share. */
public final class ProfileTestData {

    private ProfileTestData() {
    }

    /** A new user named "<first> Tester", user name "<first>_<key>", token "token-<key>". */
    public static Store.User user(String first) throws Exception {
        BackendServer server = AppTestSupport.server();
        Store.User u = new Store.User();
        u.id = server.store.nextId();
        String key = UUID.randomUUID().toString().substring(0, 8);
        u.email = key + "@example.com";
        u.firstName = first;
        u.lastName = "Tester";
        u.userName = first.toLowerCase() + "_" + key;
        server.store.users.put(u.id, u);
        server.store.tokens.put(token(u), u.id);
        return u;
    }

    static String token(Store.User u) {
        return "token-" + u.email.substring(0, 8);
    }

    /** The TinyDB values SignInActivity stores after an e-mail sign-in. */
    public static void signIn(Store.User u) {
        AppTestSupport.signIn(u, token(u));
    }

    /** Uploads a video as the app does (POST /v1/videos, multipart); the server makes its sound and hashtags. */
    public static Store.Video upload(Store.User u, String description, String privacy) throws Exception {
        BackendServer server = AppTestSupport.server();
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("video", "clip.mp4", RequestBody.create(MediaType.parse("video/mp4"), new byte[]{1, 2, 3}))
                .addFormDataPart("sound", "song.mp3", RequestBody.create(MediaType.parse("audio/mpeg"), new byte[]{4, 5, 6, 7}))
                .build();
        String url = server.baseUrl() + "v1/videos?privacy=" + privacy + "&description=" + java.net.URLEncoder.encode(description, "UTF-8");
        String json = new OkHttpClient().newCall(new Request.Builder().url(url).header("Authorization", token(u)).post(body).build()).execute().body().string();
        return server.store.videos.get(new JsonParser().parse(json).getAsJsonObject().get("id").getAsString());
    }

    /** What VideoFeedAdapter queues after deleting the first row of the Home feed. */
    public static void homeFeedDeletePending() {
        UpdateData deleted = new UpdateData();
        deleted.setPosition(0);
        deleted.setDelete(true);
        deleted.setPrivacyStatus("");
        RalleNiaApplication.mUpdateData.add(deleted);
    }

    /** The main screen (signed in or not) on a phone-sized screen, its Home feed filled. */
    public static ActivityController<NewMainHomeActivity> home() throws Exception {
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        ActivityController<NewMainHomeActivity> controller = Robolectric.buildActivity(NewMainHomeActivity.class).setup();
        final NewMainHomeActivity home = controller.get();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView feed = home.findViewById(R.id.player_container);
                return feed != null && feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0;
            }
        });
        return controller;
    }

    /** The main screen with its Profile tab open, its header and own-videos grid filled. */
    public static ActivityController<NewMainHomeActivity> openProfileTab() throws Exception {
        ActivityController<NewMainHomeActivity> controller = home();
        final NewMainHomeActivity home = controller.get();
        home.findViewById(R.id.ll_profile).performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView grid = home.findViewById(R.id.rcv_videos);
                TextView name = home.findViewById(R.id.tv_header_user_name);
                return grid != null && grid.getAdapter().getItemCount() > 0 && name.getText().length() > 0;
            }
        });
        return controller;
    }

    /** Scrolls the list to the row, lets it lay out and taps the row (child 0) or its child view. */
    public static void clickRow(final RecyclerView list, final int position, int child) throws Exception {
        list.scrollToPosition(position);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.findViewHolderForAdapterPosition(position) != null;
            }
        });
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (child == 0 ? row : row.findViewById(child)).performClick();
    }

    /** Waits until the row's child view is shown (the row scrolled into view). */
    public static void waitShown(final RecyclerView list, final int position, final int child) throws Exception {
        list.scrollToPosition(position);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
                return row != null && row.itemView.findViewById(child).getVisibility() == View.VISIBLE;
            }
        });
    }

    public static void waitCount(final RecyclerView list, final int count) throws Exception {
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == count;
            }
        });
    }

    /** Scrolls to the end and waits for the next page: n rows and no loading footer. */
    public static void nextPage(final RecyclerView list, final int n) throws Exception {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == n && list.getAdapter().getItemViewType(n - 1) == 0;
            }
        });
    }

    public static void waitText(final Activity activity, final int id, final String text) throws Exception {
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) activity.findViewById(id)).getText().toString().equals(text);
            }
        });
    }

    /** Waits for the activity to start another screen of the app and returns its intent. */
    public static Intent waitStarted(final Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null && started[0].getComponent() != null;
            }
        });
        return started[0];
    }
}
