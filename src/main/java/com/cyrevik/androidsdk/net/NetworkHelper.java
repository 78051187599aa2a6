/*
 * Sends gzip-compressed JSON over HTTP and fetches binary resources with conditional requests,
 * tagging both with a user agent built from package, locale, screen and device details.
 * fetchWithCache stores each URL's Last-Modified value in the "cache" preferences and sends it
 * back as If-Modified-Since on the next call, and readFully drains the body. Both network methods
 * disconnect in finally and report failure as false or null instead of throwing.
 */
package com.cyrevik.androidsdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NetworkHelper {

    /**
     * If the package lookup fails, the name and version stay empty strings in the agent.
     */
    private static String buildUserAgent(Context context) {
        String applicationName = "";
        String applicationVersion = "";

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Configuration conf = context.getResources().getConfiguration();

        // These are swapped by orientation so the printed size does not depend on rotation:
        // 1080x1920 in portrait and 1920x1080 in landscape both print 1080X1920.
        int width;
        int height;

        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = dm.widthPixels;
            height = dm.heightPixels;
        } else {
            width = dm.heightPixels;
            height = dm.widthPixels;
        }

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0x4000);
            applicationName = pi.packageName;
            applicationVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Positions 9 and 10 print height then width, and position 12, the model, appears twice.
        String userAgent = String
                .format("%1$s/%2$s (%3$s; U; Android %4$s; %5$s-%6$s; %12$s Build/%7$s; %8$s; gzip) %9$dX%10$d %11$s %12$s SDK/%13$s %14$s",
                        applicationName, applicationVersion,
                        System.getProperty("os.name", "Linux"),
                        Build.VERSION.RELEASE,
                        conf.locale.getLanguage().toLowerCase(),
                        conf.locale.getCountry().toLowerCase(), Build.ID,
                        Build.BRAND, height, width, Build.MANUFACTURER,
                        Build.MODEL, "2.7.2", "playservices");

        return userAgent;
    }

    /**
     * Returns true only for status 200, and any other status or an IO error gives false.
     */
    public static boolean postJson(Context context, String url, String payload) {
        HttpURLConnection urlConnection = null;

        try {
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("user-agent", buildUserAgent(context));
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Content-Encoding", "gzip");

            GZIPOutputStream out = new GZIPOutputStream(urlConnection.getOutputStream());

            OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.write(payload);
            writer.flush();
            // Closing the writer also finishes the gzip stream, so the compressed body is complete
            // before getResponseCode waits for the reply.
            writer.close();

            int code = urlConnection.getResponseCode();

            if (code == HttpURLConnection.HTTP_OK) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return false;
    }

    public static byte[] fetchWithCache(Context context, String urlString) {
        HttpURLConnection urlConnection = null;

        SharedPreferences settings = context.getSharedPreferences("cache",
                Context.MODE_PRIVATE);
        // Despite its name, this holds the Last-Modified value saved from an earlier 200 response
        // for the same URL, or null on the first fetch.
        String etag = settings.getString(urlString, null);

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("accept", "application/x-protobuf");
            urlConnection.setRequestProperty("accept-encoding", "gzip");
            urlConnection.setRequestProperty("user-agent", buildUserAgent(context));

            if (etag != null) {
                urlConnection.setRequestProperty("If-Modified-Since", etag);
            }

            InputStream in = urlConnection.getInputStream();
            int code = urlConnection.getResponseCode();

            // Any status other than 200, such as a not-modified reply, falls through to the same
            // null returned on failure.
            if (code == HttpURLConnection.HTTP_OK) {
                // The request sets accept-encoding itself, so a gzip body is unwrapped here by
                // hand.
                if ("gzip".equals(urlConnection.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }

                byte[] data = readFully(new BufferedInputStream(in));

                // The header is cached only once the body has been read completely.
                String header = urlConnection.getHeaderField("Last-Modified");

                // An empty or missing header leaves any earlier cached value for this URL in
                // place.
                if (!TextUtils.isEmpty(header)) {
                    settings.edit().putString(urlString, header).apply();
                }

                return data;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }

    /**
     * Reads 1024-byte chunks until end of stream and leaves the stream open; an empty stream gives
     * an empty array.
     */
    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int count;

        while ((count = in.read(buffer, 0, buffer.length)) != -1) {
            bytes.write(buffer, 0, count);
        }

        bytes.flush();

        return bytes.toByteArray();
    }

}
