package com.facebook;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK's GraphResponse (facebook-login): the JSON the Graph API answered. */
public class GraphResponse {
    private final JSONObject json;

    public GraphResponse(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJSONObject() {
        return json;
    }
}
