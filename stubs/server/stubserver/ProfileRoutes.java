package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import static stubserver.StubServer.str;

/**
 * Profiles, the Discover tab and the Messages tab: discover pages and countries, another user's
 * profile, follow, report, the profile-status and send-message checks, paid video-call starts, and
 * the messages list with its actions (friend requests, the paid reveal of a hidden sender, calls
 * back). Extra profile details come from the seed's "profiles" (by user id); messages live in
 * the seed's "messages" (each addressed "to" a user id). Coins and VIP come from the caller's
 * record.
 */
final class ProfileRoutes {
    static final int DISCOVER_PAGE = 4;
    static final int MESSAGES_PAGE = 10;
    static final int CALL_COINS = 40;
    static final int REVEAL_COINS = 20;

    private ProfileRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/discovers", req -> discovers(s, req));
        s.route("GET", "/v1/discovers/countries_list", req -> countries(s));
        s.route("GET", "/v1/profiles/(\\w+)", req -> profile(s, req));
        s.route("GET", "/v1/profile_status/(\\w+)", req -> messageCheck(s, req, false));
        s.route("GET", "/v1/send_messages/(\\w+)", req -> messageCheck(s, req, true));
        s.route("GET", "/v1/(?:initiate_calls|favourite_partner_calls)/(\\w+)", req -> initiateCall(s, req));
        s.route("POST", "/v1/user_follows", req -> follow(s, req, req.q("following_user_id"), true));
        s.route("PUT", "/v1/user_follows/(\\w+)", req -> follow(s, req, req.params[0], false));
        s.route("POST", "/v1/report_profiles", req -> report(s, req));
        s.route("GET", "/", req -> messages(s, req));
        s.route("DELETE", "/v1/notifications/(\\w+)", req -> changeMessage(s, req, true));
        s.route("PUT", "/v1/notifications/(\\w+)", req -> changeMessage(s, req, false));
        s.route("GET", "/v1/friend_requests", req -> sendFriendRequest(s, req));
        s.route("POST", "/v1/friend_requests", req -> answerFriendRequest(s, req));
        s.route("GET", "/v1/hidden_senders/(\\w+)", req -> revealSender(s, req));
        s.route("GET", "/v1/(?:cancelled_calls|make_calls)/(\\w+)", req -> callBack(s, req));
    }

    private static JsonObject details(StubServer s, String id) {
        JsonObject profiles = s.data.getAsJsonObject("profiles");
        return profiles != null && profiles.has(id) ? profiles.getAsJsonObject(id) : new JsonObject();
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    private static boolean flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static double rating(StubServer s, String id) {
        JsonObject d = details(s, id);
        return d.has("rating") ? d.get("rating").getAsDouble() : 0;
    }

    private static String encode(String url) {
        return URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    private static String image(StubServer s, String id) {
        return str(details(s, id), "imageUrl", "http://localhost/img/" + id + ".png");
    }

    private static boolean exclusiveFor(StubServer s, JsonObject caller, String id) {
        return flag(details(s, id), "exclusive") && (caller == null || !flag(caller, "vip"));
    }

    private static StubServer.Reply error(int code, String message) {
        return new StubServer.Reply(code, StubServer.message(code, message));
    }

    private static StubServer.Reply signIn() {
        return error(401, "Please sign in");
    }

    private static Object discovers(StubServer s, StubServer.Req req) {
        JsonObject caller = req.user();
        String sort = req.q("sort_by") == null ? "all" : req.q("sort_by");
        String country = req.q("country_code");
        int page = req.q("pagination") == null ? 1 : Integer.parseInt(req.q("pagination"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject u : new ArrayList<>(s.users.values())) {
            String id = u.get("id").getAsString();
            if (caller != null && caller == u) continue;
            if (sort.equals("online") && !flag(u, "online")) continue;
            if (country != null && !country.isEmpty() && !country.equals(str(details(s, id), "country", ""))) continue;
            list.add(u);
        }
        if (sort.equals("new")) list.sort(Comparator.comparing((JsonObject u) -> u.get("id").getAsInt()).reversed());
        if (sort.equals("rated")) {
            list.sort(Comparator.comparing((JsonObject u) -> -rating(s, u.get("id").getAsString())));
        }
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * DISCOVER_PAGE; i >= 0 && i < Math.min(list.size(), page * DISCOVER_PAGE); i++) {
            JsonObject u = list.get(i);
            JsonObject card = new JsonObject();
            card.addProperty("userId", u.get("id").getAsInt());
            card.addProperty("name", u.get("name").getAsString());
            card.addProperty("imageUrl", encode(image(s, u.get("id").getAsString())));
            data.add(card);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.add("data", data);
        return answer;
    }

    private static Object countries(StubServer s) {
        TreeMap<String, String> byName = new TreeMap<>();
        for (String id : new ArrayList<>(s.users.keySet())) {
            JsonObject d = details(s, id);
            if (d.has("country")) byName.put(str(d, "countryName", d.get("country").getAsString()), d.get("country").getAsString());
        }
        JsonArray data = new JsonArray();
        byName.forEach((name, code) -> {
            JsonObject c = new JsonObject();
            c.addProperty("name", name);
            c.addProperty("code", code);
            data.add(c);
        });
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.add("data", data);
        return answer;
    }

    private static Object profile(StubServer s, StubServer.Req req) {
        String id = req.params[0];
        JsonObject u = s.users.get(id);
        if (u == null) return error(404, "No such user");
        JsonObject caller = req.user();
        JsonObject d = details(s, id);
        JsonObject p = new JsonObject();
        // status 1: this profile is for VIP members only, so messaging needs a subscription
        p.addProperty("status", exclusiveFor(s, caller, id) ? 1 : 0);
        p.addProperty("userId", u.get("id").getAsInt());
        p.addProperty("firstName", u.get("name").getAsString());
        p.addProperty("age", num(u, "age"));
        p.addProperty("gender", str(u, "gender", ""));
        p.addProperty("video", num(d, "video"));
        p.addProperty("feedbackScore", (float) rating(s, id));
        p.add("interest", d.has("interests") ? d.get("interests") : new JsonArray());
        p.addProperty("aboutMe", str(d, "aboutMe", ""));
        p.addProperty("caution", str(d, "caution", ""));
        p.addProperty("countryCode", str(d, "country", ""));
        p.addProperty("onlineStatus", d.has("onlineStatus") ? num(d, "onlineStatus") : flag(u, "online") ? 1 : 0);
        p.addProperty("isLive", flag(d, "live") ? 1 : 0);
        p.addProperty("exclusive", flag(d, "exclusive"));
        p.addProperty("following", caller != null && caller.has("following")
                && caller.getAsJsonArray("following").contains(u.get("id")));
        JsonArray photos = new JsonArray();
        photos.add(image(s, id));
        if (d.has("photos")) photos.addAll(d.getAsJsonArray("photos"));
        p.add("imageAry", photos);
        p.addProperty("imageUrl", image(s, id));
        return p;
    }

    private static JsonObject userFields(StubServer s, JsonObject answer, JsonObject u) {
        String id = u.get("id").getAsString();
        answer.addProperty("uid", id);
        answer.addProperty("userId", u.get("id").getAsInt());
        answer.addProperty("imageUrl", image(s, id));
        answer.addProperty("name", u.get("name").getAsString());
        answer.addProperty("cometUid", "comet_" + id);
        return answer;
    }

    /** The profile-status check, and with [send] the message itself (a free message or a coin). */
    private static Object messageCheck(StubServer s, StubServer.Req req, boolean send) {
        JsonObject caller = req.user();
        if (caller == null) return signIn();
        JsonObject u = s.users.get(req.params[0]);
        if (u == null) return error(404, "No such user");
        if (exclusiveFor(s, caller, req.params[0])) {
            return StubServer.message(1, "Become VIP to message " + u.get("name").getAsString());
        }
        if (send && !flag(caller, "vip")) {
            if (num(caller, "messagesUsed") < 5) {
                caller.addProperty("messagesUsed", num(caller, "messagesUsed") + 1);
            } else if (num(caller, "coins") > 0) {
                caller.addProperty("coins", num(caller, "coins") - 1);
            } else {
                return StubServer.message(1, "Get coins or become VIP to send messages");
            }
        }
        if (send) {
            JsonObject m = newMessage(s, caller, u.get("id").getAsString(), 5);
            m.addProperty("text", caller.get("name").getAsString() + " sent you a message");
        }
        return userFields(s, StubServer.message(0, send ? "Message sent" : "OK"), u);
    }

    private static JsonArray recommended(StubServer s, JsonObject caller, String except) {
        JsonArray list = new JsonArray();
        for (JsonObject u : new ArrayList<>(s.users.values())) {
            String id = u.get("id").getAsString();
            if (u == caller || id.equals(except) || !flag(u, "online") || flag(details(s, id), "exclusive")) continue;
            JsonObject partner = new JsonObject();
            partner.addProperty("userId", id);
            partner.addProperty("imageUrl", encode(image(s, id)));
            list.add(partner);
        }
        return list;
    }

    /** Starts a paid call: status 1 (VIP or coins needed), 2 (not available, with others) or the call. */
    private static Object initiateCall(StubServer s, StubServer.Req req) {
        JsonObject caller = req.user();
        if (caller == null) return signIn();
        String id = req.params[0];
        JsonObject u = s.users.get(id);
        if (u == null) return error(404, "No such user");
        if (exclusiveFor(s, caller, id)) return StubServer.message(1, "Become VIP to call this profile");
        if (num(caller, "coins") < CALL_COINS) {
            return StubServer.message(1, "You need at least " + CALL_COINS + " coins for a video call");
        }
        if (!flag(u, "online")) {
            JsonObject answer = StubServer.message(2, u.get("name").getAsString() + " is not available right now");
            answer.add("recommended", recommended(s, caller, id));
            return answer;
        }
        String callId = s.newId();
        String channel = "vc_" + callId;
        JsonObject call = new JsonObject();
        call.addProperty("id", callId);
        call.addProperty("caller", caller.get("id").getAsString());
        call.addProperty("callee", id);
        call.addProperty("channelId", channel);
        call.addProperty("duration", 0);
        call.addProperty("ended", false);
        call.addProperty("failed", false);
        // CallRoutes' table of calls, whose PATCH and /failed requests end this call too.
        s.table("video_calls").add(callId, call);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.addProperty("receiverUid", id);
        answer.addProperty("video_call_id", callId);
        answer.addProperty("name", u.get("name").getAsString());
        answer.addProperty("img", image(s, id));
        answer.addProperty("channelId", channel);
        answer.addProperty("myToken", "token_" + caller.get("id").getAsString() + "_" + channel);
        answer.addProperty("otherUserToken", "token_" + id + "_" + channel);
        return answer;
    }

    private static Object follow(StubServer s, StubServer.Req req, String id, boolean follow) {
        JsonObject caller = req.user();
        if (caller == null) return signIn();
        JsonObject u = id == null ? null : s.users.get(id);
        if (u == null) return error(404, "No such user");
        if (!caller.has("following")) caller.add("following", new JsonArray());
        JsonArray following = caller.getAsJsonArray("following");
        following.remove(u.get("id"));
        if (follow) following.add(u.get("id"));
        String name = u.get("name").getAsString();
        return StubServer.message(0, follow ? "You are following " + name : "You no longer follow " + name);
    }

    private static Object report(StubServer s, StubServer.Req req) {
        JsonObject caller = req.user();
        if (caller == null) return signIn();
        String reason = req.q("reason_name");
        String comments = req.q("comments");
        if ((reason == null || reason.isEmpty()) && (comments == null || comments.isEmpty())) {
            return error(422, "Choose a reason or write one");
        }
        if (s.users.get(String.valueOf(req.q("reported_about_user_id"))) == null) return error(404, "No such user");
        JsonObject r = new JsonObject();
        r.addProperty("by", caller.get("id").getAsString());
        r.addProperty("about", req.q("reported_about_user_id"));
        r.addProperty("reason", reason);
        r.addProperty("comments", comments);
        if (!s.data.has("reports")) s.data.add("reports", new JsonArray());
        s.data.getAsJsonArray("reports").add(r);
        return StubServer.message(0, "Thanks, we will look into this profile");
    }

    private static JsonArray allMessages(StubServer s) {
        if (!s.data.has("messages")) s.data.add("messages", new JsonArray());
        return s.data.getAsJsonArray("messages");
    }

    private static JsonObject newMessage(StubServer s, JsonObject from, String to, int type) {
        JsonObject m = new JsonObject();
        m.addProperty("id", Integer.parseInt(s.newId()));
        m.addProperty("to", to);
        m.addProperty("userId", from.get("id").getAsInt());
        m.addProperty("type", type);
        m.addProperty("message", "");
        m.addProperty("timeAt", "now");
        allMessages(s).add(m);
        return m;
    }

    /** The caller's messages, newest first, a page at a time. */
    private static Object messages(StubServer s, StubServer.Req req) {
        JsonObject caller = req.user();
        if (caller == null) return signIn();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : allMessages(s)) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("to").getAsString().equals(caller.get("id").getAsString())) mine.add(m);
        }
        mine.sort(Comparator.comparing((JsonObject m) -> -m.get("id").getAsInt()));
        int page = req.q("page") == null ? 1 : Integer.parseInt(req.q("page"));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * MESSAGES_PAGE; i >= 0 && i < Math.min(mine.size(), page * MESSAGES_PAGE); i++) {
            JsonObject m = mine.get(i).deepCopy();
            String from = m.get("userId").getAsString();
            JsonObject sender = s.users.get(from);
            m.addProperty("name", sender == null ? "" : sender.get("name").getAsString());
            m.addProperty("imageUrl", encode(image(s, from)));
            boolean read = flag(m, "isRead");
            m.addProperty("isRead", read);
            m.addProperty("unreadCount", read ? 0 : 1);
            m.remove("to");
            out.add(m);
        }
        JsonObject answer = new JsonObject();
        answer.add("messages", out);
        return answer;
    }

    private static JsonObject findMessage(StubServer s, JsonObject caller, String key, String value) {
        for (JsonElement e : allMessages(s)) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("to").getAsString().equals(caller.get("id").getAsString())
                    && m.has(key) && m.get(key).getAsString().equals(value)) return m;
        }
        return null;
    }

    private static Object changeMessage(StubServer s, StubServer.Req req, boolean delete) {
        JsonObject caller = req.user();
        if (caller == null) return signIn();
        JsonObject m = findMessage(s, caller, "id", req.params[0]);
        if (m == null) return error(404, "No such message");
        if (delete) {
            allMessages(s).remove(m);
            return StubServer.message(0, "Message deleted");
        }
        m.addProperty("isRead", true);
        return StubServer.message(0, "Message read");
    }

    private static Object sendFriendRequest(StubServer s, StubServer.Req req) {
        JsonObject caller = req.user();
        if (caller == null) return signIn();
        String friend = req.q("friend_id");
        if (friend == null || s.users.get(friend) == null) return error(404, "No such user");
        JsonObject m = newMessage(s, caller, friend, 2);
        m.addProperty("text", caller.get("name").getAsString() + " sent you a friend request");
        return StubServer.message(0, "Friend request sent");
    }

    private static Object answerFriendRequest(StubServer s, StubServer.Req req) {
        JsonObject caller = req.user();
        if (caller == null) return signIn();
        String friend = String.valueOf(req.q("friend_id"));
        String action = String.valueOf(req.q("user_action"));
        JsonObject request = null;
        for (JsonElement e : allMessages(s)) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("to").getAsString().equals(caller.get("id").getAsString())
                    && m.get("type").getAsInt() == 2 && m.get("userId").getAsString().equals(friend)) request = m;
        }
        if (request == null || !(action.equals("accept") || action.equals("reject"))) {
            return error(404, "No such friend request");
        }
        allMessages(s).remove(request);
        if (action.equals("reject")) return StubServer.message(0, "Friend request rejected");
        JsonObject other = s.users.get(friend);
        for (JsonObject[] pair : new JsonObject[][]{{caller, other}, {other, caller}}) {
            if (!pair[0].has("friends")) pair[0].add("friends", new JsonArray());
            pair[0].getAsJsonArray("friends").add(pair[1].get("id"));
        }
        JsonObject note = newMessage(s, caller, friend, 5);
        note.addProperty("message", caller.get("name").getAsString() + " accepted your friend request");
        return StubServer.message(0, "Friend request accepted");
    }

    /** The paid reveal of a hidden sender: status 1 with too few coins, else the sender. */
    private static Object revealSender(StubServer s, StubServer.Req req) {
        JsonObject caller = req.user();
        if (caller == null) return signIn();
        JsonObject u = s.users.get(req.params[0]);
        if (u == null) return error(404, "No such user");
        JsonObject answer = new JsonObject();
        if (num(caller, "coins") < REVEAL_COINS) {
            answer.addProperty("status", 1);
            answer.addProperty("type", 6);
            return answer;
        }
        caller.addProperty("coins", num(caller, "coins") - REVEAL_COINS);
        for (JsonElement e : allMessages(s)) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("to").getAsString().equals(caller.get("id").getAsString()) && m.get("type").getAsInt() == 6
                    && m.get("userId").getAsString().equals(req.params[0])) m.addProperty("type", 5);
        }
        answer.addProperty("status", 0);
        answer.addProperty("type", 5);
        answer.addProperty("name", u.get("name").getAsString());
        answer.addProperty("imageUrl", encode(image(s, req.params[0])));
        return answer;
    }

    /** Calling back a cancelled or incoming call: status 1 with too few coins, else the caller. */
    private static Object callBack(StubServer s, StubServer.Req req) {
        JsonObject caller = req.user();
        if (caller == null) return signIn();
        String id = req.params[0];
        JsonObject u = s.users.get(id);
        if (u == null) {
            JsonObject m = findMessage(s, caller, "incomingId", id);
            u = m == null ? null : s.users.get(m.get("userId").getAsString());
        }
        if (u == null) return error(404, "No such call");
        if (num(caller, "coins") < CALL_COINS) {
            return StubServer.message(1, "You need at least " + CALL_COINS + " coins to call back");
        }
        return userFields(s, StubServer.message(0, "OK"), u);
    }
}
