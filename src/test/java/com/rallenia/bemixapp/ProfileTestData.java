package com.rallenia.bemixapp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rallenia.bemixapp.util.TinyDB;

import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import backend.BackendServer;
import backend.Store;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The users and videos the profile, list, search and tag tests share, made on the backend replacement. */
public final class ProfileTestData {

    private ProfileTestData() {
    }

    /** A new user with a unique user name ("<first>_<random>") and a token. */
    public static Store.User user(String first) throws Exception {
        BackendServer server = AppTestSupport.server();
        Store.User u = new Store.User();
        u.id = server.store.nextId();
        String key = UUID.randomUUID().toString().substring(0, 8);
        u.email = key + "@example.com";
        u.password = "secret";
        u.firstName = first;
        u.lastName = "Tester";
        u.userName = first.toLowerCase() + "_" + key;
        server.store.users.put(u.id, u);
        server.store.tokens.put("token-" + key, u.id);
        return u;
    }

    public static String token(Store.User u) throws Exception {
        for (java.util.Map.Entry<String, String> e : AppTestSupport.server().store.tokens.entrySet()) {
            if (e.getValue().equals(u.id)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The TinyDB values SignInActivity stores after an e-mail sign-in. */
    public static void signIn(Store.User u) throws Exception {
        TinyDB tinyDB = new TinyDB(RuntimeEnvironment.getApplication());
        tinyDB.putInt("KEY_LOGIN_TYPE", 1);
        tinyDB.putString("user_token", token(u));
        tinyDB.putString("user_id", u.id);
        tinyDB.putString("user_email", u.email);
        tinyDB.putString("user_pass", u.password);
        tinyDB.putBoolean("is_login", true);
    }

    /** Uploads a video as the app does (POST /v1/videos, multipart); the server makes its sound and hashtags. */
    public static Store.Video upload(Store.User u, String description, String privacy) throws Exception {
        BackendServer server = AppTestSupport.server();
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("video", "clip.mp4", RequestBody.create(MediaType.parse("video/mp4"), new byte[]{1, 2, 3}))
                .addFormDataPart("sound", "song.mp3", RequestBody.create(MediaType.parse("audio/mpeg"), new byte[]{4, 5, 6, 7}))
                .build();
        String url = server.baseUrl() + "v1/videos?privacy=" + privacy + "&description=" + java.net.URLEncoder.encode(description, "UTF-8");
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url)
                .header("Authorization", token(u)).post(body).build()).execute();
        JsonObject o = new JsonParser().parse(response.body().string()).getAsJsonObject();
        return server.store.videos.get(o.get("id").getAsString());
    }
}
