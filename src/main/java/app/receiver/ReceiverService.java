/*
 * Defines a one-method Binder interface whose deliver call passes a Bundle to a service, possibly
 * in another process, and gets an int back. Stub.asInterface returns the local object when the
 * binder lives in this process; otherwise it wraps the binder in Proxy, which marshals the call
 * into Parcels. Both sides must use the same descriptor string.
 */
package app.receiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ReceiverService extends IInterface {
    abstract class Stub extends Binder implements ReceiverService {
        public static ReceiverService asInterface(IBinder iBinder) {
            // A null binder gives a null interface rather than a Proxy.
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.facebook.ppml.receiver.IReceiverService");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ReceiverService)) {
                return new Proxy(iBinder);
            }
            return (ReceiverService) queryLocalInterface;
        }

        public static ReceiverService getDefault() {
            return Proxy.defaultImpl;
        }

        // Forwards calls to the remote service over Binder.
        private static class Proxy implements ReceiverService {
            /**
             * Fallback implementation used when transact reports failure; it stays null unless
             * assigned.
             */
            public static ReceiverService defaultImpl;
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int deliver(Bundle bundle) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in finally on every
                // path.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.facebook.ppml.receiver.IReceiverService");
                    // The 1 or 0 flag before the bundle lets the receiver tell a null bundle from
                    // an empty one.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // If transact returns false and defaultImpl is set, the call goes to
                    // defaultImpl instead. Otherwise readException rethrows any exception from the
                    // remote side before the int result is read.
                    if (this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0) || Stub.getDefault() == null) {
                        reply.readException();
                        return reply.readInt();
                    }
                    return Stub.getDefault().deliver(bundle);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    int deliver(Bundle bundle) throws RemoteException;
}
