// Stand-in: part of the replacement of the backend server (and Instagram), which cannot be reached here.
package com.brisatix.stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * In-memory state of the stand-in backend (members, podcasts, episodes, follows, likes, blocks,
 * comments, notifications, tokens, reports, plays and media), loaded from the seed file, and the
 * JSON views of its objects as the app parses them.
 */
public class Store {

    /** A person (kind 0) or a podcast (kind 1). Field names follow the seed file. */
    public static class Member {
        public String id, username, name, artist, title, description, email, password, socialId, socialPlatform, color, syncWithItunes;
        public int kind;
        public String aboutMe = "";
        public List<String> categories = new ArrayList<>();
        public boolean anonymous;
        public boolean notificationsEnabled = true;
        transient String avatarKey;
    }

    /** An episode: a member's yapp, or a podcast episode when its owner is a podcast. */
    public static class Episode {
        public String id, owner, title, publishedAt, color;
        public String description = "";
        public int duration;
        public transient Set<String> likes = new LinkedHashSet<>();
        transient long published;
        transient String audioKey, photoKey;
    }

    public static class Mention {
        public String id, username;
    }

    /** A text comment (content) or a voice comment (audio). */
    public static class Comment {
        public String id, episode, user, content, publishedAt;
        public List<Mention> mentions = new ArrayList<>();
        public int duration;
        transient long at;
        transient String audioKey;
    }

    /** Made for a member by what another one did: follow, like, comment, mention. */
    public static class Notification {
        public String id, member, author, type, content, episode;
        public boolean displayed;
        transient long at;
    }

    /** The account of the Instagram stand-in and the colours of its pictures. */
    public static class InstagramAccount {
        public String id, username, fullName;
        public List<String> images = new ArrayList<>();
    }

    static class Seed {
        List<String> categories = new ArrayList<>();
        List<Member> members = new ArrayList<>();
        List<Episode> episodes = new ArrayList<>();
        List<List<String>> follows = new ArrayList<>(), likes = new ArrayList<>(), blocks = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        InstagramAccount instagram;
    }

    static final Gson SEED_GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    public final List<String> categories;
    public final InstagramAccount instagram;
    final Map<String, Member> members = new LinkedHashMap<>();
    final Map<String, Episode> episodes = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Notification> notifications = new ArrayList<>();
    final Map<String, Set<String>> following = new HashMap<>();
    final Map<String, Set<String>> blocking = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final List<String> reports = new ArrayList<>();
    final Map<String, Integer> plays = new HashMap<>();
    final Map<String, byte[]> media = new HashMap<>();
    /** Generated WAVs are made on their first request: media key to length in seconds. */
    final Map<String, Integer> pendingWavs = new HashMap<>();
    private int sequence = 1000;
    volatile String baseUrl = "http://localhost";

