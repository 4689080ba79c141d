package cn.zalrorix.zlibrary.core.network;

import java.io.IOException;
import java.io.InputStream;

/**
 * One request for ZLNetworkManager.perform: the URL, an optional SSL certificate file to trust
 * and optional POST data. Subclasses read the response body in handleStream.
 */
public abstract class ZLNetworkRequest {
	final String url;
	final String sslCertificate;
	final String postData;

	protected ZLNetworkRequest(String url, String sslCertificate, String postData) {
		this.url = url;
		this.sslCertificate = sslCertificate;
		this.postData = postData;
	}

	/**
	 * Reads the body of a 200 response. length is the Content-Length, or -1 when the server did
	 * not send one.
	 */
	public abstract void handleStream(InputStream inputStream, int length) throws IOException, ZLNetworkException;
}
