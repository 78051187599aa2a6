/*
 * Result callback with two outcomes; the HTTP code passes null to onFailure and the download code
 * passes false.
 */
package led.http;

public interface ResponseCallback<T> {
    void onSuccess(T value);

    void onFailure(T value);
}
