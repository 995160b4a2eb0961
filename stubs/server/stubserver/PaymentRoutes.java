package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static stubserver.StubServer.str;

/**
 * Coins, VIP plans and payments: the plan list, Play purchases sent for verification, and
 * payment links (a receipt that stays pending until its pay page is opened, which settles it).
 * A settled payment credits the plan to the user: its coins, or VIP for a subscription.
 */
final class PaymentRoutes {
    private PaymentRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/saas_plans", req -> {
            JsonObject plans = s.data.getAsJsonObject("plans").deepCopy();
            JsonObject user = req.user();
            for (JsonElement group : plans.getAsJsonArray("data")) {
                for (JsonElement p : group.getAsJsonObject().getAsJsonArray("plan")) {
                    JsonObject plan = p.getAsJsonObject();
                    plan.addProperty("is_subscribed", user != null && user.has("vip_plan")
                            && user.get("vip_plan").getAsInt() == plan.get("id").getAsInt());
                }
            }
            return plans;
        });

        s.route("POST", "/v1/payment/initiate_rzr", req -> {
            JsonObject user = req.user();
            if (user == null) return StubServer.message(2, "Please sign in to buy");
            JsonObject plan = req.q("id") == null ? null : plan(s, Integer.parseInt(req.q("id")), null);
            if (plan == null) return StubServer.message(2, "This plan is not available");
            JsonObject receipt = new JsonObject();
            String id = "rcpt_" + s.newId();
            receipt.addProperty("receiptId", id);
            receipt.addProperty("user", user.get("id").getAsString());
            receipt.addProperty("plan", plan.get("id").getAsInt());
            receipt.addProperty("mode", req.q("mode"));
            receipt.addProperty("purchaseSource", req.q("paytype"));
            receipt.addProperty("status", 1);
            s.table("receipts").add(id, receipt);
            JsonObject answer = StubServer.message(1, "Complete the payment on the payment page");
            answer.addProperty("receiptId", id);
            answer.addProperty("link", "http://" + req.header("Host") + "/v1/payment/pay/" + id);
            return answer;
        });

        // The payment page: opening it pays; with result=fail the payment is declined.
        s.route("GET", "/v1/payment/pay/([^/]+)", req -> {
            JsonObject receipt = s.table("receipts").getAsJsonObject(req.params[0]);
            if (receipt == null) return new StubServer.Reply(404, StubServer.message(2, "Receipt not found"));
            if (receipt.get("status").getAsInt() == 1) {
                boolean paid = !"fail".equals(req.q("result"));
                receipt.addProperty("status", paid ? 0 : 2);
                if (paid) credit(s, s.users.get(receipt.get("user").getAsString()), plan(s, receipt.get("plan").getAsInt(), null));
            }
            return StubServer.message(receipt.get("status").getAsInt(), statusMessage(s, receipt));
        });

        s.route("GET", "/v1/payment/status_rzr", req -> {
            JsonObject receipt = req.q("receiptId") == null ? null : s.table("receipts").getAsJsonObject(req.q("receiptId"));
            if (receipt == null) return StubServer.message(2, "Receipt not found");
            JsonObject plan = plan(s, receipt.get("plan").getAsInt(), null);
            JsonObject answer = StubServer.message(receipt.get("status").getAsInt(), statusMessage(s, receipt));
            answer.addProperty("purchaseSource", receipt.get("purchaseSource").getAsString());
            answer.addProperty("sku", plan.get("sku").getAsString());
            answer.addProperty("purchaseAmount", plan.get("price").getAsDouble());
            answer.addProperty("currency", s.data.getAsJsonObject("plans").get("currency").getAsString());
            return answer;
        });

        s.route("POST", "/v1/payment/verify", req -> {
            JsonObject user = req.user();
            if (user == null) return new StubServer.Reply(401, answer("2", "Please sign in"));
            JsonObject body = req.json();
            String token = str(body, "purchaseToken", null);
            JsonObject plan = plan(s, body.has("planId") ? body.get("planId").getAsInt() : -1, str(body, "sku", null));
            if (token == null || token.isEmpty() || plan == null) return new StubServer.Reply(400, answer("2", "Unknown purchase"));
            JsonObject purchases = s.table("purchases");
            JsonObject known = purchases.getAsJsonObject(token);
            if (known != null && known.get("credited").getAsBoolean()) return answer("2", "This purchase was already verified");
            boolean pending = body.has("purchaseState") && body.get("purchaseState").getAsInt() == 2;
            JsonObject purchase = body.deepCopy();
            purchase.addProperty("user", user.get("id").getAsString());
            purchase.addProperty("credited", !pending);
            purchases.add(token, purchase);
            if (pending) return answer("1", "Your payment is pending. The plan is added once it completes.");
            credit(s, user, plan);
            return answer("0", credited(plan));
        });

        s.route("POST", "/v1/payment/reverify", req -> {
            JsonObject purchase = s.table("purchases").getAsJsonObject(str(req.json(), "purchaseToken", null));
            if (purchase == null) return StubServer.message(2, "Purchase not found");
            return purchase.get("credited").getAsBoolean() ? StubServer.message(0, "Purchase verified")
                    : StubServer.message(1, "Purchase pending");
        });
    }

    /** The plan with this id, or else with this SKU; null if none. */
    static JsonObject plan(StubServer s, int id, String sku) {
        for (JsonElement group : s.data.getAsJsonObject("plans").getAsJsonArray("data")) {
            for (JsonElement p : group.getAsJsonObject().getAsJsonArray("plan")) {
                JsonObject plan = p.getAsJsonObject();
                if (plan.get("id").getAsInt() == id || (sku != null && sku.equals(plan.get("sku").getAsString()))) return plan;
            }
        }
        return null;
    }

    private static void credit(StubServer s, JsonObject user, JsonObject plan) {
        if ("subs".equals(plan.get("sku_type").getAsString())) {
            user.addProperty("vip", true);
            user.addProperty("vip_plan", plan.get("id").getAsInt());
        } else {
            user.addProperty("coins", user.get("coins").getAsInt() + plan.get("coins").getAsInt());
        }
    }

    private static String credited(JsonObject plan) {
        return "subs".equals(plan.get("sku_type").getAsString()) ? "VIP is active"
                : plan.get("coins").getAsInt() + " coins added";
    }

    private static String statusMessage(StubServer s, JsonObject receipt) {
        switch (receipt.get("status").getAsInt()) {
            case 0:
                return "Payment received: " + credited(plan(s, receipt.get("plan").getAsInt(), null));
            case 2:
                return "The payment was declined";
            default:
                return "Waiting for your payment";
        }
    }

    /** The verify answer: its status is a string. */
    private static JsonObject answer(String status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }
}
