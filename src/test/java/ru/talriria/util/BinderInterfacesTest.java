/*
 * Checks that calls on the IModule and ISystemManager binder interfaces survive a real marshalling
 * round trip. Arguments reach the stub in call order, and lists, maps and booleans come back
 * equal. remote wraps a stub in a separate Binder that only forwards transactions. asInterface
 * therefore finds no local interface on it and has to build a proxy, while asInterface on the stub
 * itself hands the stub straight back.
 */
package ru.talriria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinderInterfacesTest {

    @Test
    public void moduleCallsCrossAProxyWithTheirArgumentsInOrder() throws RemoteException {
        List<String> commands = new ArrayList<>();
        IModule.Stub module = new IModule.Stub() {
            @Override
            public List getCategories() {
                return List.of("printer", "validator");
            }

            @Override
            public Map status() {
                return Map.of("printer", "ok");
            }

            @Override
            public Map getActions() {
                return Map.of("printer", "print");
            }

            @Override
            public boolean command(String action, List params) {
                commands.add(action + " " + params);
                return "print".equals(action);
            }
        };
        // On the stub's own binder asInterface finds the local object and returns it, so no
        // marshalling happens.
        assertSame(module, IModule.Stub.asInterface(module));
        // Through the wrapper asInterface returns a proxy, so every call below is written to a
        // Parcel and read back by the stub.
        IModule proxy = IModule.Stub.asInterface(remote(module));
        assertNotSame(module, proxy);

        assertTrue(proxy.command("print", List.of("receipt", 2)));
        assertFalse(proxy.command("cut", List.of()));
        // Each call is recorded as "action params", so this proves both arguments crossed the
        // proxy in the order the calls were made.
        assertEquals(List.of("print [receipt, 2]", "cut []"), commands);
        assertEquals(List.of("printer", "validator"), proxy.getCategories());
        assertEquals(Map.of("printer", "ok"), proxy.status());
        assertEquals(Map.of("printer", "print"), proxy.getActions());
    }

    @Test
    public void systemManagerAnswersIsActiveThroughAProxy() throws RemoteException {
        boolean[] active = {true};
        ISystemManager proxy = ISystemManager.Stub.asInterface(remote(new ISystemManager.Stub() {
            @Override
            public boolean isActive() {
                return active[0];
            }
        }));
        assertTrue(proxy.isActive());
        // The stub reads the array on every call, so flipping it after the proxy exists shows that
        // each answer comes from a fresh transaction.
        active[0] = false;
        assertFalse(proxy.isActive());
    }

    /** A binder that is not the stub itself, as one from another process is. */
    private static IBinder remote(Binder stub) {
        // A plain Binder has no attached interface, so it looks like a binder from another
        // process, and onTransact passes code, data, reply and flags to the stub unchanged.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }
}
