// Stands in for the app's REST backend (every ApiInterface route): a small HTTP server with its state in memory (Store),
// serving uploaded files, effect/sticker archives built from stubs/server/data at start, and the two policy pages.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import backend.Store.Comment;
import backend.Store.Effect;
import backend.Store.Hashtag;
import backend.Store.Invitation;
import backend.Store.Notification;
import backend.Store.Sound;
import backend.Store.User;
import backend.Store.Video;
import backend.Store.WalletEntry;

/**
 * Each API request takes one path through this class: handle parses it into a Req, route picks the
 * first matching pattern while holding the store's lock, a handler reads or changes the Store, and
 * row, owner and videoJson turn the result into JSON. Because every handler runs inside that
 * synchronized block, none of them takes its own lock, and any other code that touches store while
 * the server runs should lock it the same way. File and policy requests never enter route and
 * never take the lock.
 */
public class BackendServer {

    /** System property naming the data folder; default stubs/server/data under the working directory. */
    public static final String DATA_PROPERTY = "backend.data";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Default number of rows per page for users, comments, hashtags, sounds, notifications, wallet
     * entries and invitations.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Rows per page for every video list, so a page of videos holds half as many rows as the other
     * lists.
     */
    private static final int VIDEO_PAGE_SIZE = 10;
    /**
     * Format with three %s slots: the page title, the heading (the same title again) and one
     * paragraph of text.
     */
    private static final String HTML = "<html><head><meta charset=\"utf-8\"><title>%s</title></head><body><h1>%s</h1><p>%s</p></body></html>";

    /**
     * Public, so code that holds the server can seed or read its state. The HTTP handler only
     * changes it while holding the lock on this object.
     */
    public final Store store = new Store();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Source of the six-digit password reset codes.
     */
    private final Random random = new Random();
    private HttpServer server;
    private ExecutorService executor;
    /**
     * All three folders sit under one temporary directory, which stop deletes along with every
     * uploaded file and built archive.
     */
    private File tempDir, filesDir, effectsDir;
    /**
     * Ends with "/", so the URLs that save, zipDir and thumbnail build are this value followed by
     * "files/..." or "effects/...".
     */
    private String baseUrl;

