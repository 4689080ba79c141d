/*
 * Carries a network failure as one message string joined as code, colon, space and argument, with
 * the causing exception when there is one.
 */
package cn.zalrorix.zlibrary.core.network;

/**
 * Failure of a network request: a message code such as "couldntCreateFileMessage" and its
 * argument (a URL or a file path).
 */
public class ZLNetworkException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZLNetworkException(String code, String arg) {
		super(code + ": " + arg);
	}

	public ZLNetworkException(String code, String arg, Throwable cause) {
		super(code + ": " + arg, cause);
	}
}
