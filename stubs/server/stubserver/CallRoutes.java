package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import static stubserver.StubServer.str;
import static stubserver.StubServer.unauthorized;

/**
 * Video calls, random calls, gifts and ratings. Calls cost the caller "call_rate" coins a started
 * minute (seed), charged when the call ends; a user in an unended call is busy. State lives in
 * {@code data} ("video_calls", "random_calls", "gift_purchases", "user_reactions"), so reset()
 * clears it.
 */
final class CallRoutes {
    private CallRoutes() {
    }

    private static int coins(JsonObject user) {
        return user.has("coins") ? user.get("coins").getAsInt() : 0;
    }

    private static int rate(StubServer s) {
        return s.data.has("call_rate") ? s.data.get("call_rate").getAsInt() : 0;
    }

    private static String cometId(String userId) {
        return "comet_" + userId;
    }

    private static boolean busy(StubServer s, String userId) {
        for (Map.Entry<String, JsonElement> e : s.table("video_calls").entrySet()) {
            JsonObject call = e.getValue().getAsJsonObject();
            if (!call.get("ended").getAsBoolean()
                    && (userId.equals(str(call, "caller")) || userId.equals(str(call, "callee")))) {
                return true;
            }
        }
        return false;
    }

    /** Gender wanted by call_type: 0 anyone, 1 female, 2 male. */
    private static boolean wants(int callType, JsonObject user) {
        return callType == 0 || (callType == 1 ? "Female" : "Male").equalsIgnoreCase(str(user, "gender"));
    }

