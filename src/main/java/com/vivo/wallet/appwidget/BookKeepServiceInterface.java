/*
 * Defines the binder contract for asking the bookkeep data service to refresh widgets and to
 * report events. The proxy turns each call into a parcel carrying the interface token and the
 * arguments in a fixed order. It sends the parcel with the matching transaction code. The stub's
 * onTransact checks the token, reads the arguments back in that same order and calls the subclass
 * method. Both sides share the transaction codes and the map encoding: a size of -1 for null,
 * otherwise the size followed by key/value string pairs.
 */
package com.vivo.wallet.appwidget;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * Service interface for bookkeep widget operations.
 */
public interface BookKeepServiceInterface extends IInterface {
    void reportEvent(String eventId, Map<String, String> params, int source) throws RemoteException;

    void getBookKeepData(List<String> componentNames, int source) throws RemoteException;

    abstract class BookKeepServiceStub extends Binder implements BookKeepServiceInterface {
        /**
         * The proxy and stub must agree on these codes. Changing one without the other sends
         * arguments to the wrong method.
         */
        static final int TRANSACTION_getBookKeepData = 1;
        static final int TRANSACTION_reportEvent = 2;

        public BookKeepServiceStub() {
            // Lets queryLocalInterface return this object to callers in the same process.
            this.attachInterface(this, "com.vivo.wallet.appwidget.IBookKeepServiceInterface");
        }

        /**
         * Gives null for a null binder and the local stub when in-process. In every other case it
         * gives a new proxy.
         */
        public static BookKeepServiceInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.vivo.wallet.appwidget.IBookKeepServiceInterface");
            if (((iin != null) && (iin instanceof BookKeepServiceInterface))) {
                return ((BookKeepServiceInterface) iin);
            }
            return new BookKeepServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // The token is checked only for user call codes, FIRST_CALL_TRANSACTION through
            // LAST_CALL_TRANSACTION.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.vivo.wallet.appwidget.IBookKeepServiceInterface");
            }

            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.vivo.wallet.appwidget.IBookKeepServiceInterface");
                    return true;
                case TRANSACTION_getBookKeepData: {
                    java.util.List<String> _arg0;
                    // Reads a count and then that many strings. A count of -1 gives a null list.
                    _arg0 = data.createStringArrayList();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.getBookKeepData(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportEvent: {
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.util.Map<String, String> _arg1;
                    // A negative length means the sender passed a null map. Zero or more gives a
                    // new HashMap.
                    int _arg1_length = data.readInt();
                    if (_arg1_length < 0) {
                        _arg1 = null;
                    } else {
                        _arg1 = new java.util.HashMap<String, String>();
                    }
                    // For a length of 2 this reads four strings, key, value, key, value. A
                    // negative length gives an empty range, so nothing is read and the map stays
                    // null.
                    java.util.stream.IntStream.range(0, _arg1_length).forEach(i -> readMapEntry(data, _arg1, i));
                    int _arg2;
                    // The source is read after the map entries because the proxy writes it last.
                    _arg2 = data.readInt();
                    this.reportEvent(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }

        }

        private static void readMapEntry(Parcel data, Map map, int i) {
            // The key is read before the value, matching writeMapEntry.
            map.put(data.readString(), data.readString());
        }

        /**
         * Sends calls to a remote service binder, with synchronous transactions.
         */
        private static class BookKeepServiceProxy implements BookKeepServiceInterface {
            private IBinder remote;

            BookKeepServiceProxy(IBinder obj) {
                this.remote = obj;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void getBookKeepData(List<String> strings, int source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.vivo.wallet.appwidget.IBookKeepServiceInterface");
                    // A null list is written as a count of -1, which the stub turns back into
                    // null.
                    _data.writeStringList(strings);
                    _data.writeInt(source);
                    this.remote.transact(BookKeepServiceStub.TRANSACTION_getBookKeepData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void reportEvent(String eventId, Map<String, String> params, int source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.vivo.wallet.appwidget.IBookKeepServiceInterface");
                    _data.writeString(eventId);
                    // -1 marks a null map so the stub can tell it apart from an empty one.
                    if (null == params) {
                        _data.writeInt(-1);
                    } else {
                        java.util.Set<java.util.Map.Entry<String, String>> _param1_entrySet = params.entrySet();
                        // Writes the entry count and then each pair. For example, {a=1, b=2}
                        // becomes 2, "a", "1", "b", "2", with pairs in the map's iteration order.
                        _data.writeInt(_param1_entrySet.size());
                        params.forEach((key, value) -> writeMapEntry(_data, key, value));
                    }
                    // Source goes last, after all map entries, to match the order the stub reads
                    // in.
                    _data.writeInt(source);
                    this.remote.transact(BookKeepServiceStub.TRANSACTION_reportEvent, _data, _reply, 0);
                    // Rethrows any exception the service reported. The finally block still
                    // recycles both parcels.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            private static void writeMapEntry(Parcel _data, String key, String value) {
                _data.writeString(key);
                _data.writeString(value);
            }
        }
    }
}
