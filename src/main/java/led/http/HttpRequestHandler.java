package led.http;

import b.aa;
import b.f;
import b.t;
import b.x;
import b.y;
import b.z;

import java.io.IOException;
import java.util.Map;

import led.logging.AppLogger;
import led.logging.Logger2;

/**
 * Wraps one shared OkHttp client to build requests from a URL, raw body bytes, optional headers
 * and a method, and send them blocking or queued.
 */
public class HttpRequestHandler {

    public enum Method {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * Holds the URL and headers until build() makes the underlying request builder and picks the
     * body content type.
     */
    private class RequestBuilder {

        private String url;
        private x.a_2 builder;
        private Map<String, String> headers;
        private String contentType;

        public RequestBuilder(String url, Map<String, String> headers) {
            this.url = url;
            this.headers = headers;
        }

        public String getContentType() {
            return contentType;
        }

        public x.a_2 getBuilder() {
            return builder;
        }

        /**
         * Must run before getBuilder() or getContentType(), which both stay null until then. With
         * no headers it adds its own Content-Type; with headers it adds only theirs.
         */
        public RequestBuilder build () {
            contentType = "application/json";
            builder = new x.a_2().a(url);
            if (headers != null) {
                for (String key : headers.keySet()) {
                    builder.b(key, headers.get(key));
                }
                // Only the exact key "Content-Type" counts here, so a header under any other
                // spelling leaves the body typed as JSON.
                contentType = headers.get("Content-Type") != null ? headers.get("Content-Type") : "application/json";
            } else {
                builder.b("Content-Type", contentType);
            }
            return this;
        }
    }
    /**
     * Queues the request on the shared client; the callback runs later on the client's thread, not
     * the caller's.
     */
    private void enqueue(final String url, final ResponseCallback<HttpResponse> callback, x request) {
        OkHttpClientManager.getInstance().getClient().a(request).a(new f() {
            @Override
            public void a(b.e call, IOException e) {
                AppLogger.getInstance().logError("HttpRequestHandler", "http request failure for url: " + url, e);
                callback.onSuccess(null);
            }

            @Override
            public void a(b.e call, z response) {
                if (response != null) {
                    if (!response.c()) {
                        AppLogger.getInstance().error("HttpRequestHandler", "Failed to get http response with error code: " + response.b());
                        callback.onSuccess(null);
                    } else {
                        aa body = response.f();
                        if (body != null) {
                            callback.onFailure(new HttpResponse(body));
                        }
                    }
                } else {
                    callback.onFailure(null);
                }
            }
        });
    }

    /**
     * GET never gets a body, and other methods get one only when data is non-null; the body's
     * media type comes from the builder's content type.
     */
    private x buildRequest(final String url, final byte[] data,  Map<String, String> header, Method method) {
        RequestBuilder builder = new RequestBuilder(url, header);
        builder.build();
        String contentType = builder.getContentType();
        x.a_2 finalBuiler = builder.getBuilder();
        // build body
        if ( (Method.POST.equals(method) || Method.PUT.equals(method) || Method.DELETE.equals(method)) && data != null) {
            y body = y.a(
                    t.a(contentType),
                    data);
            if (Method.POST.equals(method))
                finalBuiler.a( body);
            else if (Method.PUT.equals(method))
                finalBuiler.c(body);
            else if (Method.DELETE.equals(method))
                finalBuiler.b(body);
        }

        x request = finalBuiler.a();
        return request;
    }

    /**
     * Blocks the calling thread. It returns null on an I/O error, on a non-success status and when
     * the response has no body, so callers cannot tell these apart.
     */
    public HttpResponse sendRequest(final String url, final byte[] data,  Map<String, String> header, Method method) {
        HttpResponse response = null;
        x request = buildRequest(url, data, header, method);
        z resp = null;
        Logger2 lgr = AppLogger.getInstance();
        try {
            resp = OkHttpClientManager.getInstance().getClient().a(request).a();
            if (resp != null) {
                if (!resp.c()) {
                    lgr.error("HttpRequestHandler", "Failed to get http response with error code: " + resp.b());

                } else {
                    aa body = resp.f();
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
     * Any exception thrown while building the request is logged and swallowed, and the callback is
     * then never called.
     */
    public void sendRequestAsync(final String url, final byte[] data,  Map<String, String> header, Method method, final ResponseCallback<HttpResponse> callback) {
        try {
            x request = buildRequest(url, data, header, method);
            enqueue(url, callback, request);
        } catch (Exception e) {
            AppLogger.getInstance().logError("HttpRequestHandler", "failed to perform httpRequest", e);
        }
    }
}
