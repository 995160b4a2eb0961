/*
 * Answers the app's sign-in, home, profile, location, referrer, offer and invite requests from the
 * users, sessions and data held in memory by StubServer. Each call to a sign-in route issues a new
 * "tok-" session token for the matched or newly created user.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.StubServer.str;

/**
 * Sign-in, the home screen's data and the user's own profile: guest, Google, Facebook and email-OTP
 * sign-ins, the user home, genders and interests, profile read/update/photo, location, the install
 * referrer report, offers and invite codes.
 */
final class SignInRoutes {
    static final String[] GENDERS = {"Male", "Female", "Other"};
    static final String[] INTERESTS = {"Music", "Movies", "Travel", "Sports", "Cooking", "Gaming", "Books", "Dance"};
    private static final Random RANDOM = new Random();

    private SignInRoutes() {
    }

    static void register(StubServer s) {
        // Guest, step 1: a new guest id and name.
        s.route("GET", "/v1/logins", req -> {
            String uid = "guest-" + s.newId();
            JsonObject o = new JsonObject();
            o.addProperty("uid", uid);
            o.addProperty("name", "Guest " + uid.substring(6));
            o.addProperty("status", 1);
            return o;
        });
        // Guest (is_guest=1) and Google sign-in.
        s.route("POST", "/", req -> signIn(s, req, "1".equals(req.q("is_guest")) ? "guest" : req.q("source")));
        s.route("POST", "/v1/social_logins", req -> signIn(s, req, "facebook"));
        // Email sign-in with the OTP issued for otp_id.
        s.route("POST", "/v1/logins", req -> {
            JsonObject issued = otps(s).getAsJsonObject(String.valueOf(req.q("otp_id")));
            if (issued == null || !issued.get("email").getAsString().equalsIgnoreCase(String.valueOf(req.q("email")))
                    || !issued.get("otp").getAsString().equals(req.q("inp_otp"))) {
                JsonObject o = new JsonObject();
                o.addProperty("message", "Wrong OTP, please try again");
                o.addProperty("token", "");
                return o;
            }
            otps(s).remove(req.q("otp_id"));
            JsonObject o = signIn(s, req, "email");
            o.addProperty("message", "Signed in");
            return o;
        });
        s.route("GET", "/v1/verify_otps/user", req -> {
            String email = req.q("email");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return new StubServer.Reply(400, StubServer.message(1, "Invalid email"));
            }
            String id = s.newId();
            JsonObject issued = new JsonObject();
            issued.addProperty("email", email);
            // The six-digit code is only stored in the in-memory otps table, and nothing is
            // delivered by email even though the reply says it was sent, so a test has to read the
            // code from data.
            issued.addProperty("otp", newOtp());
            otps(s).add(id, issued);
            JsonObject o = StubServer.message(0, "OTP sent to " + email);
            o.addProperty("id", Long.parseLong(id));
            return o;
        });
        s.route("GET", "/v1/resend_otp", req -> {
            JsonObject issued = otps(s).getAsJsonObject(String.valueOf(req.q("id")));
            if (issued == null) return new StubServer.Reply(400, StubServer.message(1, "Unknown OTP request"));
            issued.addProperty("otp", newOtp());
            return StubServer.message(0, "OTP sent again to " + issued.get("email").getAsString());
        });

        s.route("GET", "/v1/user_homes", req -> {
            JsonObject user = req.user();
            if (user == null) return StubServer.unauthorized();
            if (req.q("token") != null) user.addProperty("fcmToken", req.q("token"));
            return userHome(user);
        });
        s.route("GET", "/v1/genders", req -> named("genders", GENDERS));
        s.route("GET", "/v1/interests", req -> named("interests", INTERESTS));
        s.route("PATCH", "/v1/user_interests", req -> {
            JsonObject user = req.user();
            if (user == null) return StubServer.unauthorized();
            user.addProperty("interests", req.q("interests"));
            user.addProperty("customInterests", req.q("custom"));
            return StubServer.message(0, "ok");
        });

