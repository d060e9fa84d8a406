/*
 * Defines the binder contract through which bookkeep data is pushed to a registered listener,
 * possibly in another process. A caller holds a proxy from asInterface and calls onBookKeepData.
 * The proxy writes the interface token and the data into a parcel and sends transaction 1. The
 * receiving stub checks the token, rebuilds the data and calls its own onBookKeepData. Both sides
 * use ParcelHelper, so the nullable encoding matches on each end.
 */
package com.vivo.wallet.appwidget;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.vivo.wallet.appwidget.bean.IBookKeepData;

/**
 * Callback interface for bookkeep data updates.
 */
public interface BookKeepDataCallback extends IInterface {
    /**
     * Gets one data object per call, which is null when the sender passed null.
     */
    void onBookKeepData(IBookKeepData data) throws RemoteException;

    /**
     * Receiving side, which turns incoming transactions into onBookKeepData calls on the subclass.
     */
    abstract class DataCallbackStub extends Binder implements BookKeepDataCallback {
        static final int TRANSACTION_onBookKeepData = 1;

        public DataCallbackStub() {
            // Registers this object under the descriptor, so a queryLocalInterface call in the
            // same process returns it directly and no parcel is used.
            attachInterface(this, "com.vivo.wallet.appwidget.IBookKeepDataCallback");
        }

        /**
         * Returns null for a null binder and the local object when the binder lives in this
         * process. In every other case it wraps the binder in a new proxy.
         */
        public static BookKeepDataCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iin = binder.queryLocalInterface("com.vivo.wallet.appwidget.IBookKeepDataCallback");
                return (BookKeepDataCallback)
                        (iin != null && iin instanceof BookKeepDataCallback ?
                                (BookKeepDataCallback) iin : new DataCallbackProxy(binder));
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is checked only for user call codes, the range from FIRST_CALL_TRANSACTION
            // to LAST_CALL_TRANSACTION, so system codes such as INTERFACE_TRANSACTION skip the
            // check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.vivo.wallet.appwidget.IBookKeepDataCallback");
            }

            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.vivo.wallet.appwidget.IBookKeepDataCallback");
                    return true;
                case TRANSACTION_onBookKeepData:
                    // Reads the int marker and then, when the marker is nonzero, the object
                    // itself, in the same order DataCallbackProxy wrote them.
                    IBookKeepData _arg0 = (IBookKeepData) ParcelHelper.readParcelable(data, IBookKeepData.CREATOR);
                    this.onBookKeepData(_arg0);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }

        }

        /**
         * Sending side, which forwards each call to the remote binder.
         */
        private static class DataCallbackProxy implements BookKeepDataCallback {
            private IBinder remote;

            DataCallbackProxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onBookKeepData(IBookKeepData bookKeepData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.vivo.wallet.appwidget.IBookKeepDataCallback");
                    ParcelHelper.writeParcelable(_data, bookKeepData, 0);
                    // Flags 0 make the call synchronous, so this blocks until the stub returns.
                    // readException then rethrows any exception the other side wrote.
                    this.remote.transact(DataCallbackStub.TRANSACTION_onBookKeepData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }

    /**
     * Wire format for a nullable parcelable: an int 0 for null, or an int 1 followed by the
     * object's own fields.
     */
    class ParcelHelper {
        private static <T> T readNullable(Parcel data, Parcelable.Creator<T> creator) {
            int status = data.readInt();
            // Any nonzero marker counts as present. A marker of 0 reads nothing more and returns
            // null.
            return status == 0 ? null : creator.createFromParcel(data);
        }

        private static <T extends Parcelable> void writeNullable(Parcel data, T value, int flags) {
            if (value != null) {
                data.writeInt(1);
                value.writeToParcel(data, flags);
            } else {
                data.writeInt(0);
            }

        }

        static Object readParcelable(Parcel data, Parcelable.Creator creator) {
            return readNullable(data, creator);
        }

        static void writeParcelable(Parcel data, Parcelable value, int flags) {
            writeNullable(data, value, flags);
        }
    }
}
