/*
 * Builds OkHttp requests from a URL, optional body bytes, a header map and a method, then runs
 * them either blocking (sendRequest) or on OkHttp's own threads (sendRequestAsync, then enqueue).
 * Both paths go through buildRequest, which uses the inner RequestBuilder to add the headers and
 * choose the body's media type, and both use the one client held by OkHttpClientManager. A
 * successful response is wrapped in an HttpResponse whose body stays open until the caller reads
 * and closes it. A non-success response is logged and closed, then reported as a null result or as
 * onFailure(null).
 */
package led.http;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.Map;

import led.logging.AppLogger;
import led.logging.Logger2;

public class HttpRequestHandler {

    /**
     * Only POST, PUT and DELETE get a request body attached; GET never carries one.
     */
    public enum Method {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * build() must run before getContentType or getBuilder, since both fields stay null until
     * then.
     */
    private class RequestBuilder {

        private String url;
        private Request.Builder builder;
        private Map<String, String> headers;
        private String contentType;

        public RequestBuilder(String url, Map<String, String> headers) {
            this.url = url;
            this.headers = headers;
        }

        public String getContentType() {
            return contentType;
        }

        public Request.Builder getBuilder() {
            return builder;
        }

        public RequestBuilder build () {
            contentType = "application/json";
            builder = new Request.Builder().url(url);
            if (headers != null) {
                for (String key : headers.keySet()) {
                    builder.addHeader(key, headers.get(key));
                }
                // The media type comes from the map's "Content-Type" key (exact-case lookup). It
                // is application/json when that key is missing, and no Content-Type header is
                // added in that case.
                contentType = headers.get("Content-Type") != null ? headers.get("Content-Type") : "application/json";
            } else {
                // With no header map at all, the JSON type is sent as an explicit header so the
                // body and header agree.
                builder.addHeader("Content-Type", contentType);
            }
            return this;
        }
    }
    /**
     * The callback runs on an OkHttp worker thread, not the caller's thread.
     */
    private void enqueue(final String url, final ResponseCallback<HttpResponse> callback, Request request) {
        OkHttpClientManager.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLogger.getInstance().logError("HttpRequestHandler", "http request failure for url: " + url, e);
                // The IOException is only logged; the callback gets no value describing the error.
                callback.onFailure(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response != null) {
                    if (!response.isSuccessful()) {
                        AppLogger.getInstance().error("HttpRequestHandler", "Failed to get http response with error code: " + response.code());
                        // Closing here releases the connection, because the caller never sees this
                        // response.
                        response.close();
                        callback.onFailure(null);
                    } else {
                        ResponseBody body = response.body();
                        if (body != null) {
                            // Ownership of the open body passes to the callback, which must close
                            // the HttpResponse.
                            callback.onSuccess(new HttpResponse(body));
                        }
                    }
                } else {
                    callback.onFailure(null);
                }
            }
        });
    }

    /**
     * When there are no body bytes, no method call is made on the builder, so the request keeps
     * OkHttp's default GET.
     */
    private Request buildRequest(final String url, final byte[] data,  Map<String, String> header, Method method) {
        RequestBuilder builder = new RequestBuilder(url, header);
        builder.build();
        String contentType = builder.getContentType();
        Request.Builder requestBuilder = builder.getBuilder();
        // build body
        if ( (Method.POST.equals(method) || Method.PUT.equals(method) || Method.DELETE.equals(method)) && data != null) {
            // MediaType.parse yields null for an unparseable type string, and the body is then
            // created without a media type.
            RequestBody body = RequestBody.create(
                    MediaType.parse(contentType),
                    data);
            if (Method.POST.equals(method))
                requestBuilder.post( body);
            else if (Method.PUT.equals(method))
                requestBuilder.put(body);
            else if (Method.DELETE.equals(method))
                requestBuilder.delete(body);
        }

        return requestBuilder.build();
    }

    /**
     * Blocks until the call completes. Returns null on an IOException, a non-success status or a
     * missing body; otherwise the caller must close the result.
     */
    public HttpResponse sendRequest(final String url, final byte[] data,  Map<String, String> header, Method method) {
        HttpResponse response = null;
        Request request = buildRequest(url, data, header, method);
        Response resp = null;
        Logger2 lgr = AppLogger.getInstance();
        try {
            resp = OkHttpClientManager.getInstance().getClient().newCall(request).execute();
            if (resp != null) {
                if (!resp.isSuccessful()) {
                    lgr.error("HttpRequestHandler", "Failed to get http response with error code: " + resp.code());
                    resp.close();
                } else {
                    ResponseBody body = resp.body();
                    if (body != null) {
                        response = new HttpResponse(body);
                    }
                }
            }
        } catch (IOException e) {
            lgr.logError("HttpRequestHandler", "http request failure for url: " + url, e);
        }

        return response;
    }

    /**
     * Errors while building the request, such as an invalid URL, are logged here and no callback
     * method is called.
     */
    public void sendRequestAsync(final String url, final byte[] data,  Map<String, String> header, Method method, final ResponseCallback<HttpResponse> callback) {
        try {
            Request request = buildRequest(url, data, header, method);
            enqueue(url, callback, request);
        } catch (Exception e) {
            AppLogger.getInstance().logError("HttpRequestHandler", "failed to perform httpRequest", e);
        }
    }
}
