// Stand-in: part of the replacement of the backend server (and Instagram), which cannot be reached here.
package com.brisatix.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.brisatix.stubserver.Store.Comment;
import com.brisatix.stubserver.Store.Episode;
import com.brisatix.stubserver.Store.Member;
import com.brisatix.stubserver.Store.Notification;

/**
 * The backend routes of the stand-in server (every route of the app's BrisatixApi), each working
 * on the {@link Store}. A handler returns the envelope's data; a business error is a {@link Fail}.
 */
class Api {

    /** A business error: answered with status false and these errors. */
    static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final Map<String, String> errors;

        Fail(Map<String, String> errors) {
            super(errors.toString());
            this.errors = errors;
        }

        Fail(String key, String message) {
            this(Collections.singletonMap(key, message));
        }
    }

    interface Handler {
        JsonElement handle(Request r) throws Fail;
    }

    /** A method and a path whose {placeholders} become the request's path variables, in order. */
    static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;
        /** False for follow and subscribe and their undo: the app changes those counts itself. */
        final boolean sendsMe;

        Route(String method, String template, Handler handler, boolean sendsMe) {
            this.method = method;
            this.pattern = Pattern.compile(template.replaceAll("\\{\\w+}", "([^/]+)"));
            this.handler = handler;
            this.sendsMe = sendsMe;
        }
    }

    private static final int PAGE_SIZE = 10;
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_.]{3,30}");

    private final Store store;
    final List<Route> routes = new ArrayList<>();

    Api(Store store) {
        this.store = store;
        route("POST", "/authenticate", this::authenticate);
        route("POST", "/resetPassword", this::resetPassword);
        route("POST", "/signup", this::signup);
        route("GET", "/api/podcasts/episodes", this::feed);
        routeWithoutMe("POST", "/api/members/follow", r -> follow(r.me, member(r.field("followed_id"), -1)));
        routeWithoutMe("GET", "/api/members/{id}/unfollow", r -> unfollow(r.me, member(r.var(0), -1)));
        routeWithoutMe("POST", "/api/podcasts/unfollow", this::unsubscribe);
        route("POST", "/api/members/search", r -> search(r, 0));
        route("POST", "/api/podcasts/search", r -> search(r, 1));
        route("GET", "/api/members/{id}/followers", r -> members(store.followers(member(r.var(0), -1).id), r.me));
        route("GET", "/api/members/{id}/following", r -> members(store.followingOf(member(r.var(0), -1).id), r.me));
        route("GET", "/api/podcasts/followed", r -> members(store.followingOf(r.me.id).stream().filter(m -> m.kind == 1).collect(Collectors.toList()), r.me));
        route("GET", "/api/podcasts/{id}/followers", r -> members(store.followers(member(r.var(0), 1).id), r.me));
        route("GET", "/api/podcasts/{id}/details", this::podcastDetails);
        route("GET", "/api/members/{id}/episodes", this::memberEpisodes);
        routeWithoutMe("GET", "/api/podcasts/{id}/follow", r -> follow(r.me, member(r.var(0), 1)));
        route("POST", "/api/podcasts/episodes/hearth", r -> like(r, true));
        route("POST", "/api/podcasts/episodes/unhearth", r -> like(r, false));
        route("GET", "/api/episodes/{id}/comments", r -> comments(episode(r.var(0)), r.me));
        route("POST", "/api/episodes/{id}/comments", this::postComment);
        route("GET", "/api/episodes/{id}/played", this::played);
        route("GET", "/api/members/{id}/block", r -> block(r, true));
        route("GET", "/api/members/{id}/unblock", r -> block(r, false));
        route("GET", "/api/notifications", this::notifications);
        route("POST", "/api/members/update", this::updateProfile);
        route("GET", "/api/podcasts/popular", r -> popular(r.me));
        route("GET", "/api/members/{id}/report", r -> report(r, "member " + member(r.var(0), -1).id));
        route("GET", "/api/episodes/report/{id}", r -> report(r, "episode " + episode(r.var(0)).id));
        route("GET", "/api/episodes/{id}/comments/{comment}/report", this::reportComment);
        route("GET", "/api/episodes/{id}/comments/mentions", this::mentions);
        route("POST", "/api/podcasts/episodes/{id}/delete", this::delete);
        route("POST", "/api/podcasts/episodes/upload", this::upload);
    }

    private void route(String method, String template, Handler handler) {
        routes.add(new Route(method, template, handler, true));
    }

    private void routeWithoutMe(String method, String template, Handler handler) {
        routes.add(new Route(method, template, handler, false));
    }

    /** The route for the request's method and path, with its path variables set; null if none. */
    Route match(Request r) throws Exception {
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(r.path);
            if (route.method.equals(r.method) && m.matches()) {
                for (int i = 1; i <= m.groupCount(); i++) r.vars.add(URLDecoder.decode(m.group(i), "UTF-8"));
                return route;
            }
        }
        return null;
    }

    // ******** SIGN-IN AND ACCOUNTS ********

    /** Password sign-in (JSON body {login, password}, or a form) or social sign-in (form with social_id). */
    private JsonElement authenticate(Request r) throws Fail {
        if (r.field("social_id") != null) return socialLogin(r);
        String login = r.field("login") != null ? r.field("login") : r.field("username") != null ? r.field("username") : r.field("email");
        String password = r.field("password");
        if (blank(login)) throw new Fail("login", "Enter your user name or email");
        Member m = store.memberByLogin(login.trim());
        if (m == null) throw new Fail("login", "No account with this user name or email");
        if (m.password == null || !m.password.equals(password)) throw new Fail("password", "Wrong password");
        return session(m);
    }

    private JsonElement socialLogin(Request r) throws Fail {
        String platform = r.field("social_platform");
        if (blank(platform)) throw new Fail("general", "Missing social platform");
        Member m = store.memberBySocial(r.field("social_id"), platform);
        if (m != null) return session(m);
        // Unknown account: no token, and a free user name for the social sign-up screen.
        String login = r.field("login") == null ? "" : r.field("login");
        String base = (login.contains("@") ? login.substring(0, login.indexOf('@')) : login).replaceAll("[^A-Za-z0-9_.]", "");
        if (base.length() < 3) base = "user" + base;
        String proposed = base;
        for (int i = 1; store.usernameTaken(proposed, null); i++) proposed = base + i;
        JsonObject o = new JsonObject();
        o.addProperty("proposed_username", proposed);
        return o;
    }

    private JsonElement session(Member m) {
        JsonObject o = new JsonObject();
        o.addProperty("access_token", store.issueToken(m));
        o.add("user", store.memberJson(m, m));
        return o;
    }

    /** Answers by whether the email (which wins when sent) or the user name belongs to an account. */
    private JsonElement resetPassword(Request r) throws Fail {
        boolean byEmail = !blank(r.field("email"));
        String value = byEmail ? r.field("email").trim() : r.field("username") == null ? "" : r.field("username").trim();
        Member m = store.memberByLogin(value);
        if (m == null || !value.equalsIgnoreCase(byEmail ? m.email : m.username)) {
            throw new Fail(byEmail ? "email" : "username", byEmail ? "No account with this email" : "No account with this user name");
        }
        return null;
    }

    /** E-mail sign-up (multipart, with password and photo) or social sign-up (form with social_id). */
    private JsonElement signup(Request r) throws Fail {
        boolean social = !r.isMultipart();
        Map<String, String> errors = new LinkedHashMap<>();
        String email = r.field("email");
        String username = r.field("username");
        if (!social || !blank(email)) checkEmail(email, errors);
        checkUsername(username, null, "username", errors);
        if (!social && blank(r.field("password"))) errors.put("password", "Enter a password");
        if (social && (blank(r.field("social_id")) || blank(r.field("social_platform")))) errors.put("general", "Missing social account");
        else if (social && store.memberBySocial(r.field("social_id"), r.field("social_platform")) != null) errors.put("general", "This account is already registered");
        if (!errors.isEmpty()) throw new Fail(errors);
        Member m = new Member();
        m.email = blank(email) ? null : email.trim();
        m.username = username.trim();
        m.password = social ? null : r.field("password");
        m.name = r.field("name");
        m.socialId = r.field("social_id");
        m.socialPlatform = social ? r.field("social_platform").toLowerCase() : null;
        m.color = social ? "#8a5da8" : "#5d8aa8";
        return store.memberJson(store.addMember(m, r.parts.get("photo")), m);
    }

    private void checkEmail(String email, Map<String, String> errors) {
        if (blank(email) || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.put("email", "Enter a valid email");
        else if (store.emailTaken(email.trim())) errors.put("email", "This email is already registered");
    }

    private void checkUsername(String username, Member except, String key, Map<String, String> errors) {
        if (blank(username) || !USERNAME.matcher(username.trim()).matches()) errors.put(key, "A user name has 3 to 30 letters, digits, '_' or '.'");
        else if (store.usernameTaken(username.trim(), except)) errors.put(key, "This user name is taken");
    }

    private JsonElement updateProfile(Request r) throws Fail {
        Member me = r.me;
        String username = r.field("username");
        if (username != null && !username.trim().equals(me.username)) {
            Map<String, String> errors = new LinkedHashMap<>();
            checkUsername(username, me, "general", errors);
            if (!errors.isEmpty()) throw new Fail(errors);
            me.username = username.trim();
        }
        if (r.field("about_me") != null) me.aboutMe = r.field("about_me");
        if (r.field("notifications_enabled") != null) me.notificationsEnabled = Boolean.parseBoolean(r.field("notifications_enabled").trim());
        if (r.parts.get("photo") != null) store.setAvatar(me, r.parts.get("photo"));
        return null;
    }

    // ******** FEED, PROFILES, SEARCH ********

    private JsonElement feed(Request r) {
        Member me = r.me;
        int offset = r.query.containsKey("offset") ? Math.max(0, number(r.query.get("offset"), 0)) : 0;
        List<Episode> all = Store.newestFirst(store.episodes.values().stream().filter(e -> {
            Member owner = store.member(e.owner);
            return (owner == me || store.follows(me, owner)) && !store.blocks(me, owner) && !store.blocks(owner, me);
        }).collect(Collectors.toList()));
        JsonObject o = new JsonObject();
        o.add("episodes", episodes(all.subList(Math.min(offset, all.size()), Math.min(offset + PAGE_SIZE, all.size())), me));
        List<Member> suggestions = new ArrayList<>();
        if (offset == 0) {
            store.members.values().stream().filter(m -> m != me && !m.anonymous && !store.follows(me, m) && !store.blocks(me, m) && !store.blocks(m, me)).forEach(suggestions::add);
            suggestions.sort(Comparator.comparingInt((Member m) -> store.followers(m.id).size()).reversed());
            o.add("popular", popular(me));
        }
        o.add("to_follow", members(suggestions.subList(0, Math.min(6, suggestions.size())), me));
        return o;
    }

    private JsonElement popular(Member me) {
        List<Member> ranked = store.podcastsByFollowers();
        JsonObject categories = new JsonObject();
        for (String category : store.categories) {
            categories.add(category, members(ranked.stream().filter(m -> m.categories.contains(category)).collect(Collectors.toList()), me));
        }
        JsonObject o = new JsonObject();
        o.add("categories", categories);
        o.add("top5", members(ranked.subList(0, Math.min(5, ranked.size())), me));
        o.add("top_charts", members(ranked, me));
        return o;
    }

    private JsonElement search(Request r, int kind) {
        String q = r.field("query") == null ? "" : r.field("query").trim().toLowerCase();
        return members(store.members.values().stream().filter(m -> m.kind == kind && !m.anonymous && m != r.me && !q.isEmpty()
                && (m.username + " " + m.name + " " + m.artist + " " + m.title + (kind == 1 ? " " + m.description : "")).toLowerCase().contains(q))
                .collect(Collectors.toList()), r.me);
    }

    private JsonElement podcastDetails(Request r) throws Fail {
        Member podcast = member(r.var(0), 1);
        JsonObject o = new JsonObject();
        o.add("podcast", store.memberJson(podcast, r.me));
        o.add("episodes", episodes(store.episodesOf(podcast.id), r.me));
        return o;
    }

    private JsonElement memberEpisodes(Request r) throws Fail {
        Member m = member(r.var(0), -1);
        boolean blockedMe = store.blocks(m, r.me);
        JsonObject o = new JsonObject();
        o.add("episodes", episodes(blockedMe ? new ArrayList<Episode>() : store.episodesOf(m.id), r.me));
        o.add("user", store.memberJson(m, r.me));
        o.addProperty("blocked_by_me", store.blocks(r.me, m));
        o.addProperty("blocked_me", blockedMe);
        return o;
    }

    // ******** FOLLOW, SUBSCRIBE, LIKE, BLOCK ********

    private JsonElement follow(Member me, Member target) throws Fail {
        if (target == me) throw new Fail("general", "You cannot follow yourself");
        if (store.blocks(target, me)) throw new Fail("general", "You cannot follow this member");
        store.follow(me, target);
        return null;
    }

    private JsonElement unfollow(Member me, Member target) {
        store.unfollow(me, target);
        return null;
    }

    /** Form fields ids[0], ids[1], ... name the podcasts to leave. */
    private JsonElement unsubscribe(Request r) throws Fail {
        List<Member> podcasts = new ArrayList<>();
        for (Map.Entry<String, String> field : r.form.entrySet()) {
            if (field.getKey().startsWith("ids[")) podcasts.add(member(field.getValue(), 1));
        }
        if (podcasts.isEmpty()) throw new Fail("general", "No podcast given");
        for (Member p : podcasts) store.unfollow(r.me, p);
        return null;
    }

    private JsonElement like(Request r, boolean like) throws Fail {
        Episode e = episode(r.field("episode_id"));
        if (like) store.like(r.me, e);
        else e.likes.remove(r.me.id);
        return null;
    }

    private JsonElement block(Request r, boolean block) throws Fail {
        Member target = member(r.var(0), -1);
        if (target == r.me) throw new Fail("general", "You cannot block yourself");
        if (block) store.block(r.me, target);
        else store.unblock(r.me, target);
        return null;
    }

    // ******** COMMENTS, NOTIFICATIONS, REPORTS ********

    private JsonElement comments(Episode e, Member me) {
        return array(store.commentsOf(e.id), c -> store.commentJson(c, me));
    }

    /** A JSON body {content, mentions} is a text comment; a multipart body with audio is a voice one. */
    private JsonElement postComment(Request r) throws Fail {
        Episode e = episode(r.var(0));
        Comment c = new Comment();
        c.id = store.nextId("c");
        c.episode = e.id;
        c.user = r.me.id;
        if (r.isMultipart()) {
            Request.Part audio = r.parts.get("audio");
            if (audio == null || audio.data.length == 0) throw new Fail("general", "No audio sent");
            c.audioKey = store.storeFile("audio/" + c.id, audio);
            c.duration = duration(r.field("duration"), audio.data);
        } else {
            Comment sent = r.json == null ? null : new Gson().fromJson(r.json, Comment.class);
            if (sent == null || blank(sent.content)) throw new Fail("general", "The comment is empty");
            c.content = sent.content;
            if (sent.mentions != null) sent.mentions.stream().filter(m -> store.member(m.id) != null).forEach(c.mentions::add);
        }
        return store.commentJson(store.addComment(c), r.me);
    }

    /** Every member met on the episode (owner, commenters) and the people one follows. */
    private JsonElement mentions(Request r) throws Fail {
        Episode e = episode(r.var(0));
        Set<Member> found = new LinkedHashSet<>();
        found.add(store.member(e.owner));
        for (Comment c : store.commentsOf(e.id)) found.add(store.member(c.user));
        found.addAll(store.followingOf(r.me.id));
        found.removeIf(m -> m == r.me || m.kind != 0 || m.anonymous);
        return members(found, r.me);
    }

    private JsonElement notifications(Request r) {
        List<Notification> mine = store.notifications.stream().filter(n -> n.member.equals(r.me.id)).collect(Collectors.toList());
        mine.sort(Comparator.comparingLong((Notification n) -> n.at).reversed());
        JsonArray a = array(mine, n -> store.notificationJson(n, r.me));
        mine.forEach(n -> n.displayed = true);
        return a;
    }

    private JsonElement played(Request r) {
        // The app may send SHA1(audio_url) for an episode without id, so unknown ids count too.
        store.plays.merge(r.var(0), 1, Integer::sum);
        return null;
    }

    private JsonElement report(Request r, String what) {
        store.reports.add(what + " by " + r.me.id);
        return null;
    }

    private JsonElement reportComment(Request r) throws Fail {
        Episode e = episode(r.var(0));
        for (Comment c : store.commentsOf(e.id)) {
            if (c.id.equals(r.var(1))) return report(r, "comment " + c.id);
        }
        throw new Fail("general", "No such comment");
    }

    // ******** UPLOAD AND DELETE ********

    private JsonElement upload(Request r) throws Fail {
        Request.Part audio = r.parts.get("audio");
        if (audio == null || audio.data.length == 0) throw new Fail("general", "No audio sent");
        String title = r.field("title") == null ? "" : r.field("title");
        Episode e = store.addEpisode(r.me, title, r.field("description"), duration(r.field("duration"), audio.data), audio, r.parts.get("photo"));
        return store.episodeJson(e, r.me);
    }

    private JsonElement delete(Request r) throws Fail {
        Episode e = episode(r.var(0));
        if (!e.owner.equals(r.me.id)) throw new Fail("general", "Only the owner can delete this episode");
        store.deleteEpisode(e);
        return null;
    }

    /** The sent duration in seconds, else the length of a WAV from its header. */
    private static int duration(String sent, byte[] audio) {
        int byteRate = audio.length > 44 ? (audio[28] & 0xff) | (audio[29] & 0xff) << 8 | (audio[30] & 0xff) << 16 | (audio[31] & 0xff) << 24 : 0;
        return number(sent, byteRate > 0 ? (audio.length - 44) / byteRate : 0);
    }

    private static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // ******** HELPERS ********

    /** The member of an id; kind -1 takes any kind. */
    private Member member(String id, int kind) throws Fail {
        Member m = store.member(id);
        if (m == null || (kind >= 0 && m.kind != kind)) throw new Fail("general", kind == 1 ? "No such podcast" : "No such member");
        return m;
    }

    private Episode episode(String id) throws Fail {
        Episode e = store.episode(id);
        if (e == null) throw new Fail("general", "No such episode");
        return e;
    }

    private JsonArray members(Collection<Member> list, Member viewer) {
        return array(list, m -> store.memberJson(m, viewer));
    }

    private JsonArray episodes(List<Episode> list, Member viewer) {
        return array(list, e -> store.episodeJson(e, viewer));
    }

    private static <T> JsonArray array(Collection<T> list, Function<T, JsonElement> view) {
        JsonArray a = new JsonArray();
        list.forEach(x -> a.add(view.apply(x)));
        return a;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
