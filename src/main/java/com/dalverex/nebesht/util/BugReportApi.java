/*
 * Each request class only passes its endpoint and an alternating list of field names and values to
 * send. send builds the URL, then starts one new thread for that request. The thread runs post,
 * which does the whole HTTP exchange and turns any outcome into a string, using encode to build
 * the body and read to collect the reply. Requests share no state beyond the timeout constant.
 * Since every request gets its own thread, replies from several requests can reach their listeners
 * in any order.
 */
package com.dalverex.nebesht.util;

import android.os.Handler;
import android.os.Looper;

import com.dalverex.nebesht.Nebesht;
import com.dalverex.nebesht.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Requests to the report server. Each request is sent by its constructor: its fields are POSTed
 * form-encoded to the base URL of R.string.report_server_url plus the request's endpoint, off the
 * main thread. The listener gets the trimmed reply body on the main thread, or "NOT_CONNECTED"
 * when the server cannot be reached.
 */
public class BugReportApi {

    /**
     * Receives the reply text, an "HTTP <status>" string for an error reply with no body, or
     * NOT_CONNECTED.
     */
    public interface ResponseListener {
        void onResponse(String response);
    }

    /**
     * Used both as the connect timeout and as the read timeout, so a slow but steady reply can
     * take longer than five seconds in all.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * Asks whether a newer version exists; the server answers "NEWVERSION..." when it does.
     */
    public static class UpdateRequest {
        public UpdateRequest(String app, String version, String code, String packageName,
                             ResponseListener listener) {
            // The names and values alternate, and the body keeps this order, e.g.
            // app=...&version=...&code=...&package=....
            send("update", listener,
                    "app", app, "version", version, "code", code, "package", packageName);
        }
    }

    /**
     * A bug report.
     */
    public static class BugReportRequest {
        public BugReportRequest(String app, String version, String code, String packageName,
                                String type, String section, String message, String description,
                                String user, String email, ResponseListener listener) {
            send("bug", listener,
                    "app", app, "version", version, "code", code, "package", packageName,
                    "type", type, "section", section, "message", message,
                    "description", description, "user", user, "email", email);
        }
    }

    /**
     * A report of an error in one item (e.g. a poem) of the data.
     */
    public static class ErrorReportRequest {
        public ErrorReportRequest(String app, String version, String code, String packageName,
                                  String type, String title, String id, String description,
                                  String user, String email, ResponseListener listener) {
            send("error", listener,
                    "app", app, "version", version, "code", code, "package", packageName,
                    "type", type, "title", title, "id", id,
                    "description", description, "user", user, "email", email);
        }
    }

    /**
     * General feedback.
     */
    public static class FeedbackRequest {
        public FeedbackRequest(String app, String version, String code, String packageName,
                               String type, String description, String user, String email,
                               ResponseListener listener) {
            send("feedback", listener,
                    "app", app, "version", version, "code", code, "package", packageName,
                    "type", type, "description", description, "user", user, "email", email);
        }
    }

    /**
     * @param fields names and values, alternating
     */
    private static void send(String endpoint, ResponseListener listener, String... fields) {
        // The endpoint is appended by plain concatenation, so the resource value must end with
        // whatever separator the server path needs before "update", "bug", "error" or "feedback".
        final String url = Nebesht.getAppContext().getString(R.string.report_server_url) + endpoint;
        final Handler handler = new Handler(Looper.getMainLooper());
        // A fresh thread is started for each request; there is no pool, queue or way to cancel a
        // request once it has started.
        new Thread(() -> {
            String response = post(url, fields);
            // With a null listener the reply is computed and then dropped.
            if (listener != null)
                handler.post(() -> listener.onResponse(response));
        }, "BugReportApi").start();
    }

    private static String post(String url, String[] fields) {
        HttpURLConnection connection = null;
        try {
            // The body is turned into bytes first so that its exact byte length is known for the
            // fixed-length streaming mode below.
            byte[] body = encode(fields).getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The length given here must match the bytes written, which is why body.length is used
            // rather than the length of the string.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Asking for the response code completes the request and reads the status line.
            int status = connection.getResponseCode();
            // For an error status, the reply body is in the error stream. That stream may be null,
            // and the next line treats null as an empty reply.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String reply = in == null ? "" : read(in);
            // An HTTP error without a body still tells the listener what went wrong.
            return reply.isEmpty() && status >= 400 ? "HTTP " + status : reply;
        } catch (IOException e) {
            // Any IOException is reported as NOT_CONNECTED: a failed connect, a timeout, or a
            // failure while writing or reading.
            return "NOT_CONNECTED";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String encode(String[] fields) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        // Only whole pairs are encoded, e.g. five fields give the pairs 0-1 and 2-3, and the
        // unpaired fifth name is skipped.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (builder.length() > 0) builder.append('&');
            builder.append(URLEncoder.encode(fields[i], "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
        }
        return builder.toString();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
            // The reply is decoded as UTF-8 whatever charset the server declares, and it is
            // trimmed so that surrounding whitespace or newlines do not upset string checks such
            // as "NOT_CONNECTED".
            return bytes.toString("UTF-8").trim();
        }
    }
}
