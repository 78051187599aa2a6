// Stand-in for the Facebook SDK's GraphRequest: calls a Graph API server over HTTP at the base URL in system property facebook.graph.url (this machine by default).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    /** Runs on a worker thread; the callback runs on the main thread. */
    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = send();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onCompleted(response);
                    }
                });
            }
        }).start();
    }

    public static List<GraphResponse> executeBatchAndWait(Collection<GraphRequest> requests) {
        List<GraphResponse> responses = new ArrayList<GraphResponse>();
        // Each request goes out alone and in order, while the SDK sends the whole collection as
        // one batch request.
        for (GraphRequest r : requests) {
            GraphResponse response = r.send();
            if (r.callback != null)
                r.callback.onCompleted(response);
            responses.add(response);
        }
        return responses;
    }

    private GraphResponse send() {
        try {
            StringBuilder query = new StringBuilder();
            for (String key : parameters.keySet())
                query.append(encode(key)).append('=').append(encode(String.valueOf(parameters.get(key)))).append('&');
            if (accessToken != null)
                query.append("access_token=").append(encode(accessToken.getToken()));
            String base = System.getProperty("facebook.graph.url", "http://localhost/");
            boolean get = httpMethod == HttpMethod.GET;
            URL url = new URL(base + graphPath + (get ? (graphPath.contains("?") ? "&" : "?") + query : ""));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(httpMethod.name());
            if (!get) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject json = new JSONObject(read(in));
            JSONObject error = json.optJSONObject("error");
            if (error != null)
                return new GraphResponse(null, new FacebookRequestError(error.optInt("code", status),
                        error.optString("message"), FacebookRequestError.Category.OTHER));
            return new GraphResponse(json, null);
        } catch (IOException | JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(-1, e.toString(), FacebookRequestError.Category.TRANSIENT));
        }
    }

    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
