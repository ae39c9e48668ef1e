/*
 * Defines a Binder IPC contract for driving media playback on a renderer, addressed by a udn
 * string and an instance ID. Its calls set a source, stop, play, pause, seek, query the position,
 * and run two generic actions that return strings. Stub runs in the implementing process:
 * onTransact checks the interface token, reads the arguments in the order Proxy wrote them, calls
 * the implementation and writes the result. Proxy wraps a binder from another process and marshals
 * each call into a synchronous transaction whose code matches a Stub constant. A transaction code,
 * its Stub case and its Proxy method must be changed together.
 */
package com.garnelor.dlna.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method takes udn and instanceID as its first two arguments; the int or String it returns
 * is whatever the implementing side produced.
 */
public interface IDMRCallback extends IInterface{
	public int setDataSource(String udn, int instanceID, String uri,String metaData, String mimeType) throws RemoteException;

	public int   stop(String udn, int instanceID,int stopmode) throws RemoteException;
	
	public int   play(String udn, int instanceID,String playSpeed) throws RemoteException;
	
	public int pause(String udn, int instanceID) throws RemoteException;
	
	public int seek(String udn, int instanceID, String seekMode, int target) throws RemoteException;

	public int getPosition(String udn, int instanceID) throws RemoteException;
	
	public String setGeneralAction(String udn, int instanceID,String methodName, String paramName) throws RemoteException;
	
	public String setDpsAction(String udn, int instanceID,String methodName, String paramName) throws RemoteException;

