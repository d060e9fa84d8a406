/*
 * Defines the binder contract for the component service, with a Stub that unpacks incoming
 * transactions and a Proxy that packs outgoing calls. A caller wraps the service's IBinder with
 * Stub.asInterface and calls methods on the result. The Proxy writes the interface token and the
 * arguments into a Parcel and sends it synchronously. The receiving Stub checks the token, reads
 * the arguments in the same order and calls the implementation. The eight lifecycle methods share
 * one argument layout (activity, widget id, widget), so each side routes them through one helper,
 * and only checkComponent returns a value across the call.
 */
package componentevent;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The launcher's component service, bound by ProtocolConnector: the widget process reports its
 * activity lifecycle here, asks to bind widget ids and sends window and command events.
 */
public interface ComponentEventProcess extends IInterface {
    /**
     * Written as the interface token of every outgoing call and checked by enforceInterface on
     * receipt, so both processes must use the identical string.
     */
    String DESCRIPTOR = "componentevent.ComponentEventProcess";

    void registerCallback(String packageName, ComponentEventProcessCallback callback) throws RemoteException;

    void startComponent(ComponentName activity, int appWidgetId, ComponentName widget) throws RemoteException;

    void stopComponent(ComponentName activity, int appWidgetId, ComponentName widget) throws RemoteException;

    void pauseComponent(ComponentName activity, int appWidgetId, ComponentName widget) throws RemoteException;

    void resumeComponent(ComponentName activity, int appWidgetId, ComponentName widget) throws RemoteException;

    void bindComponent(ComponentName activity, int appWidgetId, ComponentName widget) throws RemoteException;

    void unbindComponent(ComponentName activity, int appWidgetId, ComponentName widget) throws RemoteException;

    void moveComponent(ComponentName activity, int appWidgetId, ComponentName widget) throws RemoteException;

    void removeComponent(ComponentName activity, int appWidgetId, ComponentName widget) throws RemoteException;

    boolean checkComponent(int requestCode, ComponentName activity, int appWidgetId, ComponentName provider) throws RemoteException;

    void sendComponentEvent(ComponentName activity, int appWidgetId, ComponentName widget, Bundle data) throws RemoteException;

    void notifyEvent(int appWidgetId, ComponentName widget, Bundle data) throws RemoteException;