    public Store(File seedFile) throws IOException {
        Seed seed = SEED_GSON.fromJson(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8), Seed.class);
        categories = seed.categories;
        instagram = seed.instagram;
        for (Member m : seed.members) {
            m.avatarKey = "img/" + m.id + ".png";
            media.put(m.avatarKey, Media.png(m.color, 200));
            members.put(m.id, m);
        }
        for (Episode e : seed.episodes) {
            e.published = parseDate(e.publishedAt);
            e.audioKey = "audio/" + e.id + ".wav";
            pendingWavs.put(e.audioKey, e.duration);
            if (e.color != null) {
                e.photoKey = "img/" + e.id + ".png";
                media.put(e.photoKey, Media.png(e.color, 400));
            }
            episodes.put(e.id, e);
        }
        for (List<String> f : seed.follows) follow(members.get(f.get(0)), members.get(f.get(1)));
        for (List<String> l : seed.likes) like(members.get(l.get(0)), episodes.get(l.get(1)));
        for (List<String> b : seed.blocks) block(members.get(b.get(0)), members.get(b.get(1)));
        for (Comment c : seed.comments) {
            c.at = parseDate(c.publishedAt);
            addComment(c);
        }
        if (instagram != null) {
            for (int i = 0; i < instagram.images.size(); i++) {
                media.put("img/ig-" + i + "-150.png", Media.png(instagram.images.get(i), 150));
                media.put("img/ig-" + i + "-640.png", Media.png(instagram.images.get(i), 640));
            }
        }
    }

    // ******** LOOK-UPS ********

    public synchronized Member member(String id) {
        return id == null ? null : members.get(id);
    }

    public synchronized Episode episode(String id) {
        return id == null ? null : episodes.get(id);
    }

    /** By user name or email, ignoring case. */
    public synchronized Member memberByLogin(String login) {
        return members.values().stream().filter(m -> login != null && (login.equalsIgnoreCase(m.username) || login.equalsIgnoreCase(m.email))).findFirst().orElse(null);
    }

    synchronized Member memberBySocial(String socialId, String platform) {
        return members.values().stream().filter(m -> socialId != null && socialId.equals(m.socialId) && platform.equalsIgnoreCase(m.socialPlatform)).findFirst().orElse(null);
    }

    synchronized boolean usernameTaken(String username, Member except) {
        return members.values().stream().anyMatch(m -> m != except && username.equalsIgnoreCase(m.username));
    }

    synchronized boolean emailTaken(String email) {
        return members.values().stream().anyMatch(m -> email.equalsIgnoreCase(m.email));
    }

    synchronized String issueToken(Member m) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, m.id);
        return token;
    }

    synchronized Member memberForToken(String token) {
        return token == null ? null : member(tokens.get(token));
    }

    synchronized String nextId(String prefix) {
        return prefix + (++sequence);
    }

    // ******** CHANGES ********

    synchronized Member addMember(Member m, Request.Part photo) {
        m.id = nextId("m");
        members.put(m.id, m);
        setAvatar(m, photo);
        return m;
    }

    synchronized void setAvatar(Member m, Request.Part photo) {
        if (photo != null && photo.data.length > 0) {
            m.avatarKey = storeFile("img/" + m.id + "-" + nextId(""), photo);
        } else if (m.avatarKey == null) {
            m.avatarKey = "img/" + m.id + ".png";
            media.put(m.avatarKey, Media.png(m.color, 200));
        }
    }

    /** Stores an uploaded file under key + an extension told by its first bytes; returns the key. */
    synchronized String storeFile(String key, Request.Part part) {
        byte[] d = part.data;
        String ext = d.length > 3 && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F' ? ".wav"
                : d.length > 1 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 ? ".jpg"
                : d.length > 1 && (d[0] & 0xff) == 0x89 && d[1] == 'P' ? ".png"
                : part.fileName != null && part.fileName.contains(".") ? part.fileName.substring(part.fileName.lastIndexOf('.')) : ".bin";
        media.put(key + ext, d);
        return key + ext;
    }

    private static Set<String> ids(Map<String, Set<String>> relation, String id) {
        return relation.computeIfAbsent(id, k -> new LinkedHashSet<>());
    }

    synchronized boolean follows(Member a, Member b) {
        return a != null && b != null && ids(following, a.id).contains(b.id);
    }

    synchronized void follow(Member a, Member b) {
        if (ids(following, a.id).add(b.id)) {
            notifyMember(b, a, "follow", b.kind == 1 ? "subscribed to your podcast" : "started following you", null, System.currentTimeMillis());
        }
    }

    synchronized void unfollow(Member a, Member b) {
        ids(following, a.id).remove(b.id);
    }

    public synchronized List<Member> followers(String id) {
        return members.values().stream().filter(m -> ids(following, m.id).contains(id)).collect(Collectors.toList());
    }

    public synchronized List<Member> followingOf(String id) {
        return ids(following, id).stream().map(members::get).collect(Collectors.toList());
    }

    synchronized boolean blocks(Member a, Member b) {
        return a != null && b != null && ids(blocking, a.id).contains(b.id);
    }

    /** Blocking also ends the follows between the two. */
    synchronized void block(Member a, Member b) {
        ids(blocking, a.id).add(b.id);
        unfollow(a, b);
        unfollow(b, a);
    }

    synchronized void unblock(Member a, Member b) {
        ids(blocking, a.id).remove(b.id);
    }

    synchronized void like(Member m, Episode e) {
        if (e.likes.add(m.id)) notifyMember(member(e.owner), m, "like", "liked your episode " + e.title, e, System.currentTimeMillis());
    }

    synchronized Episode addEpisode(Member owner, String title, String description, int duration, Request.Part audio, Request.Part photo) {
        Episode e = new Episode();
        e.id = nextId("e");
        e.owner = owner.id;
        e.title = title;
        e.description = description == null ? "" : description;
        e.duration = duration;
        e.published = System.currentTimeMillis();
        e.audioKey = storeFile("audio/" + e.id, audio);
        if (photo != null && photo.data.length > 0) e.photoKey = storeFile("img/" + e.id, photo);
        episodes.put(e.id, e);
        return e;
    }

    synchronized void deleteEpisode(Episode e) {
        episodes.remove(e.id);
        comments.removeIf(c -> c.episode.equals(e.id));
        media.remove(e.audioKey);
        if (e.photoKey != null) media.remove(e.photoKey);
    }

    /** Stores the comment and tells the episode's owner and the mentioned members. */
    synchronized Comment addComment(Comment c) {
        if (c.id == null) c.id = nextId("c");
        if (c.at == 0) c.at = System.currentTimeMillis();
        comments.add(c);
        Member author = member(c.user);
        Episode e = episode(c.episode);
        notifyMember(member(e.owner), author, "comment", "commented on " + e.title, e, c.at);
        for (Mention mention : c.mentions) {
            notifyMember(member(mention.id), author, "mention", "mentioned you in a comment on " + e.title, e, c.at);
        }
        return c;
    }

    /** A notification for what someone else did; nothing for one's own doings. */
    private void notifyMember(Member to, Member author, String type, String content, Episode e, long at) {
        if (to == null || author == null || to == author) return;
        Notification n = new Notification();
        n.id = nextId("n");
        n.member = to.id;
        n.author = author.id;
        n.type = type;
        n.content = content;
        n.episode = e == null ? null : e.id;
        n.at = at;
        notifications.add(n);
    }

    // ******** QUERIES ********

    /** The owner's episodes, newest first. */
    public synchronized List<Episode> episodesOf(String ownerId) {
        return newestFirst(episodes.values().stream().filter(e -> e.owner.equals(ownerId)).collect(Collectors.toList()));
    }

    /** The episode's comments, oldest first. */
    public synchronized List<Comment> commentsOf(String episodeId) {
        return comments.stream().filter(c -> c.episode.equals(episodeId)).collect(Collectors.toList());
    }

    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized int plays(String episodeId) {
        return plays.getOrDefault(episodeId, 0);
    }

    static List<Episode> newestFirst(List<Episode> list) {
        list.sort(Comparator.comparingLong((Episode e) -> e.published).thenComparing(e -> e.id).reversed());
        return list;
    }

    /** Podcasts by subscriber count, most first. */
    synchronized List<Member> podcastsByFollowers() {
        List<Member> list = members.values().stream().filter(m -> m.kind == 1).collect(Collectors.toList());
        list.sort(Comparator.comparingInt((Member m) -> followers(m.id).size()).reversed());
        return list;
    }

    /** The media file of a key; generated WAVs are made on their first request. */
    synchronized byte[] media(String key) {
        byte[] data = media.get(key);
        Integer seconds = pendingWavs.get(key);
        if (data == null && seconds != null) {
            data = Media.wav(seconds, key.hashCode());
            media.put(key, data);
        }
        return data;
    }

    String url(String key) {
        return key == null ? null : baseUrl + "/media/" + key;
    }

    // ******** JSON VIEWS ********

    synchronized JsonObject memberJson(Member m, Member viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", m.id);
        o.addProperty("kind", m.kind);
        o.addProperty("username", m.username);
        o.addProperty("name", m.name);
        o.addProperty("artist", m.artist);
        o.addProperty("title", m.title);
        o.addProperty("description", m.description);
        o.addProperty("img_url", url(m.avatarKey));
        o.addProperty("avatar_url", url(m.avatarKey));
        o.addProperty("about_me", m.aboutMe == null ? "" : m.aboutMe);
        o.addProperty("followers_count", followers(m.id).size());
        o.addProperty("following_count", followingOf(m.id).size());
        o.addProperty("episodes_count", episodesOf(m.id).size());
        o.addProperty("is_following", follows(viewer, m));
        o.addProperty("blocked_me", blocks(m, viewer));
        o.addProperty("notifications_enabled", m.notificationsEnabled);
        o.addProperty("sync_with_itunes", m.syncWithItunes);
        if (m == viewer) {
            o.addProperty("email", m.email);
            o.addProperty("unread", notifications.stream().filter(n -> n.member.equals(m.id) && !n.displayed).count());
        }
        return o;
    }

    synchronized JsonObject episodeJson(Episode e, Member viewer) {
        Member owner = member(e.owner);
        JsonObject o = new JsonObject();
        o.addProperty("_id", e.id);
        o.addProperty("kind", owner.kind == 1 ? 1 : 0);
        o.addProperty("title", e.title);
        o.addProperty("description", e.description == null ? "" : e.description);
        o.add(owner.kind == 1 ? "podcast" : "user", memberJson(owner, viewer));
        o.addProperty("audio_url", url(e.audioKey));
        o.addProperty("photo_url", url(e.photoKey));
        o.addProperty("duration", String.valueOf(e.duration));
        o.addProperty("published_at", formatDate(e.published));
        o.addProperty("likes_number", e.likes.size());
        o.addProperty("comments_number", commentsOf(e.id).size());
        o.addProperty("is_hearted", viewer != null && e.likes.contains(viewer.id));
        o.addProperty("share_link", baseUrl + "/share/" + e.id);
        long size = media.containsKey(e.audioKey) ? media.get(e.audioKey).length : Media.wavSize(e.duration);
        o.addProperty("file_size", Math.round(size / 10485.76) / 100f);
        o.addProperty("size_fetched", true);
        return o;
    }

    synchronized JsonObject commentJson(Comment c, Member viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", c.id);
        o.addProperty("content", c.content);
        o.addProperty("audio_url", url(c.audioKey));
        o.add("user", memberJson(member(c.user), viewer));
        o.add("mentions", SEED_GSON.toJsonTree(c.mentions));
        o.addProperty("duration", c.duration);
        o.addProperty("time_ago", timeAgo(c.at));
        return o;
    }

    synchronized JsonObject notificationJson(Notification n, Member viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", n.id);
        o.addProperty("type", n.type);
        o.addProperty("content", n.content);
        o.addProperty("episode", n.episode);
        o.addProperty("time_ago", timeAgo(n.at));
        o.addProperty("displayed", n.displayed);
        o.add("author", memberJson(member(n.author), viewer));
        o.addProperty("date", formatDate(n.at));
        return o;
    }

    // ******** DATES ********

    static String formatDate(long millis) {
        return utcFormat().format(new Date(millis));
    }

    static long parseDate(String text) {
        try {
            return text == null ? System.currentTimeMillis() : utcFormat().parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date in seed: " + text, e);
        }
    }

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static String timeAgo(long millis) {
        long s = Math.max(0, (System.currentTimeMillis() - millis) / 1000);
        if (s < 60) return "just now";
        if (s < 3600) return plural(s / 60, "minute");
        if (s < 86400) return plural(s / 3600, "hour");
        if (s < 86400L * 30) return plural(s / 86400, "day");
        if (s < 86400L * 365) return plural(s / (86400L * 30), "month");
        return plural(s / (86400L * 365), "year");
    }

    private static String plural(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s") + " ago";
    }
}
