/*
 * Exercises CommUart under Robolectric with a temporary file as the port, where written bytes are
 * read back. Tests cover a round trip, partial and empty receives on transfer timeout, cancelling
 * a blocked receive from another thread, error codes after disconnect and for a missing path, and
 * level-gated logging through AppDebug.
 */
package com.pax.uart.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import com.pax.commonlib.comm.CommException;
import com.pax.commonlib.log.AppDebug;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CommUartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a connected channel on a fresh empty file, so no test sees another's bytes;
     * setComPort must precede connect.
     */
    private CommUart open() throws Exception {
        CommUart comm = new CommUart(RuntimeEnvironment.getApplication());
        comm.setComPort(folder.newFile().getPath());
        comm.setBaudrate(115200);
        comm.connect();
        return comm;
    }

    @Test
    public void sendThenRecvWhole() throws Exception {
        CommUart comm = open();
        comm.send(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, comm.recv(3));
        comm.disconnect();
    }

    @Test
    public void recvTimeoutPartialOrNothing() throws Exception {
        CommUart comm = open();
        comm.setTransTimeout(200);
        comm.send(new byte[] {7, 8});
        // Asking for 5 bytes when only 2 exist returns those 2 once the timeout ends, rather than
        // failing.
        assertArrayEquals(new byte[] {7, 8}, comm.recv(5));
        long start = System.currentTimeMillis();
        // With nothing left, recv returns an empty array, and only after waiting at least the 200
        // ms timeout.
        assertEquals(0, comm.recv(1).length);
        assertTrue(System.currentTimeMillis() - start >= 200);
        comm.disconnect();
    }

    @Test
    public void cancelRecvEndsWaitingRecv() throws Exception {
        final CommUart comm = open();
        // A 30 s timeout leaves cancelRecv as the only way the receive ends early.
        comm.setTransTimeout(30 * 1000);
        Thread t = new Thread(() -> {
            try {
                comm.recv(1);
            } catch (CommException e) {
                throw new RuntimeException(e);
            }
        });
        long start = System.currentTimeMillis();
        t.start();
        // Cancel is repeated every 10 ms, since the first call may run before the worker starts
        // waiting.
        while (t.isAlive()) {
            comm.cancelRecv();
            t.join(10);
        }
        // Finishing well under the 30 s timeout shows the cancel ended the wait.
        assertTrue(System.currentTimeMillis() - start < 5000);
        comm.disconnect();
    }

    @Test
    public void errorCodesAfterDisconnectAndForMissingPort() throws Exception {
        CommUart comm = open();
        comm.disconnect();
        try {
            comm.send(new byte[] {1});
            fail();
        } catch (CommException e) {
            assertTrue(e.getMessage().contains("-131074"));
        }
        // A path inside the temp folder that was never created.
        comm.setComPort(new File(folder.getRoot(), "none").getPath());
        try {
            comm.connect();
            fail();
        } catch (CommException e) {
            assertTrue(e.getMessage().contains("-131073"));
        }
    }

    @Test
    public void logsThroughAppDebugByLevel() throws Exception {
        CommUart comm = open();
        assertTrue(logged(Log.DEBUG, ">>>connect success"));
        ShadowLog.clear();
        // Debug output is switched off process-wide, yet the warning below must still appear,
        // showing levels are gated separately.
        AppDebug.DEBUG_D = false;
        comm.setTransTimeout(1);
        comm.recv(1);
        assertFalse(logged(Log.DEBUG, ">>>recv"));
        assertTrue(logged(Log.WARN, "recv timeout, recv nothing"));
        comm.disconnect();
    }

    private boolean logged(int level, String msg) {
        // Matches the CommUart tag, the exact level and the whole message text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CommUart")) {
            if (item.type == level && item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }
}
