/*
 * Defines the binder contract a widget host uses to talk to the bookkeep widget service. Through
 * it the host asks whether the widget is enabled and reads the last request time. It also
 * registers or unregisters a BookKeepDataCallback that receives pushed data. The proxy writes the
 * interface token and any callback binder, sends a synchronous transaction and reads an exception
 * header before any result. On the other side the stub checks the token, turns callback binders
 * back into BookKeepDataCallback objects and writes results after writeNoException. Both ends rely
 * on the same four transaction codes and on this order of reads and writes.
 */
package com.vivo.wallet.appwidget;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL interface for the bookkeep widget remote service.
 */
public interface BookKeepWidgetInterface extends IInterface {
    /**
     * Returns whether the widget may show data, as decided by the service.
     */
    boolean isEnabled() throws RemoteException;

    /**
     * The service may push data to the callback during this call.
     */
    void registerCallback(BookKeepDataCallback callback) throws RemoteException;

    void unregisterCallback(BookKeepDataCallback callback) throws RemoteException;

    /**
     * Returns a stored timestamp, or 0 when the service has none.
     */
    long getRequestTime() throws RemoteException;

    abstract class BookKeepWidgetStub extends Binder implements BookKeepWidgetInterface {
        /**
         * Codes 1 to 4 must match on both ends. They are unrelated to the codes in the other
         * interfaces.
         */
        static final int TRANSACTION_getRequestTime = 1;
        static final int TRANSACTION_registerCallback = 2;
        static final int TRANSACTION_unregisterCallback = 3;
        static final int TRANSACTION_isEnabled = 4;

        public BookKeepWidgetStub() {
            // Lets in-process callers get this object from queryLocalInterface without any
            // parceling.
            this.attachInterface(this, "com.vivo.wallet.appwidget.IBookKeepWidgetInterface");
        }

        /**
         * Returns null for a null binder and the local stub when in-process. In every other case
         * it returns a proxy.
         */
        public static BookKeepWidgetInterface asInterface(IBinder binder) {
            if (null == binder) {
                return null;
            } else {
                IInterface iin = binder.queryLocalInterface("com.vivo.wallet.appwidget.IBookKeepWidgetInterface");
                return (BookKeepWidgetInterface)
                        ((iin != null) && (iin instanceof BookKeepWidgetInterface) ?
                                ((BookKeepWidgetInterface) iin) : new BookKeepWidgetProxy((binder)));
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // Token check for user call codes only, so INTERFACE_TRANSACTION replies without it.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.vivo.wallet.appwidget.IBookKeepWidgetInterface");
            }

            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.vivo.wallet.appwidget.IBookKeepWidgetInterface");
                    return true;
                case TRANSACTION_getRequestTime: {
                    // The exception header goes before the result because the proxy reads it
                    // first.
                    long _result = this.getRequestTime();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    com.vivo.wallet.appwidget.BookKeepDataCallback _arg0;
                    // A binder from another process becomes a DataCallbackProxy, so calls on it
                    // travel back to the caller. A binder from this process becomes the callback
                    // itself, and a null binder gives null.
                    _arg0 = com.vivo.wallet.appwidget.BookKeepDataCallback.DataCallbackStub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    com.vivo.wallet.appwidget.BookKeepDataCallback _arg0;
                    // A new proxy object is built on each call. Matching it with the registered
                    // one therefore depends on the underlying binder, not on the object.
                    _arg0 = com.vivo.wallet.appwidget.BookKeepDataCallback.DataCallbackStub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isEnabled: {
                    boolean _result = this.isEnabled();
                    reply.writeNoException();
                    // A boolean travels as an int, 1 for true and 0 for false.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }

        }

        /**
         * Client side, which sends each method as a synchronous transaction to the service binder.
         */
        private static class BookKeepWidgetProxy implements BookKeepWidgetInterface {
            private IBinder remote;

            BookKeepWidgetProxy(IBinder obj) {
                this.remote = obj;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public boolean isEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken("com.vivo.wallet.appwidget.IBookKeepWidgetInterface");
                    this.remote.transact(BookKeepWidgetStub.TRANSACTION_isEnabled, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public void registerCallback(BookKeepDataCallback _arg0) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.vivo.wallet.appwidget.IBookKeepWidgetInterface");
                    // Writes the callback's binder so the service can call back into this process.
                    // A null callback is written as a null binder.
                    _data.writeStrongInterface(_arg0);
                    this.remote.transact(BookKeepWidgetStub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void unregisterCallback(BookKeepDataCallback _arg0) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.vivo.wallet.appwidget.IBookKeepWidgetInterface");
                    _data.writeStrongInterface(_arg0);
                    this.remote.transact(BookKeepWidgetStub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public long getRequestTime() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                long _result;
                try {
                    _data.writeInterfaceToken("com.vivo.wallet.appwidget.IBookKeepWidgetInterface");
                    this.remote.transact(BookKeepWidgetStub.TRANSACTION_getRequestTime, _data, _reply, 0);
                    _reply.readException();
                    // The long comes after the exception header, in the order the stub wrote them.
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }
}
