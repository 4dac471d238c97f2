/*
 * Binder interface between an app and the authorize service, covering configuration validity, key
 * exchange, authorization, registration checks and the lists of authorized apps and purchases. The
 * Stub runs in the service and maps incoming transaction codes onto the abstract methods. The
 * Proxy runs in the caller and packs each call into a Parcel using the same codes. The Proxy's
 * write order and the Stub's read order must match for every method, and both sides must agree on
 * DESCRIPTOR and the code numbering.
 */
package com.ralnoro.registerlib;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Implemented by the service through Stub and by callers through Proxy; every method may throw
 * RemoteException when the remote process fails.
 */
public interface IAuthorizeService extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.ralnoro.registerlib.IAuthorizeService {
        /**
         * Interface token written by every Proxy call and checked by every Stub case; changing it
         * on only one side makes enforceInterface reject the call.
         */
        private static final java.lang.String DESCRIPTOR = "com.ralnoro.registerlib.IAuthorizeService";
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object so that queryLocalInterface on the same binder returns it,
            // letting same-process callers skip marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.ralnoro.registerlib.IAuthorizeService interface,
         * generating a proxy if needed.
         */
        public static com.ralnoro.registerlib.IAuthorizeService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A matching local interface means the service lives in this process, so the object is
            // used directly instead of through a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.ralnoro.registerlib.IAuthorizeService))) {
                return ((com.ralnoro.registerlib.IAuthorizeService) iin);
            }
            // A binder from another process is wrapped so that each method call becomes a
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
            switch (code) {
                // Answers the framework's descriptor query without requiring an interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isRegisterConfigValid: {
                    // Throws SecurityException if the caller's token does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isRegisterConfigValid();
                    // Written before the result so the Proxy's readException finds no error and
                    // then reads the payload.
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0; the Proxy treats any nonzero value as true.
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }

                case TRANSACTION_getAuthorizeKey: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String result = this.getAuthorizeKey(_arg0);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }

                case TRANSACTION_authorize: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    java.lang.String _arg1;
                    // Read in the same order the Proxy wrote them: package name first, then key.
                    _arg0 = data.readString();
                    _arg1 = data.readString();
                    java.lang.String result = this.authorize(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }

                case TRANSACTION_checkRegister: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    boolean result = this.checkRegister(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }

                case TRANSACTION_getAuthorizeApps: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<java.lang.String> result = this.getAuthorizeApps();
                    reply.writeNoException();
                    // A null list is written as a null marker, which createStringArrayList on the
                    // other side turns back into null.
                    reply.writeStringList(result);
                    return true;
                }

                case TRANSACTION_getAuthorizePurchases: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.util.List<java.lang.String> result = this.getAuthorizePurchases(_arg0);
                    reply.writeNoException();
                    reply.writeStringList(result);
                    return true;
                }

            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation holding the remote binder; each method obtains two Parcels,
         * writes the token and arguments, transacts with flags 0, then reads the reply.
         */
        private static class Proxy implements com.ralnoro.registerlib.IAuthorizeService {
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
            public boolean isRegisterConfigValid() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a blocking two-way call, so the caller waits until the
                    // service replies.
                    mRemote.transact(Stub.TRANSACTION_isRegisterConfigValid, _data, _reply, 0);
                    // Rethrows an exception recorded in the reply before any result is read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    // Parcels come from a pool, so both are recycled in finally even when transact
                    // or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getAuthorizeKey(java.lang.String packageName) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null package name is written as a null string and reaches the service as
                    // null.
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_getAuthorizeKey, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String authorize(java.lang.String packageName, java.lang.String key) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(key);
                    mRemote.transact(Stub.TRANSACTION_authorize, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean checkRegister(java.lang.String packageName) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_checkRegister, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.util.List<java.lang.String> getAuthorizeApps() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<java.lang.String> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAuthorizeApps, _data, _reply, 0);
                    _reply.readException();
                    // Returns null when the service replied with a null list.
                    _result = _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.util.List<java.lang.String> getAuthorizePurchases(java.lang.String packageName) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<java.lang.String> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_getAuthorizePurchases, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in method order; reordering or inserting a
         * method changes them and breaks callers built against the old numbering.
         */
        static final int TRANSACTION_isRegisterConfigValid = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getAuthorizeKey = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_authorize = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_checkRegister = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getAuthorizeApps = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getAuthorizePurchases = (IBinder.FIRST_CALL_TRANSACTION + 5);
    }

    /**
     * True when the service accepts its registration configuration; RegisterClient's first flow
     * stops with reason 1 on false.
     */
    public boolean isRegisterConfigValid() throws android.os.RemoteException;

    /**
     * Returns a hex 3DES ciphertext, which RegisterClient decrypts using the MD5 hex of its own
     * package name as the key.
     */
    public java.lang.String getAuthorizeKey(java.lang.String packageName) throws android.os.RemoteException;

    /**
     * key carries a 3DES-encrypted token; RegisterClient decrypts the reply with the same key and
     * compares it with the string form of AuthResult.ALLOWED.
     */
    public java.lang.String authorize(java.lang.String packageName, java.lang.String key) throws android.os.RemoteException;

    /**
     * In RegisterClient this is asked only after authorize succeeds; false leads to error reason
     * 0.
     */
    public boolean checkRegister(java.lang.String packageName) throws android.os.RemoteException;

    public java.util.List<java.lang.String> getAuthorizeApps() throws android.os.RemoteException;

    /**
     * Purchase list for one package, which RegisterClient hands to the listener's
     * onRegisterFinished.
     */
    public java.util.List<java.lang.String> getAuthorizePurchases(java.lang.String packageName) throws android.os.RemoteException;
}