    /**
     * Binds to the loopback address only. Port 0 asks the system for a free port, which works here
     * because baseUrl is read back from the bound address rather than taken from the argument.
     */
    public static BackendServer start(int port) throws IOException {
        final BackendServer b = new BackendServer();
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.baseUrl = "http://127.0.0.1:" + b.server.getAddress().getPort() + "/";
        b.tempDir = Files.createTempDirectory("backend").toFile();
        b.filesDir = new File(b.tempDir, "files");
        b.effectsDir = new File(b.tempDir, "effects");
        b.filesDir.mkdirs();
        b.effectsDir.mkdirs();
        // Must run after baseUrl is set, since the catalogue stores absolute URLs built from it,
        // and before server.start, so the lists are complete before the first request. A malformed
        // number in color-effects.txt throws from here and aborts start.
        b.buildCatalogue(new File(System.getProperty(DATA_PROPERTY, "stubs/server/data")));
        // A single context at "/" receives every path, and handle sorts them into files, policy
        // pages and API routes.
        b.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                b.handle(ex);
            }
        });
        // A cached pool can serve several exchanges at once, but all API work is serialized by the
        // lock on store in handle, so only file downloads truly run in parallel.
        b.executor = Executors.newCachedThreadPool();
        b.server.setExecutor(b.executor);
        b.server.start();
        return b;
    }

    public static void main(String[] args) throws IOException {
        // The port comes from the first argument, 8089 when there is none, and a non-numeric
        // argument throws NumberFormatException before anything is bound.
        final BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        // The hook runs stop when the JVM exits, so the temporary folders are removed on a normal
        // shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                b.stop();
            }
        });
        System.out.println("[backend] running at " + b.baseUrl());
    }

    public String baseUrl() {
        return baseUrl;
    }

    /**
     * stop(0) closes the listener without waiting for open exchanges, shutdownNow interrupts the
     * pool threads, and the temporary tree is deleted last, so any file being streamed at that
     * moment is cut off.
     */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        delete(tempDir);
    }

    // ---------------------------------------------------------------- HTTP

    private static class ApiError extends RuntimeException {
        /**
         * handle turns status into the HTTP status and the message into a {"message": ...} body.
         */
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * One section of a multipart body. filename stays null for a plain form field, and save then
     * falls back to "file".
     */
    private static class Part {
        String name, filename;
        byte[] data;
    }

    /**
     * Built once per API request. The constructor reads the whole body at once, so routes that
     * need no body still consume it.
     */
    private static class Req {
        final String method;
        final Headers headers;
        /**
         * Decoded path segments. Empty segments are dropped, so "/v1/videos/" and "/v1/videos"
         * split into the same two segments and match the same route.
         */
        final List<String> segs = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        /**
         * Response headers a handler asks for. signedIn fills them, and handle copies them onto
         * the response before the status line is sent. Insertion order is kept.
         */
        final Map<String, String> outHeaders = new LinkedHashMap<>();
        /**
         * Values that the * of the last matching pattern captured. Refilled by each successful
         * is() call.
         */
        final List<String> args = new ArrayList<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            headers = ex.getRequestHeaders();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    // URLDecoder turns "+" into a space. Escaping it first keeps a literal plus in
                    // a path segment: "a+b" becomes "a%2Bb", which decodes back to "a+b". Query
                    // values get no such step, so a "+" there still reads as a space.
                    segs.add(decode(s.replace("+", "%2B")));
                }
            }
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    // A pair with no "=", or with "=" first (an empty key), is skipped. When a key
                    // repeats, the last value wins.
                    int i = kv.indexOf('=');
                    if (i > 0) {
                        query.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
                    }
                }
            }
            body = readAll(ex.getRequestBody());
        }

        /** Matches "/v1/users/*" against the path; each * is captured into args. */
        boolean is(String m, String pattern) {
            String[] p = pattern.substring(1).split("/");
            // A wrong method or a different segment count rejects the pattern before args is
            // touched. A later mismatch can leave partial captures in args, but route returns on
            // the first full match, which clears them first.
            if (!method.equals(m) || p.length != segs.size()) {
                return false;
            }
            args.clear();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) {
                    args.add(segs.get(i));
                } else if (!p[i].equals(segs.get(i))) {
                    return false;
                }
            }
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }

        /**
         * Falls back to def when the key is missing or not an integer, and raises any parsed value
         * below 1 to 1: page=0 and page=-3 both give 1, while page=abc gives def. def itself is
         * returned unclamped.
         */
        int intQuery(String key, int def) {
            try {
                return Math.max(1, Integer.parseInt(query.get(key)));
            } catch (Exception e) {
                return def;
            }
        }

        /**
         * An empty body gives an empty object, so every optional field then reads as null through
         * str. A body that is JSON but not an object, such as an array or a bare string, gets the
         * same 400 as malformed JSON.
         */
        JsonObject json() {
            if (body.length == 0) {
                return new JsonObject();
            }
            try {
                JsonElement e = new JsonParser().parse(new String(body, UTF8));
                if (e.isJsonObject()) {
                    return e.getAsJsonObject();
                }
            } catch (JsonParseException e) {
                // falls through to the error below
            }
            throw new ApiError(400, "Invalid JSON body");
        }

        /**
         * Parses a multipart/form-data body by hand. With no Content-Type or no boundary= in it,
         * the result is an empty map, and upload then reports that the video file is missing.
         */
        Map<String, Part> parts() {
            Map<String, Part> parts = new HashMap<>();
            String ct = headers.getFirst("Content-Type");
            int b = ct == null ? -1 : ct.indexOf("boundary=");
            if (b < 0) {
                return parts;
            }
            // Takes what follows "boundary=", cuts it at the next ";", and strips quotes, so
            // boundary="XyZ"; charset=x becomes XyZ.
            String boundary = ct.substring(b + 9).split(";")[0].replace("\"", "").trim();
            // Later delimiters include the CRLF that ends the data before them, so cutting at this
            // pattern keeps the part data free of that trailing line break.
            byte[] delim = ("\r\n--" + boundary).getBytes(UTF8);
            // the first delimiter has no CRLF before it
            int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
            while (pos >= 0) {
                // start points just past "--boundary". With boundary XyZ, the delimiter
                // "\r\n--XyZ" is 7 bytes; the first one is found at pos 0 without its CRLF, so
                // start = 0 + 7 - 2 = 5. Later, pos = next + 2 also lands on the "--", so the same
                // formula holds.
                int start = pos + delim.length - 2;
                // Two dashes right after the boundary mark the closing delimiter, and running out
                // of body ends the loop too.
                if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
                // The part's data runs from the blank line after its headers up to the next full
                // delimiter. If either is missing, the rest of the body is ignored rather than
                // rejected.
                int next = headerEnd < 0 ? -1 : indexOf(body, delim, headerEnd + 4);
                if (next < 0) {
                    break;
                }
                String head = new String(body, start, headerEnd - start, UTF8);
                Part p = new Part();
                // head starts with the CRLF after the boundary line and holds all part headers.
                // For the header form-data; name="video"; filename="a.mp4", the results are
                // "video" and "a.mp4".
                p.name = param(head, "name");
                p.filename = param(head, "filename");
                p.data = Arrays.copyOfRange(body, headerEnd + 4, next);
                // A section with no name is dropped. With a repeated name, the later section
                // replaces the earlier one.
                if (p.name != null) {
                    parts.put(p.name, p);
                }
                // next points at the CRLF of the delimiter, and adding 2 moves to its "--",
                // matching how the first pos was found.
                pos = next + 2;
            }
            return parts;
        }
    }

    /**
     * Static files and policy pages are answered before a Req is built, so their requests take no
     * store lock and their bodies are never read.
     */
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/files/") || path.startsWith("/effects/")) {
                // Skips the first segment: "/files/12_a.mp4" gives "12_a.mp4". The check runs
                // after decoding, so an encoded slash (%2F) or ".." is refused as well, and
                // sendFile answers 404 for the null file.
                String name = decode(path.substring(path.indexOf('/', 1) + 1));
                File dir = path.startsWith("/files/") ? filesDir : effectsDir;
                sendFile(ex, name.contains("/") || name.contains("..") ? null : new File(dir, name));
                return;
            }
            // Both policy URLs serve the same text and differ only in title.
            if (path.equals("/app-policy/terms-of-use.html") || path.equals("/app-policy/terms.html")) {
                String title = path.endsWith("terms.html") ? "Terms and Conditions" : "Terms of Use";
                String text = "By using Bemix you agree to share only videos you own, to respect other users and to let us "
                        + "show your public videos to everyone. Private videos are seen only by you, friends-only videos by "
                        + "users who follow you and whom you follow.";
                send(ex, 200, "text/html; charset=utf-8", String.format(HTML, title, title, text).getBytes(UTF8));
                return;
            }
            Req r = new Req(ex);
            int status = 200;
            JsonElement out;
            try {
                // Holding the store lock for the whole route makes each API call atomic against
                // every other one, and it is why the handlers use plain collections without locks
                // of their own.
                synchronized (store) {
                    out = route(r);
                }
                // route returns null only when no pattern matched, so an unknown path or a known
                // path with the wrong method gets a 404 with both in the message.
                if (out == null) {
                    throw new ApiError(404, "Not found: " + r.method + " " + path);
                }
            } catch (ApiError e) {
                status = e.status;
                out = message(e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                out = message("Server error: " + e);
            }
            System.out.println("[backend] " + r.method + " " + path + " -> " + status);
            // Headers must be set before send calls sendResponseHeaders, so they are copied here,
            // before send. This happens for error replies too, if a handler added them before
            // failing.
            for (Map.Entry<String, String> h : r.outHeaders.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            send(ex, status, "application/json; charset=utf-8", gson.toJson(out).getBytes(UTF8));
        } finally {
            // Runs on every path, including failures while writing, so each exchange is released.
            ex.close();
        }
    }

    private JsonElement route(Req r) throws IOException {
        // accounts
        if (r.is("POST", "/login")) return login(r);
        // Returns only the new account's summary and issues no token, so a client has to call
        // /login afterwards to sign in.
        if (r.is("POST", "/v1/sign-up")) return signUp(r);
        if (r.is("POST", "/v1/social-signin")) return socialSignIn(r);
        if (r.is("POST", "/v1/users/forgot-password")) return forgotPassword(r);
        if (r.is("POST", "/v1/users/reset-password")) return resetPassword(r);
        if (r.is("POST", "/v1/users/change-password")) return changePassword(r);
        if (r.is("GET", "/v1/app-detail")) return appDetail();
        // users and follows
        if (r.is("GET", "/v1/users/me")) return owner(me(r), me(r).id);
        if (r.is("PUT", "/v1/users")) return editProfile(r);
        // Users who follow the caller, paged with the caller as viewer.
        if (r.is("GET", "/v1/users/followers")) return page(r, followers(me(r).id), PAGE_SIZE, me(r).id);
        if (r.is("GET", "/v1/users/followings")) return page(r, followings(me(r).id), PAGE_SIZE, me(r).id);
        // The keyword is the decoded path segment, so it may contain spaces or a literal "+".
        if (r.is("GET", "/v1/users/search/*")) return page(r, searchUsers(r.arg(0), viewer(r)), PAGE_SIZE, viewer(r));
        if (r.is("GET", "/v1/users/*/followers")) return page(r, followers(user(r.arg(0)).id), PAGE_SIZE, viewer(r));
        if (r.is("GET", "/v1/users/*/followings")) return page(r, followings(user(r.arg(0)).id), PAGE_SIZE, viewer(r));
        if (r.is("POST", "/v1/users/*/follow")) return follow(r, true);
        if (r.is("POST", "/v1/users/*/unfollow")) return follow(r, false);
        if (r.is("GET", "/v1/users/*")) return owner(user(r.arg(0)), viewer(r));
        // videos ("/v1/videos" anonymous and "/v1/videos/" with a token are the same feed)
        if (r.is("GET", "/v1/videos")) return page(r, videos("feed", null, viewer(r)), VIDEO_PAGE_SIZE, viewer(r));
        if (r.is("POST", "/v1/videos")) return upload(r);
        if (r.is("GET", "/v1/videos/followings")) return page(r, videos("followings", null, me(r).id), VIDEO_PAGE_SIZE, me(r).id);
        if (r.is("GET", "/v1/videos/me")) return page(r, videos("owner", me(r).id, me(r).id), VIDEO_PAGE_SIZE, me(r).id);
        if (r.is("GET", "/v1/videos/liked-by-me")) return page(r, videos("liked", me(r).id, me(r).id), VIDEO_PAGE_SIZE, me(r).id);
        // tag strips one leading "#", so "%23Dance" and "Dance" reach the same list; the
        // lower-casing happens inside videos.
        if (r.is("GET", "/v1/videos/hashtags/*")) return page(r, videos("hashtag", tag(r.arg(0)), viewer(r)), VIDEO_PAGE_SIZE, viewer(r));
        if (r.is("GET", "/v1/videos/sounds/*")) return page(r, videos("sound", r.arg(0), viewer(r)), VIDEO_PAGE_SIZE, viewer(r));
        // Lists the videos owned by the user in the path, while the liked-by-user route below
        // lists the videos that user liked.
        if (r.is("GET", "/v1/videos/*/liked")) return page(r, videos("owner", user(r.arg(0)).id, viewer(r)), VIDEO_PAGE_SIZE, viewer(r));
        if (r.is("GET", "/v1/videos/*/liked-by-user")) return page(r, videos("liked", user(r.arg(0)).id, viewer(r)), VIDEO_PAGE_SIZE, viewer(r));
        if (r.is("POST", "/v1/videos/*/like")) return like(r, true);
        if (r.is("POST", "/v1/videos/*/dislike")) return like(r, false);
        // Guests count too. video() first makes sure the viewer may see the video, so a hidden one
        // gives 404 and no count changes.
        if (r.is("POST", "/v1/videos/*/viewed")) return count(video(r.arg(0), viewer(r)), true);
        if (r.is("POST", "/v1/videos/*/downloaded")) return count(video(r.arg(0), viewer(r)), false);
        if (r.is("POST", "/v1/videos/*/change-privacy")) return changePrivacy(r);
        if (r.is("GET", "/v1/videos/*")) return videoJson(video(r.arg(0), viewer(r)), viewer(r));
        if (r.is("DELETE", "/v1/videos/*")) return deleteVideo(r);
        // comments
        if (r.is("POST", "/v1/comments/videos/*")) return addComment(r);
        // Comments of a visible video, paged. commentsOf decides their order.
        if (r.is("GET", "/v1/comments/videos/*")) return page(r, store.commentsOf(video(r.arg(0), viewer(r)).id), PAGE_SIZE, viewer(r));
        // hashtags
        if (r.is("GET", "/v1/hashtags/top-hashtags/10")) return topHashtags(viewer(r));
        // Shares its segment count with the top-hashtags route above, which matches first, so a
        // hashtag named "top-hashtags" never reaches this status route.
        if (r.is("GET", "/v1/hashtags/*/favorite-status")) return hashtagStatus(tag(r.arg(0)), viewer(r));
        if (r.is("POST", "/v1/hashtags/*/favorite")) return favoriteHashtag(r, true);
        if (r.is("POST", "/v1/hashtags/*/unfavorite")) return favoriteHashtag(r, false);
        if (r.is("GET", "/v1/hashtags/*")) return page(r, searchHashtags(tag(r.arg(0)), viewer(r)), PAGE_SIZE, viewer(r));
        // sounds
        if (r.is("GET", "/v1/sounds/*/favorite-status")) return soundStatus(sound(r.arg(0)), viewer(r));
        if (r.is("POST", "/v1/sounds/*/favorite")) return favoriteSound(r, true);
        if (r.is("POST", "/v1/sounds/*/unfavorite")) return favoriteSound(r, false);
        // Renames the sound; only its owner may do so.
        if (r.is("POST", "/v1/sounds/*")) return renameSound(r);
        if (r.is("GET", "/v1/sounds/*")) return page(r, searchSounds(r.arg(0), viewer(r)), PAGE_SIZE, viewer(r));
        // settings, notifications, wallet
        if (r.is("GET", "/v1/user-privacies/me")) return gson.toJsonTree(me(r).privacy);
        // Only the flags present in the body change; the full privacy object is returned.
        if (r.is("PUT", "/v1/user-privacies")) return savePrivacy(r);
        if (r.is("GET", "/v1/notifications")) return page(r, notifications(me(r).id), PAGE_SIZE, me(r).id);
        if (r.is("GET", "/v1/wallets")) return wallet(me(r));
        if (r.is("GET", "/v1/wallet-histories")) return page(r, walletHistory(me(r).id), PAGE_SIZE, me(r).id);
        if (r.is("POST", "/v1/withdraw-request")) return withdraw(r);
        if (r.is("POST", "/v1/invitation-requests")) return invite(r);
        // Unlike the other lists, the page size comes from ?pageSize=, which is raised to at least
        // 1 and defaults to 20.
        if (r.is("GET", "/v1/invitation-requests")) return page(r, invitations(me(r).id), r.intQuery("pageSize", PAGE_SIZE), me(r).id);
        // catalogues
        if (r.is("GET", "/v1/color-effects")) return effects(store.colorEffects, null);
        // Category lists and effect lists use the same paging shape, always one page holding every
        // row.
        if (r.is("GET", "/v1/magic-effect-categories")) return effects(store.magicEffectCategories, null);
        // An unknown category id gives 404 before any filtering.
        if (r.is("GET", "/v1/magic-effects/magic-effect-categories/*")) return effects(store.magicEffects, category(store.magicEffectCategories, r.arg(0)));
        if (r.is("GET", "/v1/sticker-categories")) return effects(store.stickerCategories, null);
        if (r.is("GET", "/v1/stickers/sticker-categories/*")) return effects(store.stickers, category(store.stickerCategories, r.arg(0)));
        return null;
    }

    // ---------------------------------------------------------------- accounts

    private JsonElement login(Req r) {
        // Absent fields and an empty body both reach the 400 below.
        JsonObject b = r.json();
        String email = str(b, "email"), password = str(b, "password");
        if (email == null || password == null) {
            throw new ApiError(400, "Email and password are required");
        }
        User u = store.userByEmail(email);
        // An unknown email and a wrong password give the same 401. Accounts created by social
        // sign-in have no password, so they can never pass here.
        if (u == null || u.password == null || !u.password.equals(password)) {
            throw new ApiError(401, "Invalid email or password");
        }
        return signedIn(r, u, b);
    }

    private JsonElement signUp(Req r) {
        JsonObject b = r.json();
        String email = str(b, "email"), password = str(b, "password");
        // The only email check is that it contains "@". The password must be non-empty, though it
        // may be just spaces.
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            throw new ApiError(400, "A valid email and a password are required");
        }
        if (store.userByEmail(email) != null) {
            throw new ApiError(409, "This email is already registered");
        }
        // The email is stored trimmed, and names that are absent become empty strings inside
        // newUser.
        User u = newUser(str(b, "firstName"), str(b, "lastName"), email.trim());
        u.password = password;
        u.gender = str(b, "gender");
        device(u, b);
        referral(u, b);
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("firstName", u.firstName);
        o.addProperty("lastName", u.lastName);
        o.addProperty("userName", u.userName);
        o.addProperty("email", u.email);
        return o;
    }

    /**
     * Finds the account by service plus social id first, then by email, and creates one only when
     * both fail, so a social sign-in with a known email joins that existing account.
     */
    private JsonElement socialSignIn(Req r) {
        JsonObject b = r.json();
        String service = str(b, "service"), socialId = str(b, "userId"), email = str(b, "email");
        if (service == null || socialId == null) {
            throw new ApiError(400, "service and userId are required");
        }
        User u = null;
        // The loop does not stop at a match, so if several users carry the same pair, the last one
        // iterated wins.
        for (User x : store.users.values()) {
            if (service.equals(x.service) && socialId.equals(x.socialId)) {
                u = x;
            }
        }
        if (u == null && email != null) {
            u = store.userByEmail(email);
        }
        if (u == null) {
            u = newUser(str(b, "firstName"), str(b, "lastName"), email);
            referral(u, b);
        }
        // A user already linked to a social account keeps that link, even when this call names a
        // different service.
        if (u.socialId == null) {
            u.service = service;
            u.socialId = socialId;
        }
        // A picture the user already has, whether uploaded or from an earlier sign-in, is not
        // replaced.
        if (u.imageUrl == null) {
            u.imageUrl = str(b, "imageURL");
        }
        return signedIn(r, u, b);
    }

    private JsonElement forgotPassword(Req r) {
        String email = str(r.json(), "email");
        if (email == null || store.userByEmail(email) == null) {
            throw new ApiError(404, "No account found for this email");
        }
        // Always six digits, zero-padded: nextInt returning 4217 gives "004217".
        String code = String.format("%06d", random.nextInt(1000000));
        // Keyed by trimmed, lower-cased email, so a new request replaces the code sent earlier for
        // the same address.
        store.resetCodes.put(email.trim().toLowerCase(), code);
        // The code is printed to the server's console in place of an email.
        System.out.println("[backend] mail to " + email.trim() + ": your password reset code is " + code);
        return message("A reset code has been sent to your email");
    }

    private JsonElement resetPassword(Req r) {
        JsonObject b = r.json();
        String email = str(b, "email"), otp = str(b, "otp"), password = str(b, "password");
        // A wrong code leaves the stored one in place, so the user may try again; only a
        // successful reset removes it.
        String code = email == null ? null : store.resetCodes.get(email.trim().toLowerCase());
        if (code == null || !code.equals(otp)) {
            throw new ApiError(400, "Invalid or expired code");
        }
        if (password == null || password.isEmpty()) {
            throw new ApiError(400, "A new password is required");
        }
        // A stored code implies forgotPassword found this email earlier, and accounts are never
        // removed here, so the lookup finds the user.
        store.userByEmail(email).password = password;
        store.resetCodes.remove(email.trim().toLowerCase());
        return message("Your password has been reset");
    }

    private JsonElement changePassword(Req r) {
        User u = me(r);
        JsonObject b = r.json();
        // "password" carries the current password and "newPassword" the replacement. A social-only
        // user has a null password, so the check below always fails for them.
        String old = str(b, "password"), password = str(b, "newPassword");
        if (old == null || !old.equals(u.password)) {
            throw new ApiError(400, "Old password is incorrect");
        }
        if (password == null || password.isEmpty()) {
            throw new ApiError(400, "A new password is required");
        }
        u.password = password;
        return message("Your password has been changed");
    }

    private JsonElement appDetail() {
        JsonObject o = new JsonObject();
        o.addProperty("version", store.appVersion);
        o.addProperty("title", store.appTitle);
        o.addProperty("description", store.appDescription);
        o.addProperty("buttonName", store.appButtonName);
        o.addProperty("link", store.appLink);
        return o;
    }

    /**
     * Registers the user in store.users at once; both sign-up and social sign-in then fill in the
     * remaining fields.
     */
    private User newUser(String firstName, String lastName, String email) {
        User u = new User();
        u.id = store.nextId();
        u.firstName = firstName == null ? "" : firstName;
        u.lastName = lastName == null ? "" : lastName;
        u.email = email;
        u.createdAt = System.currentTimeMillis();
        String base = (email != null ? email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'))
                : u.firstName + u.lastName).toLowerCase().replaceAll("[^a-z0-9_.]", "");
        // Falls back to "user" when nothing is left, for example when a guest has no email and no
        // names.
        base = base.isEmpty() ? "user" : base;
        u.userName = base;
        // Appends 1, 2, ... until the name is free: a taken "jane.doex" becomes "jane.doex1", then
        // "jane.doex2".
        for (int i = 1; store.userByName(u.userName) != null; i++) {
            u.userName = base + i;
        }
        store.users.put(u.id, u);
        return u;
    }

    /**
     * Only keys present in the body overwrite the stored device fields, so signing in from a
     * client that omits one keeps the old value.
     */
    private void device(User u, JsonObject b) {
        if (str(b, "fcmToken") != null) u.fcmToken = str(b, "fcmToken");
        if (str(b, "androidId") != null) u.androidId = str(b, "androidId");
        if (str(b, "timezone") != null) u.timezone = str(b, "timezone");
        if (str(b, "timezoneOffset") != null) u.timezoneOffset = str(b, "timezoneOffset");
    }

    private JsonElement signedIn(Req r, User u, JsonObject b) {
        device(u, b);
        // Every sign-in adds a fresh random token. Nothing here removes the earlier ones, so each
        // token a user was given keeps resolving to them.
        String token = UUID.randomUUID().toString();
        store.tokens.put(token, u.id);
        r.outHeaders.put("Authorization", token);
        // The client reads the token from the Authorization response header and sends it back
        // unchanged in the Authorization request header, which viewer looks up.
        r.outHeaders.put("userId", u.id);
        return owner(u, u.id);
    }

    /** The link carries i=userId_u=uuid while the bodies send u and i the other way: either reading is accepted. */
    private void referral(User joined, JsonObject b) {
        String u = str(b, "u"), i = str(b, "i");
        if (u == null || i == null) {
            return;
        }
        // Whichever value names an existing user is taken as the inviter, so u="abc-uuid", i="42"
        // with user 42 present gives inviter 42 and invitation id "abc-uuid". Signing up through
        // one's own link credits nothing.
        String inviter = store.users.containsKey(u) ? u : store.users.containsKey(i) ? i : null;
        if (inviter == null || inviter.equals(joined.id)) {
            return;
        }
        String uuid = inviter.equals(u) ? i : u;
        // Without a matching, unused invitation from that inviter, the store's default join reward
        // is paid. With one, its own coin amount is paid and the invitation is marked as used by
        // this user.
        long coin = store.joinCoin;
        for (Invitation inv : store.invitations) {
            if (inv.id.equals(uuid) && inv.userId.equals(inviter) && inv.joinedUserId == null) {
                coin = inv.coin;
                inv.joinedUserId = joined.id;
            }
        }
        // The JOIN credit is recorded on every accepted referral, whether or not an invitation
        // matched, and its entry links to the new user so the wallet history can show who joined.
        credit(store.users.get(inviter), "JOIN", coin).joinedUserId = joined.id;
    }

    // ---------------------------------------------------------------- users

    private String viewer(Req r) {
        // The whole header value is the token, with no scheme prefix. A missing, empty or unknown
        // token gives null, which the handlers treat as a guest.
        String token = r.headers.getFirst("Authorization");
        return token == null || token.isEmpty() ? null : store.tokens.get(token);
    }

    /**
     * For routes that need a signed-in user: a guest or an unknown token gets 401 here, before the
     * handler does anything.
     */
    private User me(Req r) {
        String id = viewer(r);
        if (id == null) {
            throw new ApiError(401, "Please sign in to continue");
        }
        return store.users.get(id);
    }

    private User user(String id) {
        User u = store.users.get(id);
        if (u == null) {
            throw new ApiError(404, "User not found");
        }
        return u;
    }

    /**
     * Profile fields come from the query string, while the body is multipart and may carry a
     * "file" photo. A blank userName is ignored, and one held by another user gives 409 before any
     * field changes.
     */
    private JsonElement editProfile(Req r) throws IOException {
        User u = me(r);
        String userName = r.query.get("userName");
        if (userName != null && !userName.trim().isEmpty()) {
            User other = store.userByName(userName.trim());
            if (other != null && other != u) {
                throw new ApiError(409, "This user name is already taken");
            }
            u.userName = userName.trim();
        }
        if (r.query.get("firstName") != null) u.firstName = r.query.get("firstName");
        if (r.query.get("lastName") != null) u.lastName = r.query.get("lastName");
        if (r.query.get("gender") != null) u.gender = r.query.get("gender");
        if (r.query.get("bioData") != null) u.bioData = r.query.get("bioData");
        // An empty file part does not replace the current photo. A file without an extension in
        // its name is saved with ".jpg".
        Part photo = r.parts().get("file");
        if (photo != null && photo.data.length > 0) {
            u.imageUrl = save(photo, ".jpg");
        }
        return owner(u, u.id);
    }

    /**
     * Walks every user, since a follow is stored only on the follower's side.
     */
    private List<User> followers(String id) {
        List<User> list = new ArrayList<>();
        for (User u : store.users.values()) {
            if (u.followings.contains(id)) {
                list.add(u);
            }
        }
        return list;
    }

    private List<User> followings(String id) {
        List<User> list = new ArrayList<>();
        // Resolves the stored ids in the order the followings collection gives them.
        for (String f : store.users.get(id).followings) {
            list.add(store.users.get(f));
        }
        return list;
    }

    private List<User> searchUsers(String keyword, String viewer) {
        List<User> list = new ArrayList<>();
        String kw = keyword.trim().toLowerCase();
        for (User u : store.users.values()) {
            // Matches a substring of "userName firstName lastName" in lower case, so "Ann" finds
            // user "joanna". An empty keyword matches everyone who may be found.
            String text = (u.userName + " " + u.firstName + " " + u.lastName).toLowerCase();
            // A user who turned allowOtherToFind off is found only by their own search.
            if (text.contains(kw) && (u.privacy.allowOtherToFind || u.id.equals(viewer))) {
                list.add(u);
            }
        }
        return list;
    }

    private JsonElement follow(Req r, boolean follow) {
        User u = me(r);
        User t = user(r.arg(0));
        // The objects come from the same map, so identity is enough to detect following oneself.
        if (t == u) {
            throw new ApiError(400, "You cannot follow yourself");
        }
        // Clearing the old FOLLOW notice first means following again leaves exactly one notice,
        // and unfollowing leaves none.
        removeNotifications("FOLLOW", u.id, t.id, null);
        if (follow) {
            u.followings.add(t.id);
            notify("FOLLOW", u.id, t.id, null, null);
        } else {
            u.followings.remove(t.id);
        }
        JsonObject o = new JsonObject();
        o.addProperty("follow", store.follows(u.id, t.id));
        o.addProperty("friend", store.friends(u.id, t.id));
        return o;
    }

    private JsonElement savePrivacy(Req r) {
        User u = me(r);
        JsonObject b = r.json();
        // A key that is absent leaves its flag unchanged, so a client can send just the one flag
        // it changed.
        if (b.has("privateAccount")) u.privacy.privateAccount = b.get("privateAccount").getAsBoolean();
        if (b.has("allowOtherToFind")) u.privacy.allowOtherToFind = b.get("allowOtherToFind").getAsBoolean();
        if (b.has("notificationNewFan")) u.privacy.notificationNewFan = b.get("notificationNewFan").getAsBoolean();
        if (b.has("notificationNewLike")) u.privacy.notificationNewLike = b.get("notificationNewLike").getAsBoolean();
        if (b.has("notificationNewComment")) u.privacy.notificationNewComment = b.get("notificationNewComment").getAsBoolean();
        return gson.toJsonTree(u.privacy);
    }

    // ---------------------------------------------------------------- videos

    private Video video(String id, String viewer) {
        // A missing video and one the viewer may not see give the same 404, so the answer does not
        // reveal that a hidden video exists.
        Video v = store.videos.get(id);
        if (v == null || !store.canSee(v, viewer)) {
            throw new ApiError(404, "Video not found");
        }
        return v;
    }

    /** Videos the viewer may see, newest first; kind: feed, followings, owner, liked, hashtag or sound. */
    private List<Video> videos(String kind, String key, String viewer) {
        List<Video> list = new ArrayList<>();
        // Reversing the map's iteration order is what lists videos newest first, each kind below
        // then filters, and canSee removes what the viewer may not see.
        List<Video> all = new ArrayList<>(store.videos.values());
        Collections.reverse(all);
        for (Video v : all) {
            boolean in;
            if (kind.equals("feed")) {
                in = true;
            } else if (kind.equals("followings")) {
                in = store.follows(viewer, v.ownerId);
            } else if (kind.equals("owner")) {
                in = v.ownerId.equals(key);
            } else if (kind.equals("liked")) {
                in = v.likes.contains(key);
            } else if (kind.equals("hashtag")) {
                in = v.hashtags.contains(key.toLowerCase());
            } else {
                in = key.equals(v.soundId);
            }
            // Each list passes the same visibility check as a single fetch, so a private video
            // never shows up in another user's lists.
            if (in && store.canSee(v, viewer)) {
                list.add(v);
            }
        }
        return list;
    }

    private String privacy(String p) {
        // An absent or empty value means PUBLIC. Others are trimmed and upper-cased, so " friends
        // " becomes "FRIENDS"; anything else is a 400.
        String privacy = p == null || p.isEmpty() ? "PUBLIC" : p.trim().toUpperCase();
        if (!privacy.equals("PUBLIC") && !privacy.equals("FRIENDS") && !privacy.equals("PRIVATE")) {
            throw new ApiError(400, "Privacy must be PUBLIC, FRIENDS or PRIVATE");
        }
        return privacy;
    }

    /**
     * Text fields arrive in the query string, and the files in parts named "video", "thumbnail"
     * and "sound".
     */
    private JsonElement upload(Req r) throws IOException {
        User u = me(r);
        Map<String, Part> parts = r.parts();
        Part video = parts.get("video");
        if (video == null || video.data.length == 0) {
            throw new ApiError(400, "The video file is missing");
        }
        String soundId = r.query.get("soundId");
        if (soundId != null && !soundId.isEmpty() && !store.sounds.containsKey(soundId)) {
            throw new ApiError(404, "Sound not found");
        }
        Video v = new Video();
        // Privacy is checked before any file is written, so a bad value leaves nothing on disk.
        v.privacy = privacy(r.query.get("privacy"));
        v.id = store.nextId();
        v.ownerId = u.id;
        v.description = r.query.get("description") == null ? "" : r.query.get("description");
        v.createdAt = System.currentTimeMillis();
        v.videoUrl = save(video, ".mp4");
        if (parts.get("thumbnail") != null) {
            v.thumbnail = save(parts.get("thumbnail"), ".jpg");
        }
        // With no soundId, the upload gets its own "Original sound - <userName>" entry. Its audio
        // URL is the uploaded "sound" part, or the video's own URL when that part is missing or
        // empty.
        if (soundId != null && !soundId.isEmpty()) {
            v.soundId = soundId;
        } else {
            Part part = parts.get("sound");
            Sound s = new Sound();
            s.id = store.nextId();
            s.name = "Original sound - " + u.userName;
            s.url = part != null && part.data.length > 0 ? save(part, ".mp3") : v.videoUrl;
            s.ownerId = u.id;
            s.createdAt = v.createdAt;
            store.sounds.put(s.id, s);
            v.soundId = s.id;
        }
        // Every #word in the description becomes a hashtag keyed in lower case. The first spelling
        // seen is kept as the display name, and a tag repeated in one description is added once:
        // "Fun #Dance #dance" stores key "dance" with name "Dance".
        Matcher m = Pattern.compile("#(\\w+)").matcher(v.description);
        while (m.find()) {
            String key = m.group(1).toLowerCase();
            if (!store.hashtags.containsKey(key)) {
                Hashtag h = new Hashtag();
                h.name = m.group(1);
                store.hashtags.put(key, h);
            }
            if (!v.hashtags.contains(key)) {
                v.hashtags.add(key);
            }
        }
        store.videos.put(v.id, v);
        // Each upload pays the store's video reward and adds a VIDEO line to the wallet history.
        credit(u, "VIDEO", store.videoCoin);
        return videoJson(v, u.id);
    }

    /**
     * Unlike video(), privacy is not checked: a missing video gives 404, and any user who is not
     * the owner gets 403.
     */
    private Video ownVideo(Req r) {
        User u = me(r);
        Video v = store.videos.get(r.arg(0));
        if (v == null) {
            throw new ApiError(404, "Video not found");
        }
        if (!v.ownerId.equals(u.id)) {
            throw new ApiError(403, "Only the owner can change this video");
        }
        return v;
    }

    private JsonElement changePrivacy(Req r) {
        Video v = ownVideo(r);
        v.privacy = privacy(str(r.json(), "privacy"));
        return videoJson(v, v.ownerId);
    }

    private JsonElement deleteVideo(Req r) {
        Video v = ownVideo(r);
        // Comments and notifications about the video go with it. Its sound, its hashtags, the
        // saved files and the upload credit remain.
        store.videos.remove(v.id);
        for (Iterator<Comment> it = store.comments.iterator(); it.hasNext(); ) {
            if (it.next().videoId.equals(v.id)) {
                it.remove();
            }
        }
        for (Iterator<Notification> it = store.notifications.iterator(); it.hasNext(); ) {
            if (v.id.equals(it.next().videoId)) {
                it.remove();
            }
        }
        return message("The video has been deleted");
    }

    private JsonElement like(Req r, boolean like) {
        User u = me(r);
        Video v = video(r.arg(0), u.id);
        // Clearing the actor's earlier LIKE notice on this video first means liking again leaves
        // exactly one, and a dislike leaves none.
        removeNotifications("LIKE", u.id, v.ownerId, v.id);
        if (like) {
            v.likes.add(u.id);
            notify("LIKE", u.id, v.ownerId, v.id, null);
        } else {
            v.likes.remove(u.id);
        }
        JsonObject o = new JsonObject();
        // Echoes the requested state; noOfLikes is the like count after the change.
        o.addProperty("liked", like);
        o.addProperty("noOfLikes", v.likes.size());
        return o;
    }

    /**
     * Every call adds one, so repeated views or downloads by the same viewer are all counted.
     */
    private JsonElement count(Video v, boolean view) {
        JsonObject o = new JsonObject();
        if (view) {
            v.views++;
        } else {
            v.downloads++;
        }
        o.addProperty("views", v.views);
        o.addProperty("downloads", v.downloads);
        return o;
    }

    private JsonElement addComment(Req r) {
        User u = me(r);
        Video v = video(r.arg(0), u.id);
        String text = str(r.json(), "comment");
        if (text == null || text.trim().isEmpty()) {
            throw new ApiError(400, "Please write a comment");
        }
        Comment c = new Comment();
        c.id = store.nextId();
        c.videoId = v.id;
        c.userId = u.id;
        c.comment = text.trim();
        c.createdAt = System.currentTimeMillis();
        store.comments.add(c);
        notify("COMMENT", u.id, v.ownerId, v.id, c.comment);
        // Answers with a page of the video's comments (page 1 unless ?page= is given) instead of
        // the new comment alone.
        return page(r, store.commentsOf(v.id), PAGE_SIZE, u.id);
    }

    // ---------------------------------------------------------------- hashtags and sounds

    private static String tag(String name) {
        // Removes a single leading "#": "#fun" gives "fun", and "##fun" gives "#fun".
        return name.startsWith("#") ? name.substring(1) : name;
    }

    private Hashtag hashtag(String name) {
        Hashtag h = store.hashtags.get(name.toLowerCase());
        if (h == null) {
            throw new ApiError(404, "Hashtag not found");
        }
        return h;
    }

    /** Hashtags and sounds are listed only with a video the viewer may see. */
    private List<Hashtag> searchHashtags(String keyword, String viewer) {
        List<Hashtag> list = new ArrayList<>();
        for (Map.Entry<String, Hashtag> e : store.hashtags.entrySet()) {
            // Each hashtag whose key contains the keyword runs a full video scan, and a tag with
            // no visible video is left out.
            if (e.getKey().contains(keyword.trim().toLowerCase()) && !videos("hashtag", e.getKey(), viewer).isEmpty()) {
                list.add(e.getValue());
            }
        }
        return list;
    }

    private JsonElement topHashtags(String viewer) {
        List<Hashtag> list = new ArrayList<>();
        for (Hashtag h : store.hashtags.values()) {
            // A hashtag is ranked only when the viewer can see at least one of its videos.
            if (!videos("hashtag", h.name, viewer).isEmpty()) {
                list.add(h);
            }
        }
        Collections.sort(list, new Comparator<Hashtag>() {
            @Override
            public int compare(Hashtag a, Hashtag b) {
                // Sorts by store.hashtagViews, highest first, so the ten kept below are the most
                // viewed.
                return Long.compare(store.hashtagViews(b.name), store.hashtagViews(a.name));
            }
        });
        JsonArray out = new JsonArray();
        for (Hashtag h : list.subList(0, Math.min(10, list.size()))) {
            JsonObject o = new JsonObject();
            o.add("hashtag", row(h, viewer));
            JsonArray vids = new JsonArray();
            // Each ranked hashtag carries every visible video it has, not one page of them.
            for (Video v : videos("hashtag", h.name, viewer)) {
                vids.add(videoJson(v, viewer));
            }
            o.add("videos", vids);
            out.add(o);
        }
        return out;
    }

    private JsonElement hashtagStatus(String name, String viewer) {
        // An unknown hashtag gives favorited false rather than 404, and guests are never
        // favorited.
        Hashtag h = store.hashtags.get(name.toLowerCase());
        JsonObject o = new JsonObject();
        o.addProperty("favorited", h != null && viewer != null && h.favourites.contains(viewer));
        o.addProperty("views", store.hashtagViews(name));
        return o;
    }

    private JsonElement favoriteHashtag(Req r, boolean favourite) {
        User u = me(r);
        // Unlike the status route, an unknown hashtag gives 404 here.
        Hashtag h = hashtag(tag(r.arg(0)));
        if (favourite) {
            h.favourites.add(u.id);
        } else {
            h.favourites.remove(u.id);
        }
        return hashtagStatus(h.name, u.id);
    }

    private Sound sound(String id) {
        Sound s = store.sounds.get(id);
        if (s == null) {
            throw new ApiError(404, "Sound not found");
        }
        return s;
    }

    private List<Sound> searchSounds(String keyword, String viewer) {
        List<Sound> list = new ArrayList<>();
        for (Sound s : store.sounds.values()) {
            // A sound is listed only when its name contains the keyword, in any case, and the
            // viewer can see at least one video using it.
            if (s.name.toLowerCase().contains(keyword.trim().toLowerCase()) && !videos("sound", s.id, viewer).isEmpty()) {
                list.add(s);
            }
        }
        return list;
    }

    private JsonElement soundStatus(Sound s, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("favorited", viewer != null && s.favourites.contains(viewer));
        o.addProperty("views", store.soundViews(s.id));
        return o;
    }

    private JsonElement favoriteSound(Req r, boolean favourite) {
        User u = me(r);
        Sound s = sound(r.arg(0));
        if (favourite) {
            s.favourites.add(u.id);
        } else {
            s.favourites.remove(u.id);
        }
        return soundStatus(s, u.id);
    }

    private JsonElement renameSound(Req r) {
        User u = me(r);
        Sound s = sound(r.arg(0));
        String name = str(r.json(), "name");
        // Ownership is checked before the name, so a stranger gets 403 even when they send no
        // name.
        if (!s.ownerId.equals(u.id)) {
            throw new ApiError(403, "Only the owner can rename this sound");
        }
        if (name == null || name.trim().isEmpty()) {
            throw new ApiError(400, "A name is required");
        }
        s.name = name.trim();
        return row(s, u.id);
    }

    // ---------------------------------------------------------------- notifications and wallet

    private void notify(String type, String userId, String toUserId, String videoId, String comment) {
        // A user's own likes, comments and follows never produce a notification for themselves.
        if (userId.equals(toUserId)) {
            return;
        }
        Notification n = new Notification();
        n.id = store.nextId();
        n.type = type;
        n.userId = userId;
        n.toUserId = toUserId;
        n.videoId = videoId;
        n.comment = comment;
        n.updatedAt = System.currentTimeMillis();
        store.notifications.add(n);
    }

    private void removeNotifications(String type, String userId, String toUserId, String videoId) {
        for (Iterator<Notification> it = store.notifications.iterator(); it.hasNext(); ) {
            Notification n = it.next();
            if (n.type.equals(type) && n.userId.equals(userId) && n.toUserId.equals(toUserId)
                    && (videoId == null || videoId.equals(n.videoId))) {
                it.remove();
            }
        }
    }

    private List<Notification> notifications(String userId) {
        List<Notification> list = new ArrayList<>();
        // Walks the list backwards, so the newest notifications come first.
        for (int i = store.notifications.size() - 1; i >= 0; i--) {
            if (store.notifications.get(i).toUserId.equals(userId)) {
                list.add(store.notifications.get(i));
            }
        }
        return list;
    }

    private WalletEntry credit(User u, String type, long coin) {
        WalletEntry e = new WalletEntry();
        e.id = store.nextId();
        e.userId = u.id;
        e.transactionType = type;
        e.coin = coin;
        e.createdAt = System.currentTimeMillis();
        // WITHDRAW lowers the balance and every other type raises it. The entry is returned so the
        // caller can add the fields of its type, such as joinedUserId or withdrawStatus.
        u.coins += type.equals("WITHDRAW") ? -coin : coin;
        store.walletHistory.add(e);
        return e;
    }

    private JsonElement wallet(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.id);
        o.addProperty("version", store.walletVersion);
        // coin and minimumWithdraw are sent as strings, while the other values go out as the store
        // holds them.
        o.addProperty("coin", String.valueOf(u.coins));
        o.addProperty("paytmNo", u.paytmNo);
        o.addProperty("minimumWithdraw", String.valueOf(store.minimumWithdraw));
        o.addProperty("coin1000Prize", store.coin1000Prize);
        o.addProperty("randomMinumumValue", store.randomMinumumValue);
        o.addProperty("randomMaximumValue", store.randomMaximumValue);
        return o;
    }

    private List<WalletEntry> walletHistory(String userId) {
        List<WalletEntry> list = new ArrayList<>();
        for (int i = store.walletHistory.size() - 1; i >= 0; i--) {
            if (store.walletHistory.get(i).userId.equals(userId)) {
                list.add(store.walletHistory.get(i));
            }
        }
        return list;
    }

    private JsonElement withdraw(Req r) {
        User u = me(r);
        JsonObject b = r.json();
        String mobileNo = str(b, "mobileNo");
        long coin;
        try {
            // A missing coin field throws NullPointerException at trim, and that too is caught
            // here and reported as an invalid amount.
            coin = Long.parseLong(str(b, "coin").trim());
        } catch (RuntimeException e) {
            throw new ApiError(400, "Please enter a valid coin amount");
        }
        if (mobileNo == null || mobileNo.trim().isEmpty()) {
            throw new ApiError(400, "Please enter your mobile number");
        }
        // Example with minimumWithdraw 100 and a balance of 250: 50 coins fails here, 300 fails on
        // the balance check below, and 200 leaves 50 and records a PENDING withdrawal.
        if (coin <= 0 || coin < store.minimumWithdraw) {
            throw new ApiError(400, "You can withdraw at least " + store.minimumWithdraw + " coins");
        }
        if (coin > u.coins) {
            throw new ApiError(400, "You have only " + u.coins + " coins");
        }
        // The number given is kept as the user's payout number and is shown by the wallet route
        // afterwards.
        u.paytmNo = mobileNo.trim();
        WalletEntry e = credit(u, "WITHDRAW", coin);
        e.withdrawStatus = "PENDING";
        e.mobileNo = u.paytmNo;
        return row(e, u.id);
    }

    private JsonElement invite(Req r) {
        User u = me(r);
        JsonObject b = r.json();
        Invitation inv = new Invitation();
        // The client may choose the id; referral later matches a joining user's link against it.
        // Without one, the store's next id is used.
        inv.id = str(b, "id") == null ? store.nextId() : str(b, "id");
        for (Invitation x : store.invitations) {
            if (x.id.equals(inv.id)) {
                throw new ApiError(409, "This invitation was already sent");
            }
        }
        try {
            // A missing coin means 0, which referral then pays to the inviter in place of the
            // default join reward.
            inv.coin = str(b, "coin") == null ? 0 : Long.parseLong(str(b, "coin").trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Invalid coin value");
        }
        inv.userId = u.id;
        inv.name = str(b, "name");
        inv.mobileNo = str(b, "mobileNo");
        inv.createdAt = System.currentTimeMillis();
        store.invitations.add(inv);
        return row(inv, u.id);
    }

    private List<Invitation> invitations(String userId) {
        List<Invitation> list = new ArrayList<>();
        for (int i = store.invitations.size() - 1; i >= 0; i--) {
            if (store.invitations.get(i).userId.equals(userId)) {
                list.add(store.invitations.get(i));
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- JSON

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static String str(JsonObject b, String key) {
        JsonElement e = b.get(key);
        // A primitive comes back as its text, so the number 5 reads as "5". An object or array
        // comes back as its JSON text, and a missing key or JSON null gives null.
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** {totalRecords, pageSize, page, rows} for page ?page= (1-based). */
    private JsonObject page(Req r, List<?> items, int pageSize, String viewer) {
        int page = r.intQuery("page", 1);
        JsonArray rows = new JsonArray();
        // Rows run from (page-1)*pageSize up to the list's end. With 45 items and a page size of
        // 20, page 3 holds items 40 to 44, and page 4 is empty while totalRecords still says 45.
        for (int i = (page - 1) * pageSize; i < Math.min(items.size(), page * pageSize); i++) {
            rows.add(row(items.get(i), viewer));
        }
        JsonObject o = new JsonObject();
        o.addProperty("totalRecords", items.size());
        o.addProperty("pageSize", pageSize);
        o.addProperty("page", page);
        o.add("rows", rows);
        return o;
    }

    /**
     * Picks the JSON shape by runtime type; an object of any other type becomes an empty object.
     */
    private JsonElement row(Object item, String viewer) {
        JsonObject o = new JsonObject();
        if (item instanceof User) {
            return owner((User) item, viewer);
        } else if (item instanceof Video) {
            return videoJson((Video) item, viewer);
        } else if (item instanceof Comment) {
            Comment c = (Comment) item;
            User u = store.users.get(c.userId);
            // The author is reduced to id, user name and picture.
            JsonObject by = new JsonObject();
            by.addProperty("id", u.id);
            by.addProperty("userName", u.userName);
            by.addProperty("imageUrl", u.imageUrl);
            o.addProperty("id", c.id);
            o.addProperty("comment", c.comment);
            o.add("commentBy", by);
            o.addProperty("createdAt", String.valueOf(c.createdAt));
        } else if (item instanceof Hashtag) {
            o.addProperty("name", ((Hashtag) item).name);
            o.addProperty("views", store.hashtagViews(((Hashtag) item).name));
        } else if (item instanceof Sound) {
            Sound s = (Sound) item;
            o.addProperty("id", s.id);
            o.addProperty("name", s.name);
            o.addProperty("url", s.url);
            o.add("owner", owner(store.users.get(s.ownerId), viewer));
            o.addProperty("videoCount", store.soundVideoCount(s.id));
        } else if (item instanceof Notification) {
            Notification n = (Notification) item;
            o.addProperty("id", n.id);
            o.addProperty("notificationType", n.type);
            // Both people are described as the recipient sees them, so follow and friend on each
            // describe the recipient's relation to that person.
            o.add("user", owner(store.users.get(n.userId), n.toUserId));
            o.add("owner", owner(store.users.get(n.toUserId), n.toUserId));
            if (n.videoId != null) {
                Video v = store.videos.get(n.videoId);
                o.add("video", videoJson(v, n.toUserId));
                if (n.type.equals("LIKE")) {
                    // The number of other likers: a video with 3 likes gives 2.
                    o.addProperty("likes", Math.max(0, v.likes.size() - 1));
                }
            }
            o.addProperty("comment", n.comment);
            o.addProperty("updatedAt", n.updatedAt);
            // Whether the recipient follows the actor back, which lets a FOLLOW notice offer a
            // follow-back.
            o.addProperty("follow", store.follows(n.toUserId, n.userId));
            o.addProperty("friend", store.friends(n.toUserId, n.userId));
        } else if (item instanceof Invitation) {
            Invitation inv = (Invitation) item;
            o.addProperty("id", inv.id);
            o.addProperty("name", inv.name);
            o.addProperty("mobileNo", inv.mobileNo);
            o.addProperty("coin", inv.coin);
            o.addProperty("createdAt", inv.createdAt);
            o.addProperty("version", inv.version);
        } else if (item instanceof WalletEntry) {
            WalletEntry e = (WalletEntry) item;
            o.addProperty("id", e.id);
            o.addProperty("transactionType", e.transactionType);
            o.addProperty("createdAt", e.createdAt);
            o.addProperty("coin", e.coin);
            // Only entries that record a joined user (JOIN credits) carry the joinedUser block.
            if (e.joinedUserId != null) {
                o.add("joinedUser", owner(store.users.get(e.joinedUserId), viewer));
            }
            o.addProperty("withdrawStatus", e.withdrawStatus);
            o.addProperty("failedReason", e.failedReason);
            o.addProperty("mobileNo", e.mobileNo);
        }
        return o;
    }

    /** Owner JSON; follow and friend are seen from the viewer (false for guests). */
    private JsonObject owner(User u, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("firstName", u.firstName);
        o.addProperty("lastName", u.lastName);
        o.addProperty("userName", u.userName);
        o.addProperty("bioData", u.bioData);
        o.addProperty("gender", u.gender);
        o.addProperty("imageUrl", u.imageUrl);
        // The like and follower totals are computed by the store on each call, so they always
        // match current state.
        o.addProperty("likes", store.likesOf(u.id));
        o.addProperty("noOfFollowers", store.followersOf(u.id));
        o.addProperty("noOfFollowings", u.followings.size());
        o.addProperty("follow", store.follows(viewer, u.id));
        o.addProperty("friend", store.friends(viewer, u.id));
        return o;
    }

    private JsonObject videoJson(Video v, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", v.id);
        o.add("owner", owner(store.users.get(v.ownerId), viewer));
        // Reuses the sound's row layout and drops videoCount, so an embedded sound carries no
        // count.
        JsonObject s = (JsonObject) row(store.sounds.get(v.soundId), viewer);
        s.remove("videoCount");
        o.add("sound", s);
        o.addProperty("videoUrl", v.videoUrl);
        o.addProperty("thumbnail", v.thumbnail);
        o.addProperty("description", v.description);
        o.addProperty("privacy", v.privacy);
        o.addProperty("noOfLikes", v.likes.size());
        o.addProperty("noOfComments", store.commentsOf(v.id).size());
        o.addProperty("downloads", v.downloads);
        o.addProperty("views", v.views);
        // Always false for a guest, who has no likes to check.
        o.addProperty("liked", viewer != null && v.likes.contains(viewer));
        o.addProperty("following", store.follows(viewer, v.ownerId));
        o.addProperty("createdAt", v.createdAt);
        return o;
    }

    private JsonObject effects(List<Effect> list, String categoryId) {
        JsonArray rows = new JsonArray();
        for (Effect e : list) {
            if (categoryId == null || categoryId.equals(e.categoryId)) {
                // Gson skips null fields by default, so a colour effect has no magicEffect or
                // sticker key, and the other kinds likewise carry only their own link.
                rows.add(gson.toJsonTree(e));
            }
        }
        JsonObject o = new JsonObject();
        // The whole list is one page, with page always 1 and pageSize equal to the number of rows.
        o.addProperty("page", 1);
        o.addProperty("pageSize", rows.size());
        o.addProperty("totalRecords", rows.size());
        o.add("rows", rows);
        return o;
    }

    private static String category(List<Effect> categories, String id) {
        for (Effect c : categories) {
            if (c.id.equals(id)) {
                return id;
            }
        }
        throw new ApiError(404, "Category not found");
    }

    // ---------------------------------------------------------------- files

    private String save(Part p, String defaultExt) throws IOException {
        // Every character outside letters, digits, ".", "_" and "-" becomes "_", so "my clip.mov"
        // becomes "my_clip.mov", and a part without a filename is called "file".
        String name = (p.filename == null ? "file" : p.filename).replaceAll("[^A-Za-z0-9._-]", "_");
        // The id prefix keeps equal names apart, and the default extension is added only when the
        // name has no dot: "17_my_clip.mov", or "18_file.mp4" for a nameless video.
        name = store.nextId() + "_" + name + (name.contains(".") ? "" : defaultExt);
        Files.write(new File(filesDir, name).toPath(), p.data);
        return baseUrl + "files/" + name;
    }

    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            send(ex, 404, "application/json; charset=utf-8", "{\"message\":\"File not found\"}".getBytes(UTF8));
            return;
        }
        // One byte range is supported. With a 1000-byte file, "bytes=200-" gives 200 to 999,
        // status 206, Content-Range "bytes 200-999/1000" and 800 bytes. Both ends are clamped to
        // the last byte.
        long len = f.length(), start = 0, end = len - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && len > 0) {
            // A suffix range such as "bytes=-500" leaves an empty start field; parseLong then
            // throws and the whole file is sent with status 200.
            String[] se = range.substring(6).split("-", -1);
            try {
                start = Math.min(Long.parseLong(se[0].trim()), len - 1);
                end = se.length > 1 && !se[1].trim().isEmpty() ? Math.min(end, Long.parseLong(se[1].trim())) : end;
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
            } catch (NumberFormatException e) {
                start = 0;
            }
        }
        String n = f.getName().toLowerCase();
        String type = n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".mp3") ? "audio/mpeg"
                : n.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = end - start + 1;
        // A HEAD reply states the length itself and passes -1, which tells HttpServer to send no
        // body.
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        // For HttpServer, 0 would mean a chunked body of unknown length, so an empty file or range
        // must pass -1 instead.
        ex.sendResponseHeaders(status, count <= 0 ? -1 : count);
        if (count > 0) {
            RandomAccessFile in = new RandomAccessFile(f, "r");
            try {
                in.seek(start);
                OutputStream os = ex.getResponseBody();
                byte[] buf = new byte[65536];
                while (count > 0) {
                    // Never reads past the bytes still owed, so a range stops at its last byte.
                    int k = in.read(buf, 0, (int) Math.min(buf.length, count));
                    if (k < 0) {
                        break;
                    }
                    os.write(buf, 0, k);
                    count -= k;
                }
            } finally {
                in.close();
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Same rule as in sendFile: -1 for an empty body, because 0 would announce a chunked one.
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            ex.getResponseBody().write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        // Reads until end of stream.
        for (int k; (k = in.read(buf)) > 0; ) {
            out.write(buf, 0, k);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        // A negative start counts as 0, and a pattern longer than what remains gives -1 without
        // reading past the array.
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String param(String head, String key) {
        // The leading "; " class stops "name" from matching inside "filename=". Only quoted values
        // are found, in any case, and an unquoted one gives null.
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static void delete(File f) {
        // Children go first because File.delete cannot remove a folder that still has entries.
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                delete(k);
            }
        }
        f.delete();
    }

    // ---------------------------------------------------------------- effect and sticker catalogues

    /**
     * data/color-effects.txt: "name redFactor greenFactor blueFactor tint|gray" per line, one computed LUT zip each;
     * data/magic-effects/<category>/<effect>/: one image plus a folder of frames, zipped as they lie;
     * data/stickers/<GIFS|EMOJIS>/: one category and one zip each (GIFS: folders of frames, EMOJIS: images).
     */
    private void buildCatalogue(File data) throws IOException {
        if (!data.isDirectory()) {
            System.out.println("[backend] no data folder at " + data.getAbsolutePath() + ": effect catalogues are empty");
            return;
        }
        File list = new File(data, "color-effects.txt");
        if (list.isFile()) {
            for (String line : Files.readAllLines(list.toPath(), UTF8)) {
                String[] f = line.trim().split("\\s+");
                // Lines with fewer than five fields, and lines starting with "#", are skipped. Any
                // fifth field other than "gray" means tint.
                if (f.length < 5 || f[0].startsWith("#")) {
                    continue;
                }
                // The table is kept as an image next to the archive and also serves as the
                // effect's thumbnail.
                File png = new File(effectsDir, "color-" + f[0] + ".png");
                ImageIO.write(lut(Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]),
                        f[4].equals("gray")), "png", png);
                File zip = new File(effectsDir, "color-" + f[0] + ".zip");
                ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
                try {
                    // The archive holds one entry, the table named after the effect: "warm" gives
                    // color-warm.zip containing warm.png.
                    add(z, png, f[0] + ".png");
                } finally {
                    z.close();
                }
                Effect e = effect(store.colorEffects, f[0], null);
                e.effect = baseUrl + "effects/" + zip.getName();
                e.thumbnail = baseUrl + "effects/" + png.getName();
            }
        }
        for (File cat : sorted(new File(data, "magic-effects"))) {
            if (!cat.isDirectory()) {
                continue;
            }
            // Each folder under magic-effects becomes a category, and each subfolder of it an
            // effect linked by categoryId; loose files at either level are skipped.
            Effect c = effect(store.magicEffectCategories, cat.getName(), null);
            for (File dir : sorted(cat)) {
                if (!dir.isDirectory()) {
                    continue;
                }
                Effect e = effect(store.magicEffects, dir.getName(), c.id);
                e.magicEffect = zipDir(dir, "magic-");
                e.thumbnail = thumbnail(dir, "magic-");
            }
        }
        for (File dir : sorted(new File(data, "stickers"))) {
            if (!dir.isDirectory()) {
                continue;
            }
            // A sticker folder yields both a category and the single sticker in it, with the
            // sticker pointing at the category.
            Effect c = effect(store.stickerCategories, dir.getName(), null);
            Effect e = effect(store.stickers, dir.getName(), c.id);
            e.sticker = zipDir(dir, "sticker-");
            e.thumbnail = thumbnail(dir, "sticker-");
        }
    }

    /**
     * Adds a new entry with version 1 to the given list and returns it so the caller can attach
     * its URLs.
     */
    private Effect effect(List<Effect> list, String name, String categoryId) {
        Effect e = new Effect();
        e.id = store.nextId();
        e.version = 1;
        e.name = name;
        e.categoryId = categoryId;
        list.add(e);
        return e;
    }

    private static List<File> sorted(File dir) {
        // A missing folder gives an empty list, so absent data subfolders are skipped silently.
        // Sorting uses the File order, which follows the path text.
        File[] kids = dir.listFiles();
        List<File> list = new ArrayList<>();
        if (kids != null) {
            Arrays.sort(kids);
            list.addAll(Arrays.asList(kids));
        }
        return list;
    }

    /**
     * The folder's contents go at the archive root, without the folder itself as a top entry.
     */
    private String zipDir(File dir, String prefix) throws IOException {
        File zip = new File(effectsDir, prefix + dir.getName() + ".zip");
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
        try {
            for (File f : sorted(dir)) {
                add(z, f, f.getName());
            }
        } finally {
            z.close();
        }
        return baseUrl + "effects/" + zip.getName();
    }

    private static void add(ZipOutputStream z, File f, String name) throws IOException {
        if (f.isDirectory()) {
            // Folder entries end with "/" and their children are named with "/" separators,
            // whatever the platform uses.
            z.putNextEntry(new ZipEntry(name + "/"));
            z.closeEntry();
            for (File k : sorted(f)) {
                add(z, k, name + "/" + k.getName());
            }
        } else {
            z.putNextEntry(new ZipEntry(name));
            Files.copy(f.toPath(), z);
            z.closeEntry();
        }
    }

    /** Copies the first image found under dir next to the archives and returns its URL. */
    private String thumbnail(File dir, String prefix) throws IOException {
        // Images directly in this folder win. Otherwise the search descends only into the first
        // subfolder in sorted order, even if that one holds no image.
        for (File f : sorted(dir)) {
            String n = f.getName().toLowerCase();
            if (f.isFile() && (n.endsWith(".png") || n.endsWith(".jpg"))) {
                File copy = new File(effectsDir, prefix + dir.getName() + "-" + f.getName());
                Files.copy(f.toPath(), copy.toPath());
                return baseUrl + "effects/" + copy.getName();
            }
        }
        for (File f : sorted(dir)) {
            if (f.isDirectory()) {
                // The folder's name joins the prefix: for prefix "magic-", folder "sparkle" and a
                // first subfolder "frames" holding 001.png, the copy is named
                // "magic-sparkle-frames-001.png".
                return thumbnail(f, prefix + dir.getName() + "-");
            }
        }
        return null;
    }

    /** A 512x512 lookup table of 8x8 tiles of 64x64: tile index = blue level, x in the tile = red, y = green. */
    private static BufferedImage lut(double rf, double gf, double bf, boolean gray) {
        BufferedImage img = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        for (int b = 0; b < 64; b++) {
            for (int g = 0; g < 64; g++) {
                for (int r = 0; r < 64; r++) {
                    // Each of the 64 levels is stretched to 0..255: level 63 gives 255, and level
                    // 32 gives about 129.5.
                    double red = r * 255 / 63.0, green = g * 255 / 63.0, blue = b * 255 / 63.0;
                    if (gray) {
                        // The gray case replaces all three channels with the same weighted luma,
                        // so the channel factors then turn it into a single colour cast.
                        red = green = blue = 0.299 * red + 0.587 * green + 0.114 * blue;
                    }
                    // Each channel is scaled by its factor and clamped, so a red factor of 1.2 at
                    // full red gives 306, which is held at 255.
                    int rgb = (clamp(red * rf) << 16) | (clamp(green * gf) << 8) | clamp(blue * bf);
                    // Blue level 10 lands in tile column 10 % 8 = 2 and row 10 / 8 = 1, so its
                    // cells run from x = 128 + r, y = 64 + g.
                    img.setRGB((b % 8) * 64 + r, (b / 8) * 64 + g, rgb);
                }
            }
        }
        return img;
    }

    private static int clamp(double v) {
        // Rounds first, then limits to 0..255: 129.52 gives 130, and -3 gives 0.
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }
}
