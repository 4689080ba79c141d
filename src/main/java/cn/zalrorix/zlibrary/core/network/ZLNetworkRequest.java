/*
 * Base of a download request: holds the URL that ZLNetworkManager.perform opens and leaves reading
 * the body to the subclass.
 */
package cn.zalrorix.zlibrary.core.network;

import java.io.IOException;
import java.io.InputStream;

/**
 * One request for ZLNetworkManager.perform: the URL to fetch. Subclasses read the response body
 * in handleStream.
 */
public abstract class ZLNetworkRequest {
	/**
	 * Package-private, so ZLNetworkManager in the same package reads it directly.
	 */
	final String url;

	/** Every download is a plain GET: the callers pass no certificate and no post data. */
	protected ZLNetworkRequest(String url, String sslCertificate, String postData) {
		this.url = url;
	}

	/**
	 * Reads the body of a 200 response. length is the Content-Length, or -1 when the server did
	 * not send one.
	 */
	public abstract void handleStream(InputStream inputStream, int length) throws IOException, ZLNetworkException;
}
