/*
 * Binder IPC contract for a module that reports categories, a status map and an actions map, and
 * accepts named commands with a parameter list. On the service side, Stub.onTransact checks the
 * interface token, dispatches on the transaction code to the four methods and writes each result
 * into the reply. On the client side, Proxy writes the token and arguments, calls transact and
 * reads the result back. asInterface hands out the local Stub directly within one process and
 * wraps a remote binder in a Proxy otherwise. Default answers null or false for every call.
 */
package ru.talriria.util;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

public interface IModule extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IModule {
		private static final String DESCRIPTOR = "ru.talriria.util.IModule";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Registering itself under DESCRIPTOR lets queryLocalInterface in asInterface return
			// this object to callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IModule interface, generating a
		 * proxy if needed.
		 */
		public static IModule asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A non-null result means the implementation lives in this process, so it is used
			// directly without parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IModule))) {
				return ((IModule) iin);
			}
			return new IModule.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers the standard interface query with the descriptor, so a caller can check
			// which interface the binder speaks.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getCategories: {
				// Checks the token that Proxy wrote with writeInterfaceToken, and throws before
				// the method runs if the token does not match.
				data.enforceInterface(DESCRIPTOR);
				List _result = this.getCategories();
				reply.writeNoException();
				reply.writeList(_result);
				return true;
			}
			case TRANSACTION_status: {
				data.enforceInterface(DESCRIPTOR);
				Map _result = this.status();
				reply.writeNoException();
				reply.writeMap(_result);
				return true;
			}
			case TRANSACTION_getActions: {
				data.enforceInterface(DESCRIPTOR);
				Map _result = this.getActions();
				reply.writeNoException();
				reply.writeMap(_result);
				return true;
			}
			case TRANSACTION_command: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				// The argument list is read with this class's loader, so parcelable elements can
				// be resolved.
				ClassLoader cl = (ClassLoader) this.getClass().getClassLoader();
				List _arg1;
				_arg1 = data.readArrayList(cl);
				boolean _result = this.command(_arg0, _arg1);
				reply.writeNoException();
				// The boolean travels as an int, 1 or 0, and Proxy.command reads any nonzero value
				// as true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			}
			// Codes not handled above fall through to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IModule {
			/**
			 * Static, so it is shared by all proxies in the process and is set only through
			 * setDefaultImpl.
			 */
			public static IModule sDefaultImpl;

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
			public List getCategories() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// If transact returns false and a default implementation is set, the call is
					// answered locally. Otherwise the reply is read as usual.
					boolean _status = mRemote.transact(Stub.TRANSACTION_getCategories,
							_data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						return getDefaultImpl().getCategories();
					}
					// Rethrows any exception the remote side wrote into the reply, before the
					// result is read.
					_reply.readException();
					ClassLoader cl = (ClassLoader) this.getClass()
							.getClassLoader();
					_result = _reply.readArrayList(cl);
				} finally {
					// Both parcels go back to the pool in finally, including on an exception or
					// the early fallback return.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public Map status() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Map _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(Stub.TRANSACTION_status,
							_data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						return getDefaultImpl().status();
					}
					_reply.readException();
					ClassLoader cl = (ClassLoader) this.getClass()
							.getClassLoader();
					// The remote side wrote the map with writeMap, and it is read back as a
					// HashMap.
					_result = _reply.readHashMap(cl);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public Map getActions() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Map _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(Stub.TRANSACTION_getActions,
							_data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						return getDefaultImpl().getActions();
					}
					_reply.readException();
					ClassLoader cl = (ClassLoader) this.getClass()
							.getClassLoader();
					_result = _reply.readHashMap(cl);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean command(String action, List params) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(action);
					// The write order, the string and then the list, must match the read order in
					// onTransact.
					_data.writeList(params);
					boolean _status = mRemote.transact(Stub.TRANSACTION_command,
							_data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						return getDefaultImpl().command(action, params);
					}
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * Stub and Proxy share these codes, and any peer process must use the same numbering for
		 * the calls to line up.
		 */
		static final int TRANSACTION_getCategories = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_status = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getActions = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_command = (IBinder.FIRST_CALL_TRANSACTION + 3);

		public static boolean setDefaultImpl(IModule impl) {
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
		 * Get the default implementation of IModule or null if one was not set.
		 *
		 * @see #setDefaultImpl(IModule)
		 */
		public static IModule getDefaultImpl() {
			return Stub.Proxy.sDefaultImpl;
		}
	}

	List getCategories() throws RemoteException;
	Map status() throws RemoteException;
	Map getActions() throws RemoteException;
	boolean command(String action, List params) throws RemoteException;
	IBinder asBinder();

	static class Default implements IModule {
		@Override
		public List getCategories() throws RemoteException {
			return null;
		}

		@Override
		public Map status() throws RemoteException {
			return null;
		}

		@Override
		public Map getActions() throws RemoteException {
			return null;
		}

		@Override
		public boolean command(String action, List params) throws RemoteException {
			return false;
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}
}
