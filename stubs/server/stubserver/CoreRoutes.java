package stubserver;

import com.google.gson.JsonObject;

/** Requests every part of the app shares: the user's online status. */
final class CoreRoutes {
    private CoreRoutes() {
    }

    static void register(StubServer s) {
        s.route("POST", "/v1/status", req -> {
            JsonObject user = req.user();
            if (user == null) return StubServer.unauthorized();
            user.addProperty("online", "1".equals(req.q("status")));
            return StubServer.message(0, "Status updated");
        });
    }
}
