/*
 * Tests the NTP clock against a local responder whose time runs one hour ahead. A sync must save
 * the offset and the system time it was saved at in the default preferences, tell listeners on the
 * main thread, and make currentTimeMillis carry the offset. A cached offset under a day old is
 * used without starting a sync thread, and an older or future save time reads as 0. NtpMessage
 * must survive toBytes and parsing, and its reference identifier is formatted by stratum and
 * version. Each test first clears the singleton and the preferences.
 */
package cn.briletia.common.util;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import cn.briletia.common.Waits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class NtpClockTest {
    /**
     * One hour in milliseconds: the responder's clock leads by this much, and the sync test
     * expects it back within 200 ms.
     */
    private static final long OFFSET = 3_600_000L;
    /**
     * Seconds from the NTP epoch to the Unix epoch, added after milliseconds are turned into
     * seconds: 1000 ms becomes 1.0 + NTP_EPOCH.
     */
    private static final double NTP_EPOCH = 2208988800.0;
    private SharedPreferences prefs;

    @Before
    public void freshClock() {
        // The app's start made a clock already; each test makes its own.
        ReflectionHelpers.setStaticField(NtpClock.class, "instance", null);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit, not apply, so the cleared file is written before the test reads or writes it.
        prefs.edit().clear().commit();
    }

    /** Answers NTP requests on 127.0.0.1:123 with a clock OFFSET ahead of this machine's. */
    private static DatagramSocket startResponder() throws Exception {
        // Binds the standard NTP port on loopback; the sync test passes only if the clock sends
        // its query to this address.
        final DatagramSocket socket = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"));
        Thread responder = new Thread(() -> {
            // 48 bytes is an NTP packet without extensions; one buffer is reused for every
            // request.
            byte[] buf = new byte[48];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buf, buf.length);
                    socket.receive(request);
                    NtpClock.NtpMessage reply = new NtpClock.NtpMessage();
                    reply.mode = 4;
                    reply.stratum = 1;
                    // Echoing the request's transmit time as the originate time lets the client
                    // pair this reply with its query.
                    reply.originateTimestamp = new NtpClock.NtpMessage(request.getData()).transmitTimestamp;
                    reply.receiveTimestamp = (System.currentTimeMillis() + OFFSET) / 1000.0 + NTP_EPOCH;
                    reply.transmitTimestamp = (System.currentTimeMillis() + OFFSET) / 1000.0 + NTP_EPOCH;
                    byte[] out = reply.toBytes();
                    socket.send(new DatagramPacket(out, out.length, request.getSocketAddress()));
                } catch (Exception closed) {
                    // Closing the socket makes receive throw, which ends the loop.
                    return;
                }
            }
        });
        // Daemon, so a responder still blocked in receive cannot keep the JVM alive.
        responder.setDaemon(true);
        responder.start();
        return socket;
    }

    @Test
    public void syncTakesTheServersOffsetTellsListenersOnTheMainThreadAndCachesIt() throws Exception {
        final List<Thread> heardOn = new ArrayList<>();
        // Closing the socket at the end of this block stops the responder.
        try (DatagramSocket ignored = startResponder()) {
            NtpClock.init();
            NtpClock.addOnOffsetListener(now -> heardOn.add(Thread.currentThread()));
            // Waits for both the listener call and the saved offset, because the sync finishes
            // away from the calling thread.
            Waits.until(() -> !heardOn.isEmpty() && prefs.contains("pre_key_ntp_time_offset"));
        }
        assertSame(Looper.getMainLooper().getThread(), heardOn.get(0));
        assertEquals(OFFSET, NtpClock.currentTimeMillis() - System.currentTimeMillis(), 200);
        assertEquals(OFFSET, prefs.getLong("pre_key_ntp_time_offset", 0), 200);
        assertEquals(System.currentTimeMillis(), prefs.getLong("pre_key_save_system_time", 0), 5000);
    }

    @Test
    public void aCacheYoungerThanADayIsUsedWithoutAQuery() {
        prefs.edit().putLong("pre_key_ntp_time_offset", 5000).putLong("pre_key_save_system_time", System.currentTimeMillis()).commit();
        NtpClock.init();
        NtpClock clock = ReflectionHelpers.getStaticField(NtpClock.class, "instance");
        // No sync thread was made, so the offset came from the cache without a query.
        assertNull(ReflectionHelpers.getField(clock, "syncThread"));
        assertEquals(5000, NtpClock.currentTimeMillis() - System.currentTimeMillis(), 100);

        long day = 24 * 60 * 60 * 1000L;
        // A day is 86,400,000 ms; a save time one second older than that, or more than a day
        // ahead, makes readCachedOffset return 0.
        prefs.edit().putLong("pre_key_save_system_time", System.currentTimeMillis() - day - 1000).commit();
        assertEquals(0, clock.readCachedOffset());
        prefs.edit().putLong("pre_key_save_system_time", System.currentTimeMillis() + day + 1000).commit();
        assertEquals(0, clock.readCachedOffset());
    }

    @Test
    public void ntpMessageRoundTrips() {
        NtpClock.NtpMessage message = new NtpClock.NtpMessage();
        message.leapIndicator = 1;
        message.version = 4;
        message.stratum = 2;
        message.poll = 6;
        message.precision = -20;
        message.rootDelay = 1.5;
        message.rootDispersion = 0.25;
        message.referenceId = new byte[]{(byte) 192, (byte) 168, 1, 10};
        message.referenceTimestamp = 3900000000.5;
        message.originateTimestamp = 3900000001.25;
        message.receiveTimestamp = 3900000002.125;
        NtpClock.NtpMessage parsed = new NtpClock.NtpMessage(message.toBytes());
        assertEquals(1, parsed.leapIndicator);
        assertEquals(4, parsed.version);
        // Mode is never set above, so the 3 read back comes from the message's own default or from
        // toBytes.
        assertEquals(3, parsed.mode);
        assertEquals(2, parsed.stratum);
        assertEquals(6, parsed.poll);
        assertEquals(-20, parsed.precision);
        assertEquals(1.5, parsed.rootDelay, 0);
        assertEquals(0.25, parsed.rootDispersion, 0);
        assertArrayEquals(message.referenceId, parsed.referenceId);
        assertEquals(message.referenceTimestamp, parsed.referenceTimestamp, 1e-6);
        assertEquals(message.originateTimestamp, parsed.originateTimestamp, 1e-6);
        assertEquals(message.receiveTimestamp, parsed.receiveTimestamp, 1e-6);
        assertEquals(message.transmitTimestamp, parsed.transmitTimestamp, 1e-6);

        byte[] buffer = new byte[48];
        NtpClock.NtpMessage.writeTimestamp(buffer, 24, 3900000123.75);
        assertEquals(3900000123.75, NtpClock.NtpMessage.readTimestamp(buffer, 24), 1e-6);
        // Writing the timestamp at offset 24 leaves byte 7, outside that field, at zero.
        assertEquals(0, buffer[7]);

        byte[] ascii = {'G', 'P', 'S', 0};
        // Stratum 1 gives the four bytes as characters, the zero byte included.
        assertEquals("GPS\0", NtpClock.NtpMessage.referenceIdentifier(ascii, (short) 1, (byte) 4));
        // Stratum 2 under version 3 gives a dotted IPv4 address.
        assertEquals("192.168.1.10", NtpClock.NtpMessage.referenceIdentifier(message.referenceId, (short) 2, (byte) 3));
        // Under version 4 each byte is weighted by a further 1/256 and summed, starting with
        // 192/256 = 0.75.
        assertEquals(String.valueOf(192 / 256.0 + 168 / 65536.0 + 1 / 16777216.0 + 10 / 4294967296.0),
                NtpClock.NtpMessage.referenceIdentifier(message.referenceId, (short) 2, (byte) 4));
        // Under version 2 the identifier is empty.
        assertEquals("", NtpClock.NtpMessage.referenceIdentifier(message.referenceId, (short) 2, (byte) 2));
    }
}