    void notifyEventWithCode(int appWidgetId, int code, ComponentName widget, Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements ComponentEventProcess {
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION in declaration order. onTransact's
         * range check and its default branch rely on that, and both ends must share the numbering,
         * so inserting or reordering one code shifts every later one.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_startComponent = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_stopComponent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_pauseComponent = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_resumeComponent = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_bindComponent = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_unbindComponent = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_moveComponent = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_removeComponent = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_checkComponent = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_sendComponentEvent = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_notifyEvent = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_notifyEventWithCode = IBinder.FIRST_CALL_TRANSACTION + 12;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the service's own process queryLocalInterface returns the Stub itself, and calls then
         * skip parceling; anywhere else a Proxy forwards them over the binder. A null binder
         * yields null.
         */
        public static ComponentEventProcess asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ComponentEventProcess ? (ComponentEventProcess) iin : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's descriptor query is answered before the range check and without a
            // token check.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface's range are left to Binder's own handling instead of
            // being dispatched here.
            if (code < TRANSACTION_registerCallback || code > TRANSACTION_notifyEventWithCode) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects a parcel whose token is not DESCRIPTOR before any argument is read;
            // Parcel.enforceInterface throws SecurityException in that case.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_registerCallback:
                    // A null binder gives a null callback, since asInterface returns null for it.
                    registerCallback(data.readString(),
                            ComponentEventProcessCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                // Returns early because this is the only call with a result: the boolean follows
                // the no-exception header as 1 or 0, and the Proxy reads it back with readInt.
                case TRANSACTION_checkComponent: {
                    int requestCode = data.readInt();
                    ComponentName activity = ComponentName.readFromParcel(data);
                    int appWidgetId = data.readInt();
                    // The provider name is read last, matching the order in which the Proxy wrote
                    // it.
                    boolean allowed = checkComponent(requestCode, activity, appWidgetId, ComponentName.readFromParcel(data));
                    reply.writeNoException();
                    reply.writeInt(allowed ? 1 : 0);
                    return true;
                }
                case TRANSACTION_sendComponentEvent: {
                    ComponentName activity = ComponentName.readFromParcel(data);
                    int appWidgetId = data.readInt();
                    ComponentName widget = ComponentName.readFromParcel(data);
                    // readTypedObject returns null when the sender passed a null Bundle, since
                    // writeTypedObject writes a presence flag first.
                    sendComponentEvent(activity, appWidgetId, widget, data.readTypedObject(Bundle.CREATOR));
                    break;
                }
                case TRANSACTION_notifyEvent: {
                    int appWidgetId = data.readInt();
                    ComponentName widget = ComponentName.readFromParcel(data);
                    notifyEvent(appWidgetId, widget, data.readTypedObject(Bundle.CREATOR));
                    break;
                }
                case TRANSACTION_notifyEventWithCode: {
                    int appWidgetId = data.readInt();
                    // The widget id precedes the event code here, mirroring the Proxy's write
                    // order.
                    int eventCode = data.readInt();
                    ComponentName widget = ComponentName.readFromParcel(data);
                    notifyEventWithCode(appWidgetId, eventCode, widget, data.readTypedObject(Bundle.CREATOR));
                    break;
                }
                // Only the eight lifecycle codes, startComponent through removeComponent, reach
                // this branch; they all share one layout: activity, widget id, widget.
                default: {
                    ComponentName activity = ComponentName.readFromParcel(data);
                    int appWidgetId = data.readInt();
                    onLifecycle(code, activity, appWidgetId, ComponentName.readFromParcel(data));
                    break;
                }
            }
            // Calls without a result still write the no-exception header, so the Proxy's
            // readException has something to read.
            reply.writeNoException();
            return true;
        }

        /**
         * Dispatches a code that onTransact has already narrowed to the startComponent to
         * removeComponent range.
         */
        private void onLifecycle(int code, ComponentName activity, int appWidgetId, ComponentName widget)
                throws RemoteException {
            switch (code) {
                case TRANSACTION_startComponent:
                    startComponent(activity, appWidgetId, widget);
                    break;
                case TRANSACTION_stopComponent:
                    stopComponent(activity, appWidgetId, widget);
                    break;
                case TRANSACTION_pauseComponent:
                    pauseComponent(activity, appWidgetId, widget);
                    break;
                case TRANSACTION_resumeComponent:
                    resumeComponent(activity, appWidgetId, widget);
                    break;
                case TRANSACTION_bindComponent:
                    bindComponent(activity, appWidgetId, widget);
                    break;
                case TRANSACTION_unbindComponent:
                    unbindComponent(activity, appWidgetId, widget);
                    break;
                case TRANSACTION_moveComponent:
                    moveComponent(activity, appWidgetId, widget);
                    break;
                // Given the range check and the explicit cases, only removeComponent's code is
                // left to reach this branch.
                default:
                    removeComponent(activity, appWidgetId, widget);
                    break;
            }
        }

        /**
         * Client side: each method writes its arguments in exactly the order the Stub reads them.
         */
        private static class Proxy implements ComponentEventProcess {
            private final IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends one call; the reply is read (and returned to the caller) only for checkComponent. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // Flags 0 make the transaction synchronous, so the caller blocks until the service
                // has replied.
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the service reported in the reply header; otherwise it
                    // leaves the reply positioned at any return value.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here because no caller will receive it; on
                    // success the caller owns it and must recycle it.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled on every path, so callers must not touch it
                    // after this call.
                    data.recycle();
                }
            }

