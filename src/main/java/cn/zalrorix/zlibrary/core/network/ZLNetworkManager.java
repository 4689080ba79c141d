package cn.zalrorix.zlibrary.core.network;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs ZLNetworkRequests over HttpURLConnection: follows redirects (also between http and
 * https), hands the body of a 200 response to the request, and reports every failure as a
 * ZLNetworkException.
 */
public class ZLNetworkManager {

	private static final int MAX_REDIRECTS = 10;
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
			URL url = new URL(request.url);
			for (int redirects = 0; ; ++redirects) {
				connection = (HttpURLConnection) url.openConnection();
				// Redirects are followed by hand below, because HttpURLConnection does not follow
				// one that switches between http and https.
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				if (connection instanceof HttpsURLConnection
						&& request.sslCertificate != null && request.sslCertificate.length() > 0) {
					((HttpsURLConnection) connection).setSSLSocketFactory(
							createSSLContext(request.sslCertificate).getSocketFactory());
				}
				if (request.postData != null) {
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					final OutputStream outputStream = connection.getOutputStream();
					try {
						outputStream.write(request.postData.getBytes("UTF-8"));
					} finally {
						outputStream.close();
					}
				}
				final int code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
						|| code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
					final String location = connection.getHeaderField("Location");
					if (location == null || redirects >= MAX_REDIRECTS) {
						throw new ZLNetworkException("tooManyRedirectsMessage", request.url);
					}
					url = new URL(url, location);
					connection.disconnect();
					continue;
				}
				if (code != HttpURLConnection.HTTP_OK) {
					throw new ZLNetworkException("errorResponseMessage", code + " " + url);
				}
				request.handleStream(connection.getInputStream(), connection.getContentLength());
				return;
			}
		} catch (IOException e) {
			throw new ZLNetworkException("couldntConnectMessage", request.url, e);
		} catch (GeneralSecurityException e) {
			throw new ZLNetworkException("sslErrorMessage", request.sslCertificate, e);
		} catch (RuntimeException e) {
			throw new ZLNetworkException("unknownErrorMessage", request.url, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * An SSL context that trusts the X.509 certificate stored in the given file.
	 */
	private SSLContext createSSLContext(String certificateFile) throws IOException, GeneralSecurityException {
		final InputStream inputStream = new FileInputStream(certificateFile);
		final Certificate certificate;
		try {
			certificate = CertificateFactory.getInstance("X.509").generateCertificate(inputStream);
		} finally {
			inputStream.close();
		}
		final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		keyStore.setCertificateEntry("certificate", certificate);
		final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		return context;
	}
}