    static void register(StubServer s) {
        // Initiate a call to {id}: 1 with a message when the caller's coins do not cover a minute,
        // 2 when the callee is busy, otherwise the new call.
        s.route("GET", "/v1/video_calls/initiate/([^/]+)", req -> {
            JsonObject caller = req.user();
            if (caller == null) return unauthorized();
            JsonObject callee = s.users.get(req.params[0]);
            if (callee == null) return StubServer.message(1, "This user does not exist");
            if (coins(caller) < rate(s)) {
                return StubServer.message(1, "You need at least " + rate(s) + " coins to call");
            }
            if (busy(s, req.params[0])) return StubServer.message(2, str(callee, "name") + " is on another call");
            String id = s.newId();
            JsonObject call = new JsonObject();
            call.addProperty("id", id);
            call.addProperty("caller", str(caller, "id"));
            call.addProperty("callee", str(callee, "id"));
            call.addProperty("channelId", "call_" + id);
            call.addProperty("duration", 0);
            call.addProperty("ended", false);
            call.addProperty("failed", false);
            s.table("video_calls").add(id, call);
            return callAnswer(call, caller, callee);
        });

        s.route("GET", "/v1/video_calls/([^/]+)", req -> {
            if (req.user() == null) return unauthorized();
            JsonObject call = s.table("video_calls").getAsJsonObject(req.params[0]);
            if (call == null) return new StubServer.Reply(404, StubServer.message(1, "No such call"));
            return callAnswer(call, s.users.get(str(call, "caller")), s.users.get(str(call, "callee")));
        });

        // The call's duration (seconds). call_end=1 ends the call and charges the caller for the
        // started minutes; while it runs, 2 answers that the caller's coins do not cover the next
        // minute.
        s.route("PATCH", "/v1/video_calls/([^/]+)", req -> {
            if (req.user() == null) return unauthorized();
            JsonObject call = s.table("video_calls").getAsJsonObject(req.params[0]);
            if (call == null) return new StubServer.Reply(404, StubServer.message(1, "No such call"));
            long duration = Long.parseLong(req.q("duration") == null ? "0" : req.q("duration"));
            JsonObject caller = s.users.get(str(call, "caller"));
            int cost = (int) ((duration + 59) / 60) * rate(s);
            if (call.get("ended").getAsBoolean()) return StubServer.message(0, "Call already ended");
            call.addProperty("duration", duration);
            if ("1".equals(req.q("call_end"))) {
                call.addProperty("ended", true);
                caller.addProperty("coins", Math.max(0, coins(caller) - cost));
                return StubServer.message(0, "Call ended");
            }
            if (coins(caller) < cost + rate(s)) return StubServer.message(2, "Your coins are used up");
            return StubServer.message(0, "Call updated");
        });

        s.route("GET", "/v1/video_calls/([^/]+)/failed", req -> {
            if (req.user() == null) return unauthorized();
            JsonObject call = s.table("video_calls").getAsJsonObject(req.params[0]);
            if (call == null) return new StubServer.Reply(404, StubServer.message(1, "No such call"));
            call.addProperty("ended", true);
            call.addProperty("failed", true);
            return StubServer.message(0, "Call marked as failed");
        });

        // Random call search: a waiting user who fits (both ways) is matched at once; otherwise
        // the caller waits. A gender filter (call_type 1 female, 2 male) is for VIP users.
        s.route("GET", "/v1/random_calls", req -> {
            JsonObject user = req.user();
            if (user == null) return unauthorized();
            int callType = Integer.parseInt(req.q("call_type") == null ? "0" : req.q("call_type"));
            if (callType != 0 && !(user.has("vip") && user.get("vip").getAsBoolean())) {
                return StubServer.message(2, "Choosing a gender is for VIP members");
            }
            JsonObject searches = s.table("random_calls");
            String userId = str(user, "id");
            JsonObject partnerSearch = null;
            for (Map.Entry<String, JsonElement> e : searches.entrySet()) {
                JsonObject other = e.getValue().getAsJsonObject();
                if (userId.equals(str(other, "userId")) && !other.has("partner")) other.addProperty("cancelled", true);
            }
            for (Map.Entry<String, JsonElement> e : searches.entrySet()) {
                JsonObject other = e.getValue().getAsJsonObject();
                JsonObject otherUser = s.users.get(str(other, "userId"));
                if (partnerSearch == null && !other.has("partner") && !other.has("cancelled")
                        && !userId.equals(str(other, "userId")) && otherUser != null
                        && wants(callType, otherUser) && wants(other.get("callType").getAsInt(), user)) {
                    partnerSearch = other;
                }
            }
            String id = s.newId();
            JsonObject search = new JsonObject();
            search.addProperty("id", id);
            search.addProperty("userId", userId);
            search.addProperty("callType", callType);
            if (partnerSearch != null) {
                String channel = "random_" + id;
                search.addProperty("partner", str(partnerSearch, "userId"));
                search.addProperty("channelId", channel);
                partnerSearch.addProperty("partner", userId);
                partnerSearch.addProperty("channelId", channel);
            }
            searches.add(id, search);
            JsonObject answer = StubServer.message(0, partnerSearch == null ? "Searching" : "Matched");
            answer.addProperty("randomCallId", id);
            return answer;
        });

        s.route("GET", "/v1/random_calls/([^/]+)", req -> {
            JsonObject user = req.user();
            if (user == null) return unauthorized();
            JsonObject search = s.table("random_calls").getAsJsonObject(req.params[0]);
            if (search == null) return new StubServer.Reply(404, StubServer.message(1, "No such search"));
            if (!search.has("partner")) {
                // Still searching: the online users who are not in a call are recommended.
                JsonObject answer = StubServer.message(1, "Searching");
                JsonArray recommended = new JsonArray();
                for (JsonObject other : s.users.values()) {
                    String id = str(other, "id");
                    if (!id.equals(str(user, "id")) && other.has("online") && other.get("online").getAsBoolean()
                            && !busy(s, id)) {
                        JsonObject info = new JsonObject();
                        info.addProperty("userId", id);
                        info.addProperty("name", str(other, "name"));
                        info.addProperty("imageUrl", str(other, "img"));
                        recommended.add(info);
                    }
                }
                answer.add("recommended", recommended);
                return answer;
            }
            JsonObject partner = s.users.get(str(search, "partner"));
            JsonObject answer = StubServer.message(0, "Matched");
            answer.addProperty("channelId", str(search, "channelId"));
            answer.addProperty("token", "rtc-" + str(search, "channelId") + "-" + str(user, "id"));
            answer.addProperty("name", str(partner, "name"));
            answer.addProperty("userId", str(partner, "id"));
            answer.addProperty("cometUid", cometId(str(partner, "id")));
            return answer;
        });

        s.route("GET", "/v1/gifts", req -> {
            if (req.user() == null) return unauthorized();
            return s.data.getAsJsonArray("gifts");
        });

        // Buys gift_id for receiver_id: 2 when the buyer's coins are short.
        s.route("POST", "/v1/gifts/purchase", req -> {
            JsonObject user = req.user();
            if (user == null) return unauthorized();
            JsonObject gift = null;
            for (JsonElement g : s.data.getAsJsonArray("gifts")) {
                if (g.getAsJsonObject().get("id").getAsString().equals(req.q("gift_id"))) gift = g.getAsJsonObject();
            }
            if (gift == null) return StubServer.message(1, "This gift does not exist");
            if (s.users.get(req.q("receiver_id")) == null) return StubServer.message(1, "This user does not exist");
            int price = gift.get("coins").getAsInt();
            if (coins(user) < price) return StubServer.message(2, "You do not have enough coins for this gift");
            user.addProperty("coins", coins(user) - price);
            if (!s.data.has("gift_purchases")) s.data.add("gift_purchases", new JsonArray());
            JsonObject purchase = new JsonObject();
            purchase.addProperty("giftId", gift.get("id").getAsInt());
            purchase.addProperty("from", str(user, "id"));
            purchase.addProperty("to", req.q("receiver_id"));
            s.data.getAsJsonArray("gift_purchases").add(purchase);
            return StubServer.message(0, "Gift bought");
        });

        // A rating (1 to 5) with an optional comment.
        s.route("POST", "/v1/user_reactions", req -> {
            JsonObject user = req.user();
            if (user == null) return unauthorized();
            JsonObject reaction = req.json();
            float rating = reaction.has("rating") ? reaction.get("rating").getAsFloat() : 0;
            if (rating < 1 || rating > 5) return StubServer.message(1, "Please choose 1 to 5 stars");
            reaction.addProperty("userId", str(user, "id"));
            if (!s.data.has("user_reactions")) s.data.add("user_reactions", new JsonArray());
            s.data.getAsJsonArray("user_reactions").add(reaction);
            return StubServer.message(0, "Thank you for your feedback");
        });
    }

    private static JsonObject callAnswer(JsonObject call, JsonObject caller, JsonObject callee) {
        JsonObject answer = StubServer.message(0, "Call started");
        answer.addProperty("receiverUid", cometId(str(callee, "id")));
        answer.addProperty("video_call_id", str(call, "id"));
        answer.addProperty("videoCallId", str(call, "id"));
        answer.addProperty("name", str(callee, "name"));
        answer.addProperty("img", str(callee, "img"));
        answer.addProperty("channelId", str(call, "channelId"));
        answer.addProperty("myToken", "rtc-" + str(call, "channelId") + "-" + str(caller, "id"));
        answer.addProperty("otherUserToken", "rtc-" + str(call, "channelId") + "-" + str(callee, "id"));
        answer.addProperty("userStatus", callee.has("online") && callee.get("online").getAsBoolean() ? "1" : "0");
        return answer;
    }
}
