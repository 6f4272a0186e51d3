/*
 * Declares the callback a client hands to the core service, with the Binder glue for both ends.
 * The service calls a Proxy, which writes the interface token and the arguments into a Parcel and
 * sends it one-way. In the client, the Stub's onTransact checks the token, reads the arguments
 * back in the same order and calls the client's onCallback or notify. asInterface uses the local
 * object when caller and callback share a process, and a Proxy otherwise.
 */
package com.melsadex.join.homed.stb.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback a client app of the core service registers (AIDL-style, written by hand): answers
 * to its requests (onCallback) and events (notify).
 */
public interface ICoreServiceCallback extends IInterface {
    /**
     * Both ends write or enforce this token; enforceInterface rejects a parcel carrying any other
     * token.
     */
    String DESCRIPTOR = "com.melsadex.join.homed.stb.service.ICoreServiceCallback";
    /**
     * Transaction codes shared by Stub and Proxy; they must be the same on both sides and differ
     * from each other.
     */
    int TRANSACTION_onCallback = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_notify = IBinder.FIRST_CALL_TRANSACTION + 1;

    void onCallback(int opCode, int reqCode, String data) throws RemoteException;

    void notify(int opCode, String data) throws RemoteException;

    /**
     * The client side: implements the callback and receives the calls.
     */
    abstract class Stub extends Binder implements ICoreServiceCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICoreServiceCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Within one process queryLocalInterface returns the Stub itself, so calls skip
            // parceling. Across processes it returns null, and a new Proxy wraps the binder.
            return local instanceof ICoreServiceCallback ? (ICoreServiceCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The reads must follow the Proxy's write order: opCode, reqCode, then data.
                    onCallback(data.readInt(), data.readInt(), data.readString());
                    return true;
                case TRANSACTION_notify:
                    data.enforceInterface(DESCRIPTOR);
                    notify(data.readInt(), data.readString());
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * The service side's view of a client's callback.
     */
    class Proxy implements ICoreServiceCallback {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void onCallback(int opCode, int reqCode, String data) throws RemoteException {
            Parcel p = Parcel.obtain();
            try {
                p.writeInterfaceToken(DESCRIPTOR);
                p.writeInt(opCode);
                p.writeInt(reqCode);
                p.writeString(data);
                // FLAG_ONEWAY with no reply parcel means the service does not wait for the client,
                // and nothing the client's handler returns or throws comes back.
                remote.transact(TRANSACTION_onCallback, p, null, IBinder.FLAG_ONEWAY);
            } finally {
                p.recycle();
            }
        }

        @Override
        public void notify(int opCode, String data) throws RemoteException {
            Parcel p = Parcel.obtain();
            try {
                p.writeInterfaceToken(DESCRIPTOR);
                p.writeInt(opCode);
                p.writeString(data);
                remote.transact(TRANSACTION_notify, p, null, IBinder.FLAG_ONEWAY);
            } finally {
                p.recycle();
            }
        }
    }
}
