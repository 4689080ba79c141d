/*
 * Hands out notification ids from one process-wide counter that cycles through 256 values,
 * 0x10000000 to 0x100000FF inclusive.
 */
package cn.zalrorix.reader.network;

/**
 * Hands out notification ids for downloads. The ids cycle through a reserved range, so
 * notifications of concurrent downloads do not replace each other.
 */
public class NetworkNotifications {

	private static final int BOOK_DOWNLOADING_START = 0x10000000;
	private static final int BOOK_DOWNLOADING_END = 0x100000FF;

	private static NetworkNotifications ourInstance;

	public static synchronized NetworkNotifications Instance() {
		if (ourInstance == null) {
			ourInstance = new NetworkNotifications();
		}
		return ourInstance;
	}

	private int myBookDownloadingId = BOOK_DOWNLOADING_START;

	private NetworkNotifications() {
	}

	public synchronized int getBookDownloadingId() {
		final int id = myBookDownloadingId;
		// Wraps after the end: the call that returns 0x100000FF sets the next id to 0x10000000, so
		// the 257th id equals the first.
		myBookDownloadingId = (id == BOOK_DOWNLOADING_END) ? BOOK_DOWNLOADING_START : id + 1;
		return id;
	}
}
