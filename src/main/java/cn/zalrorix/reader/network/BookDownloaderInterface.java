/*
 * Defines the binder contract through which a client asks a download service whether a URL is
 * being fetched and whether anything is running, and through which it cancels a URL. The service
 * subclasses Stub and implements the three methods, and a client passes the IBinder it gets from
 * binding to asInterface. Each call travels as a transaction code plus a Parcel. The Parcel starts
 * with the interface token and carries the URL string where there is one. The answer is an
 * exception header followed by an int that is 1 for true and 0 for false, so Proxy and onTransact
 * must write and read fields in the same order.
 */
package cn.zalrorix.reader.network;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the download services, as the AIDL compiler generates it from
 * { boolean isBeingDownloaded(in String url); boolean hasDownloadingUrl();
 * boolean cancelDownloadingUrl(in String url); }.
 */
public interface BookDownloaderInterface extends IInterface {

	/**
	 * Base class of the service side; asInterface gives clients the object itself in the same
	 * process and a Proxy across processes.
	 */
	public static abstract class Stub extends Binder implements BookDownloaderInterface {
		/**
		 * Every Proxy call writes this string as the interface token, and onTransact checks it
		 * with enforceInterface. queryLocalInterface also finds the local object by it, so both
		 * sides must use the identical string.
		 */
		private static final String DESCRIPTOR = "cn.zalrorix.reader.network.BookDownloaderInterface";

		/**
		 * The codes run consecutively from FIRST_CALL_TRANSACTION and are shared by Proxy and
		 * onTransact. Reordering them on one side only would run a different method on the other.
		 */
		static final int TRANSACTION_isBeingDownloaded = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_hasDownloadingUrl = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_cancelDownloadingUrl = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			// Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
			// returns it and asInterface skips the Proxy.
			attachInterface(this, DESCRIPTOR);
		}

		public static BookDownloaderInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof BookDownloaderInterface) {
				return (BookDownloaderInterface) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_isBeingDownloaded: {
				// A Parcel whose token does not match DESCRIPTOR is rejected before the URL is
				// read.
				data.enforceInterface(DESCRIPTOR);
				final boolean result = isBeingDownloaded(data.readString());
				// The exception header is written before the result, because Proxy.call reads it
				// with readException before reading the int.
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_hasDownloadingUrl: {
				data.enforceInterface(DESCRIPTOR);
				final boolean result = hasDownloadingUrl();
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_cancelDownloadingUrl: {
				data.enforceInterface(DESCRIPTOR);
				final boolean result = cancelDownloadingUrl(data.readString());
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			}
			// Codes not handled above are left to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client side in another process: writes each call into a Parcel and reads the reply.
		 */
		private static class Proxy implements BookDownloaderInterface {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public boolean isBeingDownloaded(String url) throws RemoteException {
				return call(TRANSACTION_isBeingDownloaded, url, true);
			}

			@Override
			public boolean hasDownloadingUrl() throws RemoteException {
				// No URL is written for this code, matching onTransact, which reads no string for
				// it.
				return call(TRANSACTION_hasDownloadingUrl, null, false);
			}

			@Override
			public boolean cancelDownloadingUrl(String url) throws RemoteException {
				return call(TRANSACTION_cancelDownloadingUrl, url, true);
			}

			private boolean call(int code, String url, boolean writeUrl) throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (writeUrl) {
						data.writeString(url);
					}
					// Flags 0 make this a blocking two-way call, so reply is filled when transact
					// returns.
					mRemote.transact(code, data, reply, 0);
					// An exception reported by the service side is rethrown here, before the
					// result int is read.
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					// Both Parcels go back to the pool on every path, including when transact or
					// readException throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	boolean isBeingDownloaded(String url) throws RemoteException;

	boolean hasDownloadingUrl() throws RemoteException;

	boolean cancelDownloadingUrl(String url) throws RemoteException;
}