        s.route("GET", "/v1/profiles", req -> {
            JsonObject user = req.user();
            if (user == null) return StubServer.unauthorized();
            return profile(user);
        });
        s.route("PATCH", "/v1/profiles", req -> {
            JsonObject user = req.user();
            if (user == null) return StubServer.unauthorized();
            if ("1".equals(req.q("remove"))) {
                user.remove("image");
                return StubServer.message(0, "success");
            }
            String gender = req.q("gender");
            if (gender != null && gender.matches("\\d+")) {
                int n = Integer.parseInt(gender);
                if (n < 1 || n > GENDERS.length) return StubServer.message(1, "Unknown gender");
                gender = GENDERS[n - 1];
            }
            set(user, "gender", gender);
            set(user, "firstName", req.q("first_name"));
            set(user, "lastName", req.q("last_name"));
            set(user, "email", req.q("email"));
            set(user, "dob", req.q("dob"));
            set(user, "bio", req.q("bio"));
            if (user.has("firstName")) {
                user.addProperty("name", (str(user, "firstName") + " " + str(user, "lastName")).trim());
            }
            return StubServer.message(0, "success");
        });
        s.route("POST", "/v1/profiles/image", req -> {
            JsonObject user = req.user();
            if (user == null) return StubServer.unauthorized();
            Matcher m = Pattern.compile("name=\"image\"; filename=\"([^\"]+)\"").matcher(req.body);
            if (!m.find()) return new StubServer.Reply(400, StubServer.message(1, "No image"));
            user.addProperty("image", "http://localhost:" + s.port + "/uploads/" + user.get("id").getAsString() + "/" + m.group(1));
            return StubServer.message(0, "Image uploaded");
        });

