/*
 * Binder plumbing for one callback method: Stub decodes transaction 1 into onResult on the
 * implementing side, and Proxy encodes a call into a Parcel for a remote binder. asInterface
 * returns the local object when the binder lives in this process and wraps it in a Proxy
 * otherwise. The bundle travels as an int flag followed by its contents, written by
 * CommandServiceAIDL.ParcelHelper and read back in onTransact.
 */
package com.evmerel.account.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Reply channel of the account app's command service: the SDK implements the stub, the service
 * calls onResult with the package-and-pid it was registered under and the reply bundle.
 */
public interface CommandCallBack extends IInterface {
    String DESCRIPTOR = "com.evmerel.account.aidl.CommandCallBack";

    void onResult(String packageName, Bundle result) throws RemoteException;

    abstract class Stub extends Binder implements CommandCallBack {
        /**
         * Must match the code Proxy sends; 1 is Binder's first call transaction code.
         */
        static final int TRANSACTION_onResult = 1;

        public Stub() {
            // Registers this object as the local interface, so queryLocalInterface finds it and
            // asInterface skips the Proxy within the process.
            attachInterface(this, DESCRIPTOR);
        }

        public static CommandCallBack asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            return iin instanceof CommandCallBack ? (CommandCallBack) iin : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only call codes carry the interface token; INTERFACE_TRANSACTION lies outside this
            // range and is answered without one.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onResult:
                    String packageName = data.readString();
                    // Flag 0 stands for a null bundle, mirroring writeBundle.
                    Bundle result = data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data);
                    this.onResult(packageName, result);
                    // Writes the no-exception header that Proxy's readException expects.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements CommandCallBack {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onResult(String packageName, Bundle result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    CommandServiceAIDL.ParcelHelper.writeBundle(_data, result);
                    // Flags 0 make the call synchronous, so it waits for the reply.
                    this.remote.transact(TRANSACTION_onResult, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so they return to the pool even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
