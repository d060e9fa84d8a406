/*
 * Defines the binder contract that the widget process implements for calls coming back from the
 * launcher, in the same shape as ComponentEventProcess. Stub.asInterface wraps a binder, and the
 * Proxy packs the arguments after the interface token and transacts synchronously. The Stub checks
 * the token, reads the arguments in the same order and calls the implementation.
 * getComponentNames, onKeyEvent and onMotionEvent return values in the reply; the other five
 * return nothing but still wait for the reply header. Widget ids travel as int arrays for the
 * layout, data and update calls, and as a single int for the name query and the input events.
 */
package componentevent;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evmerel.launcher2.event.WidgetColorParams;

import java.util.List;

/**
 * Callback the widget process registers with the launcher's component service: the launcher
 * sends commands, colour changes, active state, extra data and input events through it.
 */
public interface ComponentEventProcessCallback extends IInterface {
    /**
     * Checked on each incoming call, so it must match the string the Proxy writes as its token.
     */
    String DESCRIPTOR = "componentevent.ComponentEventProcessCallback";

    List<String> getComponentNames(ComponentName name, int appWidgetId, ComponentName widget) throws RemoteException;

    void updateLayout(ComponentName name, int[] appWidgetIds, boolean active, int curDimension, int originalDimension)
            throws RemoteException;

    boolean onKeyEvent(ComponentName name, int appWidgetId, KeyEvent event) throws RemoteException;

    boolean onMotionEvent(ComponentName name, int appWidgetId, MotionEvent event) throws RemoteException;

    void onComponentData(ComponentName name, int[] appWidgetIds, Bundle extras) throws RemoteException;

    void applyColorParams(WidgetColorParams params) throws RemoteException;

    void onComponentUpdate(int code, ComponentName name, int[] appWidgetIds, Bundle extras) throws RemoteException;

