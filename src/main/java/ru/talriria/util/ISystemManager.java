package ru.talriria.util;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with a single call; the descriptor and code must match on both sides.
 */
public interface ISystemManager extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements ISystemManager {
		private static final String DESCRIPTOR = "ru.talriria.util.ISystemManager";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISystemManager interface, generating a
		 * proxy if needed.
		 */
		public static ISystemManager asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A caller in the same process gets the object directly; any other caller gets a Proxy
			// that parcels the call.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISystemManager))) {
				return ((ISystemManager) iin);
			}
			return new ISystemManager.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_isActive: {
				// Throws SecurityException when the caller's interface token is not this
				// descriptor.
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isActive();
				reply.writeNoException();
				// Sent as 1 or 0; the proxy reads any nonzero value as true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISystemManager {
			public static ISystemManager sDefaultImpl;

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public boolean isActive() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(Stub.TRANSACTION_isActive,
							_data, _reply, 0);
					// Used only when the remote does not handle the code and a fallback has been
					// set.
					if (!_status && getDefaultImpl() != null) {
						return getDefaultImpl().isActive();
					}
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					// Runs on every path, including the fallback return.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * The only call code; changing it breaks peers built separately.
		 */
		static final int TRANSACTION_isActive = (IBinder.FIRST_CALL_TRANSACTION + 0);

		/**
		 * Accepts only the first non-null impl; later calls return false.
		 */
		public static boolean setDefaultImpl(ISystemManager impl) {
			// Only one user of this interface can use this function
			// at a time. This is a heuristic to detect if two
			// different users in the same process use this function.
			if (Stub.Proxy.sDefaultImpl == null && null != impl) {
				Stub.Proxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		/**
		 * Get the default implementation of ISystemManager or null if one was not set.
		 *
		 * @see #setDefaultImpl(ISystemManager)
		 */
		public static ISystemManager getDefaultImpl() {
			return Stub.Proxy.sDefaultImpl;
		}
	}

	boolean isActive() throws RemoteException;
	IBinder asBinder();

	/**
	 * Reports inactive and has no binder.
	 */
	static class Default implements ISystemManager {
		@Override
		public boolean isActive() throws RemoteException {
			return false;
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}
}
