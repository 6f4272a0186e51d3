/*
 * Carries reportMsg(type, time, msg) across processes over Binder. A service extends Stub, and a
 * client turns the service's IBinder into an ICollectorManager with asInterface. The Proxy writes
 * the interface token and the three strings into a Parcel, and Stub.onTransact checks the token
 * and reads them back in the same order, so both sides must agree on that order and on the code.
 */
package com.melsadex.info.collector;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The collector service's Binder interface (what aidl would generate for
 * {@code interface ICollectorManager { void reportMsg(String type, String time, String msg); }}).
 */
public interface ICollectorManager extends IInterface {

    void reportMsg(String type, String time, String msg) throws RemoteException;

    abstract class Stub extends Binder implements ICollectorManager {
        private static final String DESCRIPTOR = "com.melsadex.info.collector.ICollectorManager";
        static final int TRANSACTION_reportMsg = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering this object under DESCRIPTOR lets asInterface find it through
            // queryLocalInterface when the caller shares its process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ICollectorManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICollectorManager) {
                return (ICollectorManager) local;
            }
            // A binder from another process has no local interface, so calls go through a Proxy
            // that marshals them.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_reportMsg) {
                // Throws SecurityException unless the caller wrote DESCRIPTOR as its token. Any
                // other code falls through to Binder's default handling.
                data.enforceInterface(DESCRIPTOR);
                reportMsg(data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICollectorManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void reportMsg(String type, String time, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(type);
                    data.writeString(time);
                    data.writeString(msg);
                    // Flags 0 make the call wait for the reply. readException rethrows an
                    // exception the service wrote, and the finally recycles both parcels even if
                    // transact throws.
                    remote.transact(TRANSACTION_reportMsg, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
