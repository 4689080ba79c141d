/*
 * Performs a request as a single GET with fixed timeouts through a lazily created shared instance.
 * It passes the body and Content-Length to the request's handleStream and turns every non-200
 * status or IOException into a ZLNetworkException.
 */
package cn.zalrorix.zlibrary.core.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs ZLNetworkRequests over HttpURLConnection: hands the body of a 200 response to the request,
 * and reports every failure as a ZLNetworkException.
 */
public class ZLNetworkManager {

	/**
	 * 15 s to connect and 30 s between reads, so a stalled download fails with a read timeout.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private static ZLNetworkManager ourManager;

	public static synchronized ZLNetworkManager Instance() {
		if (ourManager == null) {
			ourManager = new ZLNetworkManager();
		}
		return ourManager;
	}

	private ZLNetworkManager() {
	}

	public void perform(ZLNetworkRequest request) throws ZLNetworkException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new ZLNetworkException("errorResponseMessage", code + " " + request.url);
			}
			request.handleStream(connection.getInputStream(), connection.getContentLength());
		} catch (IOException e) {
			// IOExceptions thrown from handleStream, such as a failed file write, are wrapped the
			// same way as connection errors.
			throw new ZLNetworkException("couldntConnectMessage", request.url, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
