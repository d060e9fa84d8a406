/*
 * Binder plumbing for a two-method service: registering a callback binder under a caller string,
 * then sending command bundles under that string. Stub.onTransact decodes transactions 1 and 2
 * into those methods, while Proxy encodes a call as the interface token, the caller string, then
 * either the callback's binder or the flagged bundle. asInterface returns the in-process object
 * directly and wraps a remote binder in a Proxy. ParcelHelper is shared with
 * CommandCallBack.Proxy, so both interfaces send a null bundle as the same single 0 flag.
 */
package com.evmerel.account.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The account app's command service: a client registers its reply channel under its
 * package-and-pid, then sends commands as bundles carrying commandID and commandType.
 */
public interface CommandServiceAIDL extends IInterface {
    String DESCRIPTOR = "com.evmerel.account.aidl.CommandServiceAIDL";

    void registerCommandCallBack(String pkgAndPid, CommandCallBack callBack) throws RemoteException;

    void doCommand(String pkgAndPid, Bundle command) throws RemoteException;

    abstract class Stub extends Binder implements CommandServiceAIDL {
        /**
         * Codes must match on both sides; swapping them would route a register call into
         * doCommand.
         */
        static final int TRANSACTION_registerCommandCallBack = 1;
        static final int TRANSACTION_doCommand = 2;

        public Stub() {
            // Lets asInterface find this object through queryLocalInterface and return it without
            // a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static CommandServiceAIDL asInterface(IBinder binder) {
            // A null binder yields null rather than a Proxy.
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            return iin instanceof CommandServiceAIDL ? (CommandServiceAIDL) iin : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Call codes must carry this interface's token; a parcel with another descriptor is
            // rejected by enforceInterface with a SecurityException.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCommandCallBack:
                    String pkg = data.readString();
                    // The callback binder goes through CommandCallBack.Stub.asInterface, so a null
                    // binder registers null and a remote binder becomes a CommandCallBack.Proxy.
                    this.registerCommandCallBack(pkg, CommandCallBack.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_doCommand:
                    String caller = data.readString();
                    // Flag 0 decodes to a null command.
                    Bundle command = data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data);
                    this.doCommand(caller, command);
                    // Writes the no-exception header Proxy.doCommand reads back.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements CommandServiceAIDL {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void registerCommandCallBack(String pkgAndPid, CommandCallBack callBack) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgAndPid);
                    // A null callback is sent as a null binder, which onTransact turns back into
                    // null.
                    _data.writeStrongBinder(callBack != null ? callBack.asBinder() : null);
                    this.remote.transact(TRANSACTION_registerCommandCallBack, _data, _reply, 0);
                    // Rethrows any exception the service wrote, after the synchronous transact
                    // returns.
                    _reply.readException();
                } finally {
                    // Recycled in finally, so both parcels return to the pool even when the call
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void doCommand(String pkgAndPid, Bundle command) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgAndPid);
                    // Writes flag 1 and then the bundle, or only flag 0 for null, matching
                    // onTransact's readInt check.
                    ParcelHelper.writeBundle(_data, command);
                    this.remote.transact(TRANSACTION_doCommand, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * writeBundle is package-private, so only code in this package, such as both Proxy classes,
     * uses it.
     */
    class ParcelHelper {
        static void writeBundle(Parcel data, Bundle value) {
            if (value != null) {
                data.writeInt(1);
                // Flags 0 here; the reader sees the int 1 first and then Bundle.CREATOR reads
                // these contents.
                value.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
        }
    }
}
