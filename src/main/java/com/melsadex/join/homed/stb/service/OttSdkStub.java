/*
 * Decodes incoming calls of the SDK service and leaves their handling to a subclass through
 * callOneway, call and setSurface. onTransact checks each parcel's interface token, reads the
 * arguments in a fixed order and writes a reply for every call except callOneway. Registered
 * client callbacks sit in a copy-on-write list that several binder threads may read and change at
 * once. Each registration is tied to its binder's death, which removes the callback and then
 * reports the client's uid to onClientDied.
 */
package com.melsadex.join.homed.stb.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Binder of the USB-live SDK service (AIDL-style, written by hand). Client apps register a
 * callback, call the service (call answers at once, callOneway answers through the callback) and
 * hand it the surface to play on. When a client's process dies its callback goes and
 * onClientDied(uid) is called.
 */
public abstract class OttSdkStub extends Binder implements IInterface {
    protected static final String TAG = "USBLiveService";
    public static final String DESCRIPTOR = "com.melsadex.join.homed.stb.service.IOttSdk";
    public static final int TRANSACTION_callOneway = IBinder.FIRST_CALL_TRANSACTION;
    public static final int TRANSACTION_call = IBinder.FIRST_CALL_TRANSACTION + 1;
    public static final int TRANSACTION_setSurface = IBinder.FIRST_CALL_TRANSACTION + 2;
    public static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
    public static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 4;

    /**
     * Duplicates are allowed: registering the same binder twice adds two entries, and
     * unregistering removes both.
     */
    protected final List<ICoreServiceCallback> callbacks = new CopyOnWriteArrayList<>();

    public OttSdkStub() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public abstract void callOneway(int opCode, int reqCode, String data) throws RemoteException;

    public abstract String call(int opCode, String data) throws RemoteException;

    public abstract void setSurface(int code, Surface surface) throws RemoteException;

    /**
     * The client uid's process died.
     */
    protected void onClientDied(int uid) {
        Log.d(TAG, "onClientDied uid = " + uid);
    }

    public void registerCallback(final ICoreServiceCallback cb, final int uid) throws RemoteException {
        // A null binder read from the parcel arrives here as null and is ignored.
        if (cb == null) return;
        final IBinder binder = cb.asBinder();
        // linkToDeath comes before the add, so if the client is already dead it throws and nothing
        // is registered.
        binder.linkToDeath(new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                unregisterCallback(cb);
                onClientDied(uid);
            }
        }, 0);
        callbacks.add(cb);
    }

    public void unregisterCallback(ICoreServiceCallback cb) {
        for (ICoreServiceCallback c : callbacks) {
            // Compared by binder, because asInterface wraps the same binder in a new Proxy on each
            // call, so the wrapper objects differ.
            if (c.asBinder() == cb.asBinder()) {
                // Removing while iterating is allowed, because the loop runs over a snapshot of
                // the copy-on-write list.
                callbacks.remove(c);
            }
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_callOneway:
                data.enforceInterface(DESCRIPTOR);
                // No reply is written here, unlike the other calls.
                callOneway(data.readInt(), data.readInt(), data.readString());
                return true;
            case TRANSACTION_call: {
                data.enforceInterface(DESCRIPTOR);
                String result = call(data.readInt(), data.readString());
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            case TRANSACTION_setSurface: {
                data.enforceInterface(DESCRIPTOR);
                int handle = data.readInt();
                // A 0 flag means the client sent no surface, and setSurface gets null; otherwise a
                // Surface parcel follows.
                Surface surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                setSurface(handle, surface);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_registerCallback:
                data.enforceInterface(DESCRIPTOR);
                // getCallingUid is read while the transaction runs, so it gives the uid of the
                // client's process for onClientDied.
                registerCallback(ICoreServiceCallback.Stub.asInterface(data.readStrongBinder()), getCallingUid());
                reply.writeNoException();
                return true;
            case TRANSACTION_unregisterCallback: {
                data.enforceInterface(DESCRIPTOR);
                ICoreServiceCallback cb = ICoreServiceCallback.Stub.asInterface(data.readStrongBinder());
                if (cb != null) unregisterCallback(cb);
                reply.writeNoException();
                return true;
            }
        }
        return super.onTransact(code, data, reply, flags);
    }
}