	public static abstract class Stub extends Binder implements
			IDMRCallback {
		/**
		 * Each transaction code must be unique, because Proxy sends it and onTransact switches on
		 * it; the two sides must agree on every value.
		 */
		static final int TRANSACTION_setDataSource = 1;
		static final int TRANSACTION_stop = 2;
		static final int TRANSACTION_play = 3;
		static final int TRANSACTION_pause = 4;
		static final int TRANSACTION_seek = 5;
		static final int TRANSACTION_getPosition = 6;
		static final int TRANSACTION_setGeneralAction = 7;
		static final int TRANSACTION_setDpsAction = 8;
		/**
		 * Proxy writes this token at the head of every request, enforceInterface rejects requests
		 * that lack it, and queryLocalInterface looks up the local object by it.
		 */
		private static final String DESCRIPTOR = "com.garnelor.dlna.service.IDMRCallback";
		
		public Stub() {
			// Registering under DESCRIPTOR lets asInterface in the same process get this object
			// back and skip marshalling entirely.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * A null binder gives null; a local object registered under DESCRIPTOR is returned as is;
		 * any other binder is wrapped in a new Proxy.
		 */
		public static IDMRCallback asInterface(IBinder obj) {
			IInterface iInterface;	
			return ((obj == null)?	null: ((iInterface = obj.queryLocalInterface(DESCRIPTOR)) != null && iInterface instanceof IDMRCallback)
					?(IDMRCallback)iInterface:new IDMRCallback.Stub.Proxy(obj));
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// Stays true for every handled code; only the default branch can change it, by
			// deferring to Binder.
			boolean bRet = true;
			
				int res=0;
				String result=null;
			switch (code) {
			case TRANSACTION_setDataSource:{
				data.enforceInterface(DESCRIPTOR);
				// Java evaluates arguments left to right, so these reads consume the Parcel in the
				// order Proxy wrote it: udn, instanceID, uri, metaData, mimeType.
				res = this.setDataSource(data.readString(),data.readInt(),data.readString(),
						data.readString(),data.readString());
				// The no-exception header must come before the result, because Proxy calls
				// readException before reading the value.
				reply.writeNoException();
				reply.writeInt(res);
				break;}
			case TRANSACTION_stop:{
				data.enforceInterface(DESCRIPTOR);
				res = this.stop(data.readString(),data.readInt(),data.readInt());
				reply.writeNoException();
				reply.writeInt(res);
				break;}
			case TRANSACTION_play:{
				data.enforceInterface(DESCRIPTOR);
				res = this.play(data.readString(),data.readInt(),data.readString());
				reply.writeNoException();
				reply.writeInt(res);
				break;}	
			case TRANSACTION_pause:{
				data.enforceInterface(DESCRIPTOR);
				res = this.pause(data.readString(),data.readInt());
				reply.writeNoException();
				reply.writeInt(res);
				break;}	
			case TRANSACTION_seek:{
				data.enforceInterface(DESCRIPTOR);
				res = this.seek(data.readString(),data.readInt(),data.readString(),data.readInt());
				reply.writeNoException();
				reply.writeInt(res);
				break;}	
			case TRANSACTION_getPosition:{
				data.enforceInterface(DESCRIPTOR);
				res = this.getPosition(data.readString(),data.readInt());
				reply.writeNoException();
				reply.writeInt(res);
				break;}
			case TRANSACTION_setGeneralAction:{
				data.enforceInterface(DESCRIPTOR);
				// The String result is written with writeString, so a null from the implementation
				// reaches the caller as null.
				result = this.setGeneralAction(data.readString(),data.readInt(),data.readString(),data.readString());
				reply.writeNoException();
				reply.writeString(result);
				break;}
			case TRANSACTION_setDpsAction:{
				data.enforceInterface(DESCRIPTOR);
				result = this.setDpsAction(data.readString(),data.readInt(),data.readString(),data.readString());
				reply.writeNoException();
				reply.writeString(result);
				break;}
			// Answers a descriptor query from the Binder framework; it has no interface token, so
			// enforceInterface is not called.
			case INTERFACE_TRANSACTION:{
				reply.writeString(DESCRIPTOR);
				bRet = true;
				break;}
			default:
				// Codes not listed here, such as unknown ones, are handled by Binder's own
				// onTransact.
				bRet = super.onTransact(code, data, reply, flags);
			}
			return bRet;
				
		}
	
		@Override
		public IBinder asBinder() {
			return this;
		}
	
		/**
		 * Holds only the remote binder; each call builds fresh request and reply Parcels, so one
		 * Proxy keeps no per-call state between calls.
		 */
		private static class Proxy implements IDMRCallback {
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				mRemote = remote;
			}
		
			@Override
			public IBinder asBinder() {
				return mRemote;
			}
			
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			
			 
			@Override
			public int setDataSource(String udn, int instanceID, String uri,String metaData, String mimeType) throws RemoteException {
			// Both Parcels come from the pool and are recycled in finally, even when transact or
			// readException throws.
			Parcel	_data = Parcel.obtain(),_reply = Parcel.obtain();
			int _result=0;
			try{
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeString(udn);
			_data.writeInt(instanceID);
			_data.writeString(uri);
			_data.writeString(metaData);
			_data.writeString(mimeType);
		    this.mRemote.
		    transact(Stub.TRANSACTION_setDataSource, _data,_reply, 0);
		    // Rethrows an exception the remote side recorded in the reply instead of returning a
		    // result.
		    _reply.readException();
			_result = _reply.readInt();
			} finally{
				_reply.recycle();
			    _data.recycle();
			    }
		    return _result;
			}

			@Override
			public int stop(String udn, int instanceID, int stopmode) throws RemoteException {
				Parcel _data = Parcel.obtain(),_reply = Parcel.obtain();
				int _result=0;
				try{
				_data.writeInterfaceToken(DESCRIPTOR);
				_data.writeString(udn);
				_data.writeInt(instanceID);
				// Writes the arguments in the same order the stop case reads them: udn,
				// instanceID, stopmode.
				_data.writeInt(stopmode);
			    this.mRemote.
			    transact(Stub.TRANSACTION_stop, _data,_reply, 0);
			    _reply.readException();
				_result = _reply.readInt();
				} finally{
					_reply.recycle();
				    _data.recycle();
				 }
				   return _result;
			
			}

			@Override
			public int play(String udn, int instanceID, String playSpeed) throws RemoteException {
				Parcel _data = Parcel.obtain(),_reply = Parcel.obtain();
				int _result=0;
				try{
				_data.writeInterfaceToken(DESCRIPTOR);
				_data.writeString(udn);
				_data.writeInt(instanceID);
				// playSpeed is sent as a String, matching the readString in the play case.
				_data.writeString(playSpeed);
			    this.mRemote.
			    transact(Stub.TRANSACTION_play, _data,_reply, 0);
			    _reply.readException();
				_result = _reply.readInt();
				} finally{
					_reply.recycle();
				    _data.recycle();
				 }
				   return _result;
			}

			 

			@Override
			public int pause(String udn, int instanceID) throws RemoteException {
				Parcel _data = Parcel.obtain(),_reply = Parcel.obtain();
				int _result=0;
				try{
				_data.writeInterfaceToken(DESCRIPTOR);
				_data.writeString(udn);
				_data.writeInt(instanceID);
			    // pause sends only the udn and instanceID, so the pause case reads just those two
			    // values.
			    this.mRemote.
			    transact(Stub.TRANSACTION_pause, _data,_reply, 0);
			    _reply.readException();
				_result = _reply.readInt();
				} finally{
					_reply.recycle();
				    _data.recycle();
				 }
				   return _result;
			}

			 
			@Override
			public int seek(String udn, int instanceID, String seekMode,
					int target) throws RemoteException {
				Parcel _data = Parcel.obtain(),_reply = Parcel.obtain();
				int _result=0;
				try{
				_data.writeInterfaceToken(DESCRIPTOR);
				_data.writeString(udn);
				_data.writeInt(instanceID);
				_data.writeString(seekMode);
				// target goes last as an int, after the seekMode string, matching the seek case's
				// read order.
				_data.writeInt(target);
			    this.mRemote.
			    transact(Stub.TRANSACTION_seek, _data,_reply, 0);
			    _reply.readException();
				_result = _reply.readInt();
				} finally{
					_reply.recycle();
				    _data.recycle();
				 }
				   return _result;
			}

			@Override
			public int getPosition(String udn, int instanceID)
					throws RemoteException {
				Parcel	_data = Parcel.obtain(),_reply = Parcel.obtain();	
				int _result=0;
				try{
				_data.writeInterfaceToken(DESCRIPTOR);
				_data.writeString(udn);
				_data.writeInt(instanceID);
			    this.mRemote.
			    transact(Stub.TRANSACTION_getPosition, _data,_reply, 0);
			    _reply.readException();
				// The position comes back as a plain int from the reply; nothing in this file
				// fixes its unit.
				_result = _reply.readInt();
				} finally{
					_reply.recycle();
				    _data.recycle();
				 }
				   return _result;
			}

			@Override
			public String setGeneralAction(String udn, int instanceID,
					String methodName, String paramName) throws RemoteException {
				Parcel _data = Parcel.obtain(),_reply = Parcel.obtain();
				String _result=null ;
				try{
				_data.writeInterfaceToken(DESCRIPTOR);
				_data.writeString(udn);
				_data.writeInt(instanceID);
				_data.writeString(methodName);
				_data.writeString(paramName);
			    this.mRemote.
			    transact(Stub.TRANSACTION_setGeneralAction, _data,_reply, 0);
			    _reply.readException();
				// Parcel strings can be null, so _result may be null when the implementation
				// returned null.
				_result = _reply.readString();
				} finally{
					_reply.recycle();
				    _data.recycle();
				 }
				   return _result;
			}

			@Override
			public String setDpsAction(String udn, int instanceID,
					String methodName, String paramName) throws RemoteException {
				Parcel	_data = Parcel.obtain(),_reply = Parcel.obtain();	
				String _result=null;
				try{
				_data.writeInterfaceToken(DESCRIPTOR);
				_data.writeString(udn);
				_data.writeInt(instanceID);
				_data.writeString(methodName);
				// setDpsAction marshals exactly like setGeneralAction; only the transaction code
				// differs, and that code picks which implementation method runs.
				_data.writeString(paramName);
			    this.mRemote.
			    transact(Stub.TRANSACTION_setDpsAction, _data,_reply, 0);
			    _reply.readException();
				_result = _reply.readString();
				} finally{
					_reply.recycle();
				    _data.recycle();
				 }
				   return _result;
			}
		
		
		
		}
	
	
	
	
	
	}
	
}
