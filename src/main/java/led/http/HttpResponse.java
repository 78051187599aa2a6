/*
 * Wraps an OkHttp response body so a caller can read it once as bytes, text, a stream or a source,
 * then release the connection with close().
 */
package led.http;

import okhttp3.ResponseBody;
import okio.BufferedSource;

import java.io.IOException;
import java.io.InputStream;

public class HttpResponse {

    private ResponseBody response;

    public HttpResponse(ResponseBody response) {
        this.response = response;
    }

    /**
     * A body can be consumed only once, so use just one of these readers per response.
     */
    public byte[] getBytes() throws IOException {
        return response.bytes();
    }

    public String getText() throws IOException {
        return response.string();
    }

    public InputStream getStream() {
        return response.byteStream();
    }

    /**
     * Returns only the body's content type, not the response headers.
     */
    public String getHeaders() {
        return response.contentType().toString();
    }

    public BufferedSource getSource() {
        return response.source();
    }

    public void close() {
        response.close();
    }
}
