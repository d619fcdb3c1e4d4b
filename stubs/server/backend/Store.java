// Stands in for the app's backend database: the in-memory state of BackendServer, public so tests can read and set it.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

    public static class User {
        public String id, email, password, firstName, lastName, userName, gender, bioData, imageUrl;
        public String service, socialId, fcmToken, androidId, timezone, timezoneOffset, paytmNo;
        public long createdAt, coins;
        public final Set<String> followings = new LinkedHashSet<>();
        public final Privacy privacy = new Privacy();
    }

    public static class Privacy {
        public boolean privateAccount = false;
        public boolean allowOtherToFind = true;
        public boolean notificationNewFan = true;
        public boolean notificationNewLike = true;
        public boolean notificationNewComment = true;
    }

    public static class Video {
        public String id, ownerId, soundId, videoUrl, thumbnail, description, privacy;
        public long createdAt;
        public int views, downloads;
        public final Set<String> likes = new LinkedHashSet<>();
        public final List<String> hashtags = new ArrayList<>();
    }

    public static class Sound {
        public String id, name, url, ownerId;
        public long createdAt;
        public final Set<String> favourites = new LinkedHashSet<>();
    }

    public static class Hashtag {
        public String name;
        public final Set<String> favourites = new LinkedHashSet<>();
    }

    public static class Comment {
        public String id, videoId, userId, comment;
        public long createdAt;
    }

    /** type: LIKE, FOLLOW or COMMENT; userId did it, toUserId receives it. */
    public static class Notification {
        public String id, type, userId, toUserId, videoId, comment;
        public long updatedAt;
    }

    public static class Invitation {
        public String id, userId, mobileNo, name, joinedUserId;
        public long coin, createdAt;
        public int version = 1;
    }

    /** transactionType: VIDEO, JOIN or WITHDRAW. */
    public static class WalletEntry {
        public String id, userId, transactionType, joinedUserId, withdrawStatus, failedReason, mobileNo;
        public long coin, createdAt;
    }

    /** A row of the effect and sticker catalogues; field names are the JSON names the app reads. */
    public static class Effect {
        public String id;
        public Integer version;
        public String name, effect, magicEffect, thumbnail, sticker;
        public transient String categoryId;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> tokens = new HashMap<>();
    /** email (lower case) to the one-time code of forgot-password. */
    public final Map<String, String> resetCodes = new HashMap<>();
    public final Map<String, Video> videos = new LinkedHashMap<>();
    public final Map<String, Sound> sounds = new LinkedHashMap<>();
    /** lower-case name to hashtag. */
    public final Map<String, Hashtag> hashtags = new LinkedHashMap<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<Invitation> invitations = new ArrayList<>();
    public final List<WalletEntry> walletHistory = new ArrayList<>();

    public final List<Effect> colorEffects = new ArrayList<>();
    public final List<Effect> magicEffectCategories = new ArrayList<>();
    public final List<Effect> magicEffects = new ArrayList<>();
    public final List<Effect> stickerCategories = new ArrayList<>();
    public final List<Effect> stickers = new ArrayList<>();

    // settings
    public String appVersion = "4";
    public String appTitle = "New version available";
    public String appDescription = "Please update the app to continue.";
    public String appButtonName = "Update";
    public String appLink = "https://play.google.com/store/apps/details?id=com.rallenia.bemixapp";
    public long videoCoin = 10;
    public long joinCoin = 50;
    public long minimumWithdraw = 100;
    public String coin1000Prize = "10";
    public int randomMinumumValue = 10;
    public int randomMaximumValue = 50;
    public String walletVersion = "1";

    private int seq = 0;

    public synchronized String nextId() {
        return String.valueOf(++seq);
    }

    public User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && email != null && u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    public User userByName(String userName) {
        for (User u : users.values()) {
            if (u.userName != null && u.userName.equalsIgnoreCase(userName)) {
                return u;
            }
        }
        return null;
    }

    public boolean follows(String a, String b) {
        User u = a == null ? null : users.get(a);
        return u != null && u.followings.contains(b);
    }

    public boolean friends(String a, String b) {
        return follows(a, b) && follows(b, a);
    }

    /** PUBLIC for all, FRIENDS for the owner and mutual followers, PRIVATE for the owner only. */
    public boolean canSee(Video v, String viewerId) {
        if (v.ownerId.equals(viewerId) || "PUBLIC".equals(v.privacy)) {
            return true;
        }
        return "FRIENDS".equals(v.privacy) && friends(v.ownerId, viewerId);
    }

    public List<Comment> commentsOf(String videoId) {
        List<Comment> list = new ArrayList<>();
        for (int i = comments.size() - 1; i >= 0; i--) {
            if (comments.get(i).videoId.equals(videoId)) {
                list.add(comments.get(i));
            }
        }
        return list;
    }

    public int likesOf(String userId) {
        int n = 0;
        for (Video v : videos.values()) {
            if (v.ownerId.equals(userId)) {
                n += v.likes.size();
            }
        }
        return n;
    }

    public int followersOf(String userId) {
        int n = 0;
        for (User u : users.values()) {
            if (u.followings.contains(userId)) {
                n++;
            }
        }
        return n;
    }

    public long hashtagViews(String name) {
        long n = 0;
        for (Video v : videos.values()) {
            if (v.hashtags.contains(name.toLowerCase())) {
                n += v.views;
            }
        }
        return n;
    }

    public long soundViews(String soundId) {
        long n = 0;
        for (Video v : videos.values()) {
            if (soundId.equals(v.soundId)) {
                n += v.views;
            }
        }
        return n;
    }

    public int soundVideoCount(String soundId) {
        int n = 0;
        for (Video v : videos.values()) {
            if (soundId.equals(v.soundId)) {
                n++;
            }
        }
        return n;
    }
}
