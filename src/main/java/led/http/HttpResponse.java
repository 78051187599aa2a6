package led.http;

import b.aa;

import java.io.IOException;
import java.io.InputStream;

/**
 * Thin wrapper over a response body. The caller must call close() once it has finished reading the
 * body.
 */
public class HttpResponse {

    private aa response;

    public HttpResponse(aa response) {
        this.response = response;
    }

    public byte[] getBytes() throws IOException {
        return response.e();
    }

    public String getText() throws IOException {
        return response.f();
    }

    public InputStream getStream() {
        return response.c();
    }

    public String getHeaders() {
        return response.a().toString();
    }

    public c.e getSource() {
        return response.d();
    }

    public void close() {
        response.close();
    }
}
