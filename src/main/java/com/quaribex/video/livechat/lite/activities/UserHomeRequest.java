package com.quaribex.video.livechat.lite.activities;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/** The user-home request: a Volley JSON object request. */
public class UserHomeRequest extends JsonObjectRequest {
    public UserHomeRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }
}
