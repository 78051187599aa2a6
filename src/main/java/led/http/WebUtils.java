/*
 * Static entry points that write the given content type into the caller's header map and then hand
 * the request to a new HttpRequestHandler. The download variants stream the response source into a
 * file through writeToFile, which creates the parent directory first. The synchronous download
 * returns true or false. The asynchronous one reports a Boolean through its callback after the
 * response body has been closed.
 */
package led.http;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import led.logging.AppLogger;
import led.logging.Logger2;
import led.util.Converter;
import led.util.StringSplitter;

public class WebUtils {

	/**
	 * headers must be non-null whenever contentType is given, since addHeaders writes into it.
	 */
	public static HttpResponse sendRequest(final String url, final byte[] data,
								 final String contentType, HttpRequestHandler.Method method, final HashMap<String, String> headers) {
		AppLogger.getInstance().debug("WebUtils", "http request: " + url);
		addHeaders(contentType, headers);
		
		HttpRequestHandler handler = new HttpRequestHandler();
		return handler.sendRequest(url, data, headers, method);
	}

	/**
	 * Always sends a POST, whatever the data. When callback is null, no request is sent at all.
	 */
	public static void downloadAsync(final String filePath, final String url, final byte[] data,
										 final String contentType, final HashMap<String, String> headers, final ResponseCallback<Boolean> callback) {
		AppLogger.getInstance().debug("WebUtils", "download async http request: " + url);
		addHeaders(contentType, headers);

		HttpRequestHandler handler = new HttpRequestHandler();
		if (callback != null) {
			handler.sendRequestAsync(url, data, headers, HttpRequestHandler.Method.POST, new ResponseCallback<HttpResponse>() {
				@Override
				public void onSuccess(HttpResponse value) {
					if (value != null) {
						Logger2 lgr = AppLogger.getInstance();
						BufferedSink bufferedSink = null;
						boolean fileDownloaded = false;
						try {
							BufferedSource source = value.getSource();
							if (source != null) {
								bufferedSink = writeToFile(source, filePath);
								// Set only after writeToFile returns without throwing, so any
								// write error ends in onFailure(false).
								fileDownloaded = true;
							}
						} catch (Exception e) {
							lgr.logError("WebUtils", "failed top close BufferedSink file: " + filePath, e);
						} finally {
							if (bufferedSink != null) {
								try {
									bufferedSink.close();
								} catch (IOException e) {
									lgr.logError("WebUtils", "failed top close BufferedSink file: " + filePath, e);
								}
							}
							// The body is closed before the outcome is reported, whether or not
							// the write succeeded.
							value.close();
							if (fileDownloaded)
								callback.onSuccess(true);
							else
								callback.onFailure(false);
						}
					}
				}

				@Override
				public void onFailure(HttpResponse value) {
					// HTTP errors and non-success statuses reach here and are mapped to false.
					callback.onFailure(false);
				}
			});
		}
	}

	/**
	 * Changes the caller's map in place. Accept-Encoding and User-Agent are left to the client,
	 * which asks for gzip and decodes it only when no Accept-Encoding is set here.
	 */
	private static void addHeaders(String contentType, HashMap<String, String> headers) {
		// A null contentType leaves any Content-Type already in the map, and RequestBuilder falls
		// back to JSON only when none is present.
		if (contentType != null)
			headers.put("Content-Type", contentType);
	}

	public static void sendRequestAsync(String url, final byte[] data,
												 String contentType, HttpRequestHandler.Method method, final HashMap<String, String> headers, ResponseCallback<HttpResponse> callback)  {
		AppLogger.getInstance().debug("WebUtils", "http request async: " + url);
		addHeaders(contentType, headers);
		
		HttpRequestHandler handler = new HttpRequestHandler();
		handler.sendRequestAsync(url, data, headers, method, callback);
	}

	/**
	 * Uses POST as the method.
	 */
	public static boolean downloadFile(final String filePath, String url, final byte[] data,
									   String contentType, final HashMap<String, String> headers) throws IOException {
		return downloadFile(HttpRequestHandler.Method.POST, filePath, url, data, contentType, headers);
	}

	/**
	 * Returns false when the request yields no response or writing throws an IOException. Returns
	 * true otherwise, once the response is closed.
	 */
	public static boolean downloadFile(HttpRequestHandler.Method method, final String filePath, String url, final byte[] data,
									   String contentType, final HashMap<String, String> headers) throws IOException {
		Logger2 lgr = AppLogger.getInstance();
		lgr.debug("WebUtils", "download http request: " + url);
		addHeaders(contentType, headers);

		HttpRequestHandler handler = new HttpRequestHandler();
		HttpResponse response = handler.sendRequest(url, data, headers, method);
		if (response != null) {
			BufferedSink bufferedSink = null;
			try {
				BufferedSource source = response.getSource();
				if (source != null) {
					bufferedSink = writeToFile(source, filePath);
				}
			} catch (IOException e) {
				lgr.exception("WebUtils", e);
				// The finally block still runs, closing the response before false is returned.
				return false;
			} finally {
				response.close();
				if (bufferedSink != null) {
					bufferedSink.close();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The directory is everything before the last separator. For example, with a "/" separator,
	 * "/a/b/f.bin" gives "/a/b". A path with no separator makes lastIndexOf return -1, and
	 * substring then throws.
	 */
	private static BufferedSink writeToFile(BufferedSource source, String filePath) throws IOException {
		String dir = filePath.substring(0, filePath.lastIndexOf(StringSplitter.separator()));
		Converter.ensureDirectory(dir);

		File file = new File(filePath);
		// Okio.sink(File) truncates an existing file, so an earlier download at this path is
		// overwritten.
		BufferedSink out = Okio.buffer(Okio.sink(file));
		out.writeAll(source);
		// The sink is already closed here; it is returned only so callers can tell that a file was
		// written.
		out.close();
		return out;
	}
}
