/*
 * Runs one mark-as-read request per start command and answers each with exactly one broadcast.
 * onStartCommand builds the URL and reads the stored user id on the calling thread. A new thread
 * then makes the blocking PUT, parses the JSON body and broadcasts its "message" and "status"
 * fields, limited to this app's package, before stopping for that start id. Any exception along
 * the way becomes status "error" with the exception's message, so listeners are never left without
 * an answer.
 */
package com.quaribex.video.livechat.lite.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Marks a messages-tab item read on the server: PUT {url}/{notificationid} on a worker thread, then
 * broadcasts "app.QuariBex.Services" with the answer's "output_msg" and "output_status".
 */
public class NotificationsServices extends Service {

    public static final String ACTION_OUTPUT = "app.QuariBex.Services";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no URL, so this start ends at once with no request and no
        // broadcast.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String url = intent.getStringExtra("url") + "/" + intent.getStringExtra("notificationid");
        final String userId = CHPreferenceManager.getInstance().getUserId();
        new Thread(() -> {
            String message = "";
            String status = "";
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("userid", userId);
                connection.setRequestProperty("appversion", "5");
                connection.setRequestProperty("platform", "8");
                int code = connection.getResponseCode();
                // For codes of 400 and up the server's JSON is on the error stream; getInputStream
                // would throw there instead.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                message = answer.optString("message");
                status = answer.optString("status");
            } catch (Exception e) {
                message = String.valueOf(e.getMessage());
                status = "error";
            }
            Intent output = new Intent(ACTION_OUTPUT);
            output.setPackage(getPackageName());
            output.putExtra("output_msg", message);
            output.putExtra("output_status", status);
            sendBroadcast(output);
            // stopSelf with this start id is ignored if a later start has arrived since, which
            // leaves the service up for that later request.
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