        s.route("POST", "/v1/user_location_details", req -> {
            JsonObject user = req.user();
            if (user == null) return StubServer.unauthorized();
            JsonObject location = new JsonObject();
            for (String key : new String[]{"country_code", "postal_code", "country_name", "locality", "sub_locality",
                    "admin_area", "subadmin_area", "latitude", "longitude"}) {
                location.addProperty(key, req.q(key));
            }
            user.add("location", location);
            return StubServer.message(0, "Location saved");
        });
        s.route("POST", "/v1/edrkyt", req -> {
            JsonObject referrer = req.json();
            if (!referrer.has("referrerUrl")) return new StubServer.Reply(400, StubServer.message(1, "No referrer"));
            s.data.add("installReferrer", referrer);
            return StubServer.message(0, "ok");
        });
        s.route("GET", "/v1/offers", req -> {
            int page = req.q("pagination") == null ? 1 : Integer.parseInt(req.q("pagination"));
            JsonArray offers = new JsonArray();
            for (int i = (page - 1) * 10; i < Math.min(page * 10, INTERESTS.length); i++) {
                JsonObject o = new JsonObject();
                o.addProperty("id", i + 1);
                o.addProperty("title", "Earn " + (i + 1) * 10 + " coins");
                o.addProperty("description", "Try an app about " + INTERESTS[i].toLowerCase());
                offers.add(o);
            }
            return offers;
        });
        s.route("POST", "/v1/update_invite_code", req -> {
            JsonObject user = req.user();
            if (user == null) return StubServer.unauthorized();
            JsonObject inviter = s.users.get(String.valueOf(req.q("invite_code")));
            if (inviter == null || inviter == user) return new StubServer.Reply(400, StubServer.message(1, "Invalid invite code"));
            user.addProperty("invitedBy", req.q("invite_code"));
            return StubServer.message(0, "Invite code applied");
        });
    }

    /**
     * Signs in from the query: finds the user by provider uid or email (a guest_token naming a
     * guest makes that guest the account), else creates one. A new profile is sent to "Info".
     */
    private static JsonObject signIn(StubServer s, StubServer.Req req, String source) {
        String uid = req.q("uid");
        String email = req.q("email");
        JsonObject user = null;
        synchronized (s.users) {
            for (JsonObject u : s.users.values()) {
                if (uid != null && !uid.isEmpty() && uid.equals(str(u, "providerUid"))
                        || !"guest".equals(source) && email != null && !email.isEmpty() && !"null".equals(email)
                        && email.equalsIgnoreCase(str(u, "email"))) {
                    user = u;
                }
            }
        }
        JsonObject guest = s.users.get(String.valueOf(req.q("guest_token")));
        if (user == null && guest != null && guest.has("isGuest") && guest.get("isGuest").getAsBoolean()) user = guest;
        boolean created = user == null;
        if (created) {
            user = new JsonObject();
            String id = s.newId();
            user.addProperty("id", id);
            user.addProperty("coins", 20);
            user.addProperty("vip", false);
            user.addProperty("online", true);
            s.users.put(id, user);
        }
        user.addProperty("providerUid", uid);
        user.addProperty("source", source);
        user.addProperty("isGuest", "guest".equals(source));
        set(user, "email", "null".equals(email) ? null : email);
        set(user, "firstName", nonNull(req.q("first_name")));
        set(user, "lastName", nonNull(req.q("last_name")));
        set(user, "image", nonNull(req.q("image")));
        if (!user.has("name")) user.addProperty("name", created && "guest".equals(source) ? "Guest " + user.get("id").getAsString()
                : (str(user, "firstName") + " " + str(user, "lastName")).trim());
        String token = "tok-" + s.newId();
        s.sessions.put(token, user.get("id").getAsString());
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("myId", user.get("id").getAsString());
        o.addProperty("currency", "INR");
        o.addProperty("redirect", created || !user.has("dob") ? "Info" : "Home");
        o.addProperty("userType", "guest".equals(source) ? "0" : "1");
        return o;
    }

    private static JsonObject userHome(JsonObject user) {
        boolean vip = user.has("vip") && user.get("vip").getAsBoolean();
        boolean guest = user.has("isGuest") && user.get("isGuest").getAsBoolean();
        int coins = user.has("coins") ? user.get("coins").getAsInt() : 0;
        JsonObject o = new JsonObject();
        o.addProperty("userId", user.get("id").getAsString());
        o.addProperty("name", str(user, "name"));
        o.addProperty("image", user.has("image") ? URLEncoder.encode(str(user, "image"), StandardCharsets.UTF_8) : null);
        o.addProperty("coin", coins);
        o.addProperty("coinPerMessage", 1);
        if (!vip) {
            int used = user.has("messagesUsed") ? user.get("messagesUsed").getAsInt() : 0;
            o.addProperty("totalMessage", 5);
            o.addProperty("message", Math.max(0, 5 - used));
        }
        o.addProperty("isGuest", guest);
        o.addProperty("planName", vip ? "Vip" : "Free");
        o.addProperty("vip", vip);
        o.addProperty("premium", vip);
        o.addProperty("showPopup", guest);
        o.addProperty("popup", guest ? "Sign in to keep your coins and chats" : null);
        o.addProperty("userType", guest ? "0" : "1");
        o.addProperty("offerTab", !vip);
        o.addProperty("caution", coins < 50 ? "Your coins are running low: buy coins to keep calling." : null);
        if (!vip) {
            o.addProperty("freecoinHeading", "Free coins");
            o.addProperty("freecoinDescription", "Complete offers to earn coins.");
            o.addProperty("freecoinDisclaimer", "Coins are added after the offer is confirmed.");
        }
        o.addProperty("totalPurchases", 0);
        o.addProperty("purchasesValue", 0);
        o.addProperty("promoCoinsReceived", 0);
        o.addProperty("promoCoinsUsed", 0);
        return o;
    }

    private static JsonObject profile(JsonObject user) {
        JsonObject o = new JsonObject();
        o.addProperty("firstName", str(user, "firstName"));
        o.addProperty("lastName", str(user, "lastName"));
        o.addProperty("email", user.has("email") ? str(user, "email") : null);
        o.addProperty("gender", user.has("gender") ? str(user, "gender") : null);
        o.addProperty("dob", user.has("dob") ? str(user, "dob") : null);
        o.addProperty("bio", user.has("bio") ? str(user, "bio") : null);
        o.addProperty("image", user.has("image") ? URLEncoder.encode(str(user, "image"), StandardCharsets.UTF_8) : null);
        o.addProperty("isGuest", user.has("isGuest") && user.get("isGuest").getAsBoolean());
        return o;
    }

    private static JsonObject named(String key, String[] names) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < names.length; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("id", i + 1);
            o.addProperty("name", names[i]);
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.add(key, a);
        return o;
    }

    /** The OTPs issued, by id: {email, otp}. */
    private static JsonObject otps(StubServer s) {
        if (!s.data.has("otps")) s.data.add("otps", new JsonObject());
        return s.data.getAsJsonObject("otps");
    }

    private static String newOtp() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    private static String nonNull(String value) {
        return value == null || value.isEmpty() || "null".equals(value) ? null : value;
    }

    private static void set(JsonObject o, String key, String value) {
        if (value != null) o.addProperty(key, value);
    }
}
