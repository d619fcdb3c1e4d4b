/*
 * Builds feed test data on the backend replacement: users are written straight into its Store with
 * a token, sign-in state is written into TinyDB, and real short mp4 clips are uploaded through the
 * app's own Retrofit API.
 */
package com.rallenia.bemixapp;

import android.app.Application;

import com.rallenia.bemixapp.api.ApiClient;
import com.rallenia.bemixapp.api.ApiInterface;
import com.rallenia.bemixapp.util.TinyDB;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.UUID;

import backend.Store;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Response;

/** What the feed tests share: users with a token, the TinyDB state sign-in leaves, small real videos uploaded through the API. */
public final class FeedSupport {

    /**
     * Made by ffmpeg on the first post and reused by every later post in the same JVM.
     */
    private static File mp4;

    private FeedSupport() {
    }

    /**
     * Writes the user into the server's users and tokens maps, so the API accepts the token
     * without a sign-in request.
     */
    public static Store.User user(String firstName) throws Exception {
        Store store = AppTestSupport.server().store;
        Store.User u = new Store.User();
        u.id = store.nextId();
        u.firstName = firstName;
        u.lastName = "Tester";
        // Adding the id keeps user names distinct when two users share a first name.
        u.userName = firstName.toLowerCase() + u.id;
        u.email = UUID.randomUUID() + "@test.example";
        store.users.put(u.id, u);
        store.tokens.put(token(u), u.id);
        return u;
    }

    /**
     * Must match the key used in store.tokens in user().
     */
    public static String token(Store.User u) {
        return "token-" + u.id;
    }

    /** The values SignInActivity stores on a successful e-mail sign-in (or none: a guest). */
    public static void signIn(Store.User u) {
        // Clearing first drops any earlier user's values, so null leaves a guest.
        new TinyDB(RuntimeEnvironment.getApplication()).clear();
        if (u != null) {
            AppTestSupport.signIn(u, token(u));
        }
    }

    /** Posts a 2 s mp4 (ffmpeg testsrc + sine) as the user, the way VideoUploadAndShareActivity does. */
    public static Store.Video post(Store.User u, String description, String privacy) throws Exception {
        // ffmpeg must be on the PATH; a non-zero exit fails the test, and its output goes to a
        // .log file beside the clip.
        if (mp4 == null) {
            File f = File.createTempFile("feed", ".mp4");
            Process p = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=160x284:rate=10:duration=2",
                    "-f", "lavfi", "-i", "sine=duration=2", "-shortest", "-pix_fmt", "yuv420p", f.getAbsolutePath())
                    .redirectErrorStream(true).redirectOutput(new File(f.getPath() + ".log")).start();
            if (p.waitFor() != 0) {
                throw new AssertionError("ffmpeg failed");
            }
            mp4 = f;
        }
        MultipartBody.Part video = MultipartBody.Part.createFormData("video", "clip.mp4",
                RequestBody.create(MediaType.parse("video/mp4"), mp4));
        // A null sound and hashtag list sends the clip alone; execute blocks, so the store already
        // holds the video when it returns.
        Response<?> r = ApiClient.getClient().create(ApiInterface.class)
                .callUploadVideo(token(u), video, null, description, privacy, null).execute();
        if (!r.isSuccessful()) {
            throw new AssertionError("upload: " + r.code());
        }
        Store store = AppTestSupport.server().store;
        // Returns the last entry the videos map yields, or null if the map is empty.
        Store.Video last = null;
        for (Store.Video v : store.videos.values()) {
            last = v;
        }
        return last;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
