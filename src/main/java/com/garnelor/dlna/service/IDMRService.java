/*
 * Binder interface of the DMR service, with the Stub receiving transactions and the Proxy sending
 * them. A Proxy method writes the interface token and its arguments; onTransact checks the token,
 * reads the arguments in the same order, calls the implementation, and writes an exception header,
 * then any result. Both sides must agree on the transaction codes, the descriptor and the order of
 * every field.
 */
package com.garnelor.dlna.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The DMR service's binder interface, used by the players and MYOUPlayer.
 */
public interface IDMRService extends IInterface{
	public void sendBroadcast(int event) throws RemoteException;

	public void start_stop_DMR(boolean isStart) throws RemoteException;

	public void addDMRCallback(IDMRCallback dmrCallback) throws RemoteException;

	public void removeDMRCallback(IDMRCallback dmrCallback) throws RemoteException;

	public String getRenderFriendlyName() throws RemoteException;

	public int setRenderFriendlyName(String friendlyName, boolean restartRender) throws RemoteException;

	public int setRenderStatus(RenderStatus status) throws RemoteException;

	public boolean setAutoStartup(boolean auto) throws RemoteException;

	public static abstract class Stub extends Binder implements
			IDMRService {
		/**
		 * Codes begin at 1, IBinder.FIRST_CALL_TRANSACTION; changing one breaks callers built
		 * against the old value.
		 */
		static final int TRANSACTION_sendBroadcast = 1;
		static final int TRANSACTION_start_stop_DMR = 2;
		static final int TRANSACTION_addDMRCallback = 3;
		static final int TRANSACTION_removeDMRCallback = 4;
		static final int TRANSACTION_getRenderFriendlyName = 5;
		static final int TRANSACTION_setRenderFriendlyName = 6;
		static final int TRANSACTION_setRenderStatus = 7;
		static final int TRANSACTION_setAutoStartup = 8;
		/**
		 * Written by Proxy.begin and checked by enforceInterface, so both sides must hold the same
		 * string.
		 */
		private static final String DESCRIPTOR = "com.garnelor.dlna.service.IDMRService";

		public Stub() {
			// Registers this object so queryLocalInterface returns it within the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * In-process this returns the Stub itself; otherwise a Proxy wraps the remote binder.
		 */
		public static IDMRService asInterface(IBinder obj) {
			IInterface iInterface;
			// A null binder gives null; a local stub is used directly with no parcels; anything
			// else is wrapped in a Proxy.
			return ((obj == null)?	null: ((iInterface = obj.queryLocalInterface(DESCRIPTOR)) != null && iInterface instanceof IDMRService)
					?(IDMRService)iInterface:new IDMRService.Stub.Proxy(obj));
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case TRANSACTION_sendBroadcast:
				// enforceInterface throws when the request's token is not this descriptor.
				data.enforceInterface(DESCRIPTOR);
				this.sendBroadcast(data.readInt());
				reply.writeNoException();
				return true;
			case TRANSACTION_start_stop_DMR:
				data.enforceInterface(DESCRIPTOR);
				// Booleans travel as ints: any nonzero value is true.
				this.start_stop_DMR(data.readInt() != 0);
				reply.writeNoException();
				return true;
			case TRANSACTION_addDMRCallback:
				data.enforceInterface(DESCRIPTOR);
				this.addDMRCallback(IDMRCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_removeDMRCallback:
				data.enforceInterface(DESCRIPTOR);
				this.removeDMRCallback(IDMRCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_getRenderFriendlyName:
				data.enforceInterface(DESCRIPTOR);
				String name = this.getRenderFriendlyName();
				reply.writeNoException();
				// The exception header must come before the result, because Proxy.call reads it
				// before the caller reads the value.
				reply.writeString(name);
				return true;
			case TRANSACTION_setRenderFriendlyName:
				data.enforceInterface(DESCRIPTOR);
				int res = this.setRenderFriendlyName(data.readString(), data.readInt() != 0);
				reply.writeNoException();
				reply.writeInt(res);
				return true;
			case TRANSACTION_setRenderStatus:
				data.enforceInterface(DESCRIPTOR);
				// RenderStatus reads transport info and then position info, the order its
				// writeToParcel uses.
				int rs = this.setRenderStatus(RenderStatus.CREATOR.createFromParcel(data));
				reply.writeNoException();
				reply.writeInt(rs);
				return true;
			case TRANSACTION_setAutoStartup:
				data.enforceInterface(DESCRIPTOR);
				boolean auto = this.setAutoStartup(data.readInt() != 0);
				reply.writeNoException();
				reply.writeInt(auto ? 1 : 0);
				return true;
			// Answers descriptor queries without a token check, as the Binder protocol expects.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			default:
				// Unknown codes go to Binder's default handling.
				return super.onTransact(code, data, reply, flags);
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IDMRService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * The flag value 0 makes the call synchronous; readException rethrows an exception
			 * sent by the remote side. The request parcel is recycled on every path, so callers
			 * must not touch it afterwards. On failure the reply is recycled before rethrowing; on
			 * success the caller owns the reply and must recycle it.
			 */
			private Parcel call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					mRemote.transact(code, data, reply, 0);
					reply.readException();
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
				return reply;
			}

			/**
			 * Every request starts with the interface token that onTransact enforces.
			 */
			private Parcel begin() {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			@Override
			public void sendBroadcast(int event) throws RemoteException {
				Parcel data = begin();
				data.writeInt(event);
				// Nothing follows the exception header, so the reply is recycled at once.
				call(Stub.TRANSACTION_sendBroadcast, data).recycle();
			}

			@Override
			public void start_stop_DMR(boolean isStart) throws RemoteException {
				Parcel data = begin();
				data.writeInt(isStart ? 1 : 0);
				call(Stub.TRANSACTION_start_stop_DMR, data).recycle();
			}

			@Override
			public void addDMRCallback(IDMRCallback dmrCallback) throws RemoteException {
				Parcel data = begin();
				// A null callback goes out as a null binder.
				data.writeStrongBinder(dmrCallback != null ? dmrCallback.asBinder() : null);
				call(Stub.TRANSACTION_addDMRCallback, data).recycle();
			}

			@Override
			public void removeDMRCallback(IDMRCallback dmrCallback) throws RemoteException {
				Parcel data = begin();
				data.writeStrongBinder(dmrCallback != null ? dmrCallback.asBinder() : null);
				call(Stub.TRANSACTION_removeDMRCallback, data).recycle();
			}

			@Override
			public String getRenderFriendlyName() throws RemoteException {
				// No arguments, so the request is just the token.
				Parcel reply = call(Stub.TRANSACTION_getRenderFriendlyName, begin());
				String result = reply.readString();
				reply.recycle();
				return result;
			}

			@Override
			public int setRenderFriendlyName(String friendlyName, boolean restartRender) throws RemoteException {
				Parcel data = begin();
				data.writeString(friendlyName);
				data.writeInt(restartRender ? 1 : 0);
				Parcel reply = call(Stub.TRANSACTION_setRenderFriendlyName, data);
				int result = reply.readInt();
				reply.recycle();
				return result;
			}

			@Override
			public int setRenderStatus(RenderStatus status) throws RemoteException {
				Parcel data = begin();
				// The status must not be null: it is written without a presence marker, and the
				// Stub always parses one.
				status.writeToParcel(data, 0);
				Parcel reply = call(Stub.TRANSACTION_setRenderStatus, data);
				int result = reply.readInt();
				reply.recycle();
				return result;
			}

			@Override
			public boolean setAutoStartup(boolean auto) throws RemoteException {
				Parcel data = begin();
				data.writeInt(auto ? 1 : 0);
				Parcel reply = call(Stub.TRANSACTION_setAutoStartup, data);
				// Decoded the same way the Stub wrote it: 1 for true, 0 for false.
				boolean result = reply.readInt() != 0;
				reply.recycle();
				return result;
			}
		}
	}
}