            private static Parcel obtain() {
                Parcel data = Parcel.obtain();
                // The token has to come first, because the Stub's enforceInterface reads it before
                // any argument.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void lifecycle(int code, ComponentName activity, int appWidgetId, ComponentName widget)
                    throws RemoteException {
                Parcel data = obtain();
                // ComponentName.writeToParcel accepts null and writes a marker that readFromParcel
                // turns back into null.
                ComponentName.writeToParcel(activity, data);
                data.writeInt(appWidgetId);
                ComponentName.writeToParcel(widget, data);
                // The reply is recycled at once because lifecycle calls return nothing.
                call(code, data).recycle();
            }

            @Override
            public void registerCallback(String packageName, ComponentEventProcessCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(packageName);
                // A null callback is sent as a null binder.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_registerCallback, data).recycle();
            }

            @Override
            public void startComponent(ComponentName activity, int appWidgetId, ComponentName widget) throws RemoteException {
                // The lifecycle methods differ only in the code they pass; passing the wrong
                // TRANSACTION constant would make the Stub invoke a different method.
                lifecycle(TRANSACTION_startComponent, activity, appWidgetId, widget);
            }

            @Override
            public void stopComponent(ComponentName activity, int appWidgetId, ComponentName widget) throws RemoteException {
                lifecycle(TRANSACTION_stopComponent, activity, appWidgetId, widget);
            }

            @Override
            public void pauseComponent(ComponentName activity, int appWidgetId, ComponentName widget) throws RemoteException {
                lifecycle(TRANSACTION_pauseComponent, activity, appWidgetId, widget);
            }

            @Override
            public void resumeComponent(ComponentName activity, int appWidgetId, ComponentName widget) throws RemoteException {
                lifecycle(TRANSACTION_resumeComponent, activity, appWidgetId, widget);
            }

            @Override
            public void bindComponent(ComponentName activity, int appWidgetId, ComponentName widget) throws RemoteException {
                lifecycle(TRANSACTION_bindComponent, activity, appWidgetId, widget);
            }

            @Override
            public void unbindComponent(ComponentName activity, int appWidgetId, ComponentName widget) throws RemoteException {
                lifecycle(TRANSACTION_unbindComponent, activity, appWidgetId, widget);
            }

            @Override
            public void moveComponent(ComponentName activity, int appWidgetId, ComponentName widget) throws RemoteException {
                lifecycle(TRANSACTION_moveComponent, activity, appWidgetId, widget);
            }

            @Override
            public void removeComponent(ComponentName activity, int appWidgetId, ComponentName widget) throws RemoteException {
                lifecycle(TRANSACTION_removeComponent, activity, appWidgetId, widget);
            }

            @Override
            public boolean checkComponent(int requestCode, ComponentName activity, int appWidgetId, ComponentName provider)
                    throws RemoteException {
                Parcel data = obtain();
                data.writeInt(requestCode);
                ComponentName.writeToParcel(activity, data);
                data.writeInt(appWidgetId);
                ComponentName.writeToParcel(provider, data);
                // The reply is read under try/finally so it is recycled even if readInt throws.
                Parcel reply = call(TRANSACTION_checkComponent, data);
                try {
                    // Any nonzero int counts as true; the Stub writes 1 or 0.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void sendComponentEvent(ComponentName activity, int appWidgetId, ComponentName widget, Bundle extras)
                    throws RemoteException {
                Parcel data = obtain();
                ComponentName.writeToParcel(activity, data);
                data.writeInt(appWidgetId);
                ComponentName.writeToParcel(widget, data);
                // writeTypedObject writes a presence flag before the Bundle, so null extras arrive
                // as null.
                data.writeTypedObject(extras, 0);
                call(TRANSACTION_sendComponentEvent, data).recycle();
            }

            @Override
            public void notifyEvent(int appWidgetId, ComponentName widget, Bundle extras) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(appWidgetId);
                ComponentName.writeToParcel(widget, data);
                data.writeTypedObject(extras, 0);
                call(TRANSACTION_notifyEvent, data).recycle();
            }

            @Override
            public void notifyEventWithCode(int appWidgetId, int code, ComponentName widget, Bundle extras)
                    throws RemoteException {
                Parcel data = obtain();
                data.writeInt(appWidgetId);
                data.writeInt(code);
                ComponentName.writeToParcel(widget, data);
                data.writeTypedObject(extras, 0);
                // The three event calls return nothing, so the reply is only checked for a remote
                // exception and then recycled.
                call(TRANSACTION_notifyEventWithCode, data).recycle();
            }
        }
    }
}
