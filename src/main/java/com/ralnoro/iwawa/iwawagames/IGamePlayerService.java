/*
 * Binder interface of GamePlayerService, which runs in the game player process: the process id,
 * the running game's package and path, and a call that finishes the player activity. Written out
 * the way the AIDL tool would generate it, with a Stub for the service side and a Proxy that
 * marshals each call across processes.
 */
package com.ralnoro.iwawa.iwawagames;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Each method may throw RemoteException when it is called through a Proxy, for example when the
 * game player process has died.
 */
public interface IGamePlayerService extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.ralnoro.iwawa.iwawagames.IGamePlayerService {
        /**
         * Both sides must hold this exact string: the proxy writes it as the interface token and
         * enforceInterface in onTransact checks it, so changing it on one side only makes every
         * call fail.
         */
        private static final java.lang.String DESCRIPTOR = "com.ralnoro.iwawa.iwawagames.IGamePlayerService";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR, which is what lets queryLocalInterface in
            // asInterface find it when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IGamePlayerService interface, generating a proxy if
         * needed.
         */
        public static com.ralnoro.iwawa.iwawagames.IGamePlayerService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns non-null only when the binder belongs to the caller's own process; then the
            // service object is used directly and no parcel is written.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.ralnoro.iwawa.iwawagames.IGamePlayerService))) {
                return ((com.ralnoro.iwawa.iwawagames.IGamePlayerService) iin);
            }
            // A binder from another process is wrapped, so each call is marshalled through
            // transact.
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            // Each call case checks the token, runs the implementation, then writes the
            // no-exception header before any result, which is the order the proxy reads them back.
            switch (code) {
                // The framework's descriptor query; it is answered without a token check, since
                // none is written for it.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getPid: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getPid();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_finishGamePlayer: {
                    data.enforceInterface(DESCRIPTOR);
                    this.finishGamePlayer();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getRunningGamePackage: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String result = this.getRunningGamePackage();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getRunningGamePath: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String result = this.getRunningGamePath();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
            }
            // Codes not listed here, including the framework's own, are left to Binder.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.ralnoro.iwawa.iwawagames.IGamePlayerService {
            /**
             * Binder of the service's process; every call goes through it.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getPid() throws android.os.RemoteException {
                // Both parcels come from the shared pool and are recycled in the finally block
                // even when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPid, _data, _reply, 0);
                    // Rethrows on this side an exception the service wrote into the reply; it must
                    // run before readInt because the stub writes the header first.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void finishGamePlayer() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_finishGamePlayer, _data, _reply, 0);
                    // Nothing is returned, but the reply is still read so a failure inside the
                    // service still reaches the caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String getRunningGamePackage() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getRunningGamePackage, _data, _reply, 0);
                    _reply.readException();
                    // A null written by the service with writeString comes back here as null, so
                    // callers must expect it when no game is running.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getRunningGamePath() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getRunningGamePath, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Each code is FIRST_CALL_TRANSACTION plus the method's index, and Stub and Proxy share
         * these constants; getRunningGamePackage, for example, is sent as FIRST_CALL_TRANSACTION +
         * 2 and matched by that case in onTransact. Both processes must be built from the same
         * numbering, or calls reach the wrong method.
         */
        static final int TRANSACTION_getPid = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_finishGamePlayer = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getRunningGamePackage = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getRunningGamePath = (IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    public int getPid() throws android.os.RemoteException;

    public void finishGamePlayer() throws android.os.RemoteException;

    public java.lang.String getRunningGamePackage() throws android.os.RemoteException;

    public java.lang.String getRunningGamePath() throws android.os.RemoteException;
}
