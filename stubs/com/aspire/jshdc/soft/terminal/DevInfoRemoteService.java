// Stand-in for the AIDL interface of the terminal-management app's device-info service
// (com.aspire.jshdc.soft.terminal), written as the AIDL compiler writes it: getValue reads a named
// device parameter and update writes one, over a bound service.
package com.aspire.jshdc.soft.terminal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DevInfoRemoteService extends IInterface {

    String getValue(String name) throws RemoteException;

    int update(String name, String value, int attribute) throws RemoteException;

    abstract class Stub extends Binder implements DevInfoRemoteService {
        private static final String DESCRIPTOR = "com.aspire.jshdc.soft.terminal.DevInfoRemoteService";
        static final int TRANSACTION_getValue = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_update = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static DevInfoRemoteService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof DevInfoRemoteService) {
                return (DevInfoRemoteService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getValue:
                    data.enforceInterface(DESCRIPTOR);
                    String value = getValue(data.readString());
                    reply.writeNoException();
                    reply.writeString(value);
                    return true;
                case TRANSACTION_update:
                    data.enforceInterface(DESCRIPTOR);
                    int result = update(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements DevInfoRemoteService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getValue(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    remote.transact(TRANSACTION_getValue, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int update(String name, String value, int attribute) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    data.writeString(value);
                    data.writeInt(attribute);
                    remote.transact(TRANSACTION_update, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