    void updateExtraData(Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements ComponentEventProcessCallback {
        /**
         * Codes are consecutive in declaration order. The range check and the default branch rely
         * on that, and the launcher's side must number them identically.
         */
        static final int TRANSACTION_getComponentNames = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_updateLayout = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onKeyEvent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onMotionEvent = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onComponentData = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_applyColorParams = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onComponentUpdate = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_updateExtraData = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ComponentEventProcessCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from the same process gives back the implementation itself; a remote one is
            // wrapped in a Proxy.
            return iin instanceof ComponentEventProcessCallback ? (ComponentEventProcessCallback) iin : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface's range are left to Binder's own handling.
            if (code < TRANSACTION_getComponentNames || code > TRANSACTION_updateExtraData) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException if the sender wrote a different token.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getComponentNames: {
                    ComponentName name = ComponentName.readFromParcel(data);
                    int appWidgetId = data.readInt();
                    // The list follows the no-exception header. writeStringList keeps a null list
                    // distinct from an empty one, and the Proxy rebuilds it with
                    // createStringArrayList.
                    List<String> names = getComponentNames(name, appWidgetId, ComponentName.readFromParcel(data));
                    reply.writeNoException();
                    reply.writeStringList(names);
                    return true;
                }
                case TRANSACTION_updateLayout: {
                    ComponentName name = ComponentName.readFromParcel(data);
                    // createIntArray returns null when the sender wrote a null array, since
                    // writeIntArray then writes -1 as the length.
                    int[] ids = data.createIntArray();
                    boolean active = data.readInt() != 0;
                    int curDimension = data.readInt();
                    // The last int is originalDimension, read after curDimension in the order the
                    // Proxy wrote them.
                    updateLayout(name, ids, active, curDimension, data.readInt());
                    break;
                }
                case TRANSACTION_onKeyEvent:
                // Both input calls share one layout; they differ only in which CREATOR rebuilds
                // the event and which method receives it.
                case TRANSACTION_onMotionEvent: {
                    ComponentName name = ComponentName.readFromParcel(data);
                    int appWidgetId = data.readInt();
                    boolean handled = code == TRANSACTION_onKeyEvent
                            ? onKeyEvent(name, appWidgetId, data.readTypedObject(KeyEvent.CREATOR))
                            : onMotionEvent(name, appWidgetId, data.readTypedObject(MotionEvent.CREATOR));
                    reply.writeNoException();
                    // handled is sent as 1 or 0 for the Proxy's input helper to read.
                    reply.writeInt(handled ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onComponentData: {
                    ComponentName name = ComponentName.readFromParcel(data);
                    int[] ids = data.createIntArray();
                    onComponentData(name, ids, data.readTypedObject(Bundle.CREATOR));
                    break;
                }
                case TRANSACTION_applyColorParams:
                    applyColorParams(data.readTypedObject(WidgetColorParams.CREATOR));
                    break;
                case TRANSACTION_onComponentUpdate: {
                    int updateCode = data.readInt();
                    ComponentName name = ComponentName.readFromParcel(data);
                    int[] ids = data.createIntArray();
                    onComponentUpdate(updateCode, name, ids, data.readTypedObject(Bundle.CREATOR));
                    break;
                }
                // After the range check and the explicit cases, only updateExtraData's code is
                // left for this branch.
                default:
                    updateExtraData(data.readTypedObject(Bundle.CREATOR));
                    break;
            }
            // Calls without a result still answer with the no-exception header, because each Proxy
            // call waits for it and reads it.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements ComponentEventProcessCallback {
            private final IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private static Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /** Sends one call and hands back the reply, positioned after the exception header. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make the call synchronous: the launcher blocks until the widget
                    // process has handled it.
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception reported in the reply header; otherwise the reply is
                    // left at its return value.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // A failed call's reply is recycled here; a successful one belongs to the
                    // caller, who must recycle it.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled on every path, so callers must not reuse it.
                    data.recycle();
                }
            }

            @Override
            public List<String> getComponentNames(ComponentName name, int appWidgetId, ComponentName widget)
                    throws RemoteException {
                Parcel data = obtain();
                ComponentName.writeToParcel(name, data);
                data.writeInt(appWidgetId);
                ComponentName.writeToParcel(widget, data);
                Parcel reply = call(TRANSACTION_getComponentNames, data);
                try {
                    // Yields null if the implementation returned a null list.
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void updateLayout(ComponentName name, int[] appWidgetIds, boolean active, int curDimension,
                                     int originalDimension) throws RemoteException {
                Parcel data = obtain();
                ComponentName.writeToParcel(name, data);
                data.writeIntArray(appWidgetIds);
                // The boolean goes as 1 or 0 because the Stub reads an int.
                data.writeInt(active ? 1 : 0);
                data.writeInt(curDimension);
                data.writeInt(originalDimension);
                call(TRANSACTION_updateLayout, data).recycle();
            }

            /**
             * Shared by both input events. The event is written as a typed Parcelable, and the
             * Stub picks the CREATOR from the code, so the code and the event type must match.
             */
            private boolean input(int code, ComponentName name, int appWidgetId, android.os.Parcelable event)
                    throws RemoteException {
                Parcel data = obtain();
                ComponentName.writeToParcel(name, data);
                data.writeInt(appWidgetId);
                data.writeTypedObject(event, 0);
                Parcel reply = call(code, data);
                try {
                    // Nonzero means the widget handled the event.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean onKeyEvent(ComponentName name, int appWidgetId, KeyEvent event) throws RemoteException {
                return input(TRANSACTION_onKeyEvent, name, appWidgetId, event);
            }

            @Override
            public boolean onMotionEvent(ComponentName name, int appWidgetId, MotionEvent event) throws RemoteException {
                return input(TRANSACTION_onMotionEvent, name, appWidgetId, event);
            }

            @Override
            public void onComponentData(ComponentName name, int[] appWidgetIds, Bundle extras) throws RemoteException {
                Parcel data = obtain();
                ComponentName.writeToParcel(name, data);
                data.writeIntArray(appWidgetIds);
                data.writeTypedObject(extras, 0);
                call(TRANSACTION_onComponentData, data).recycle();
            }

            @Override
            public void applyColorParams(WidgetColorParams params) throws RemoteException {
                Parcel data = obtain();
                // Only the params object is sent; a null value arrives as null through the
                // presence flag.
                data.writeTypedObject(params, 0);
                call(TRANSACTION_applyColorParams, data).recycle();
            }

            @Override
            public void onComponentUpdate(int code, ComponentName name, int[] appWidgetIds, Bundle extras)
                    throws RemoteException {
                Parcel data = obtain();
                data.writeInt(code);
                ComponentName.writeToParcel(name, data);
                data.writeIntArray(appWidgetIds);
                data.writeTypedObject(extras, 0);
                // The order is code, name, ids, then extras, matching the order in which
                // onTransact reads them.
                call(TRANSACTION_onComponentUpdate, data).recycle();
            }

            @Override
            public void updateExtraData(Bundle extras) throws RemoteException {
                Parcel data = obtain();
                data.writeTypedObject(extras, 0);
                // The reply carries nothing beyond the exception header, so it is recycled at
                // once.
                call(TRANSACTION_updateExtraData, data).recycle();
            }
        }
    }
}
