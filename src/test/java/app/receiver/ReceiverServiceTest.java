/*
 * Robolectric tests for ReceiverService.Stub and its proxy. A Binder subclass plays the remote
 * side and decodes the parcel the way the proxy writes it. The tests check that a bundle, or null,
 * arrives and that the returned int comes back. asInterface must return null for a null binder,
 * the local object when the descriptor matches, and a proxy otherwise. An exception written by the
 * remote must be rethrown to the caller.
 */
package app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiverServiceTest {
    /**
     * This must match the descriptor the proxy writes. enforceInterface throws SecurityException
     * on a mismatch.
     */
    private static final String DESCRIPTOR = "com.facebook.ppml.receiver.IReceiverService";

    /** The caller's remote side: checks the descriptor, reads the bundle and answers its "count" (-1 for none). */
    static class Remote extends Binder {
        String fail;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(DESCRIPTOR);
            // The leading int is a presence flag: 0 means the bundle was null and nothing else
            // follows.
            Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            if (fail != null) {
                // The proxy reads the reply's exception header and rethrows this
                // IllegalStateException with the same message.
                reply.writeException(new IllegalStateException(fail));
                return true;
            }
            reply.writeNoException();
            // Any transaction code other than the first yields -2, so a proxy sending the wrong
            // code fails the 42 and -1 checks.
            reply.writeInt(code == FIRST_CALL_TRANSACTION ? (bundle == null ? -1 : bundle.getInt("count")) : -2);
            return true;
        }
    }

    @Test
    public void deliversTheBundleOverBinder() throws Exception {
        Remote remote = new Remote();
        ReceiverService service = ReceiverService.Stub.asInterface(remote);
        assertSame(remote, service.asBinder());
        Bundle bundle = new Bundle();
        bundle.putInt("count", 42);
        assertEquals(42, service.deliver(bundle));
        // A null bundle travels as flag 0, so the remote answers -1.
        assertEquals(-1, service.deliver(null));
    }

    @Test
    public void asInterfaceChoosesNullLocalOrProxy() {
        assertNull(ReceiverService.Stub.asInterface(null));
        ReceiverService local = new ReceiverService() {
            @Override
            public int deliver(Bundle bundle) {
                return 0;
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
        Binder binder = new Binder();
        binder.attachInterface(local, DESCRIPTOR);
        assertSame(local, ReceiverService.Stub.asInterface(binder));
        Binder other = new Binder();
        other.attachInterface(local, "some.other.Interface");
        // Under a different descriptor queryLocalInterface finds nothing, so asInterface wraps a
        // proxy instead of returning the local object.
        assertNotSame(local, ReceiverService.Stub.asInterface(other));
    }

    @Test
    public void remoteExceptionComesBack() throws Exception {
        Remote remote = new Remote();
        remote.fail = "receiver busy";
        try {
            ReceiverService.Stub.asInterface(remote).deliver(new Bundle());
            fail();
        } catch (IllegalStateException e) {
            assertEquals("receiver busy", e.getMessage());
        }
    }
}
