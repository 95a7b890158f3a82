/*
 * Keeps an offset between the device clock and an NTP server and adds it in currentTimeMillis.
 * init builds the single instance. The instance registers a receiver that resyncs when the system
 * time is changed, loads a cached offset from the default SharedPreferences, and starts a sync if
 * that offset is 0. A SyncTask thread queries the server; dispatchOffset then stores the offset,
 * notifies listeners on the main thread, and saves the offset together with the time it was saved.
 * NtpMessage encodes and decodes the 48-byte SNTP packets used by the query.
 */
package cn.briletia.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.briletia.common.AppGlobals;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NtpClock {

    /**
     * The running sync thread, or null; syncTime starts a new thread only when this is null or the
     * thread is no longer alive.
     */
    private volatile SyncTask syncThread;
    /**
     * Milliseconds added to the system clock. It is volatile because the sync thread writes it
     * while other threads read it in currentTimeMillis.
     */
    private volatile long offsetMillis = 0;
    /**
     * Null until init() is called; until then currentTimeMillis returns the plain system time and
     * addOnOffsetListener ignores listeners.
     */
    private static NtpClock instance;
    /**
     * Nothing here ever removes a listener; dispatchOffset walks this list on the main thread
     * after each sync.
     */
    private final List<OnOffsetListener> listeners = new ArrayList<OnOffsetListener>();

    public interface  OnOffsetListener{
        /**
         * Receives the corrected time, computed right after the new offset was stored.
         */
        public void onOffsetReady(long currentTimeMillis);
    }

    /**
     * Listeners hear each new offset on the main thread. Does nothing before init().
     */
    public static void addOnOffsetListener(OnOffsetListener listener) {
        if (instance != null) {
            instance.listeners.add(listener);
        }
    }

    /**
     * Requires AppGlobals.getContext() to be non-null, because both the receiver registration and
     * the cached-offset read use it.
     */
    private NtpClock() {
        AppGlobals.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("NTPTime", "on Time set");
                syncTime();
            }
        }, new IntentFilter(Intent.ACTION_TIME_CHANGED));

        offsetMillis = readCachedOffset();
        // Zero covers three cases: nothing cached, a cache older than a day, or a measured offset
        // of exactly 0. All three start a sync.
        if (offsetMillis == 0) {
            syncTime();
        }
    }

    public static void init() {
        if (instance == null) {
            instance = new NtpClock();
        }
    }

    private void syncTime() {
        // Prevents overlapping syncs when time-change broadcasts arrive while a query is still
        // running.
        if (syncThread != null && syncThread.isAlive()) return;
        syncThread = new SyncTask();
        syncThread.setName("loadNtpTime");
        syncThread.start(); //触发一次ntp server更新
    }


    public static long currentTimeMillis() {
        // For example, a system time of 1,000,000 with an offset of -250 returns 999,750.
        long currentTime = System.currentTimeMillis();
        if (instance != null) {
            return currentTime + instance.offsetMillis;
        }
        return currentTime;
    }

    private class SyncTask extends Thread{
        @Override
        public void run() {
            long offsetMillis = 0;
            int count = 0;
            // Retries until the offset is non-zero. count reaches 11 on the eleventh pass, so at
            // most ten queries run, and each can block up to 30 seconds in receive. If all ten
            // return 0, 0 is still dispatched and cached.
            while (offsetMillis == 0) {
                count++;
                if (count > 10) {
                    break;
                }
                offsetMillis = queryNtpOffset();
            }
            dispatchOffset(offsetMillis);
            // Cleared when the thread finishes, so the next syncTime call starts a fresh thread.
            syncThread = null;
        }
    }

    /**
     * Performs one SNTP round trip and returns the clock offset in milliseconds. Any IOException,
     * such as an unknown host, a send failure or a receive timeout, makes it return 0.
     */
    private long queryNtpOffset() {
        long offsetMillis = 0;
        DatagramSocket socket = null;
        try {
            Log.i("NTPTime", "start sync time");
            socket = new DatagramSocket();//建立UDP socket
            InetAddress address = InetAddress.getByName("0.cn.pool.ntp.org");//0.cn.pool.ntp.org
            NtpMessage ntpMessage = new NtpMessage();

            byte[] buf = ntpMessage.toBytes();
            // Port 123 is the standard NTP port.
            DatagramPacket packet = new DatagramPacket(buf, buf.length, address, 123);//创建UDP 数据报包

            // Set the transmit timestamp *just* before sending the packet
            byte[] bytes = packet.getData();
            // Adding 2208988800 seconds shifts Unix time onto the NTP era that starts in 1900. The
            // server echoes this value back as the originate timestamp, T1.
            double transmitStamp = System.currentTimeMillis() / 1000.0 + 2208988800.0;
            NtpMessage.writeTimestamp(bytes, NtpMessage.TRANSMIT_TIMESTAMP, transmitStamp);
            socket.send(packet);//向 ntp server 发送请求udp包

            // Immediately record the incoming timestamp
            // 获取 ntp server 回复的包
            packet = new DatagramPacket(buf, buf.length);
            // A timeout throws SocketTimeoutException, which is an IOException, so the method
            // returns 0.
            socket.setSoTimeout(30000); //设置timeout防止接收失败出现阻塞
            socket.receive(packet);
            double destinationTimestamp = System.currentTimeMillis() / 1000.0 + 2208988800.0;

            NtpMessage msg = new NtpMessage(packet.getData());
            // Standard offset formula ((T2 - T1) + (T3 - T4)) / 2, where T2 and T3 are the
            // server's receive and transmit times and T4 is the local arrival time. For example,
            // T1 100.0, T2 100.6, T3 100.7 and T4 100.3 give (0.6 + 0.4) / 2 = 0.5 s.
            double offsetSeconds =
                    ((msg.receiveTimestamp - msg.originateTimestamp) + (msg.transmitTimestamp - destinationTimestamp)) / 2.0;
            socket.close();//关闭socket
            // The cast truncates toward zero; for example, 0.5004 s becomes 500 ms.
            offsetMillis = (long) (offsetSeconds * 1000);
        } catch (IOException e) {
            Log.w("NTPTime", "Error in getting ntp time", e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return offsetMillis;
    }

    /**
     * Returns the saved offset only if it was saved within one day of now, in either direction;
     * otherwise it returns 0. For example, a value saved 25 hours ago gives 0. With nothing saved,
     * saveTime is 0, which lies far in the past, so the result is also 0.
     */
    public long readCachedOffset() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppGlobals.getContext());
        long offset = sp.getLong("pre_key_ntp_time_offset", 0);
        long saveTime = sp.getLong("pre_key_save_system_time", 0);
        if (Math.abs(System.currentTimeMillis() - saveTime) > 60 * 60 * 24 * 1000) {//间隔超过1天,以过期
            offset = 0;
        }
        return offset;
    }

    /**
     * Runs on the sync thread. The field is set before now is computed, so listeners receive the
     * corrected time. The listener loop is posted to the main Handler, and commit writes the
     * offset and the current system time synchronously for readCachedOffset to use later.
     */
    private void dispatchOffset(long offsetMillis) {
        Log.i("NTPTime", "ntp time offset: " + offsetMillis +" ms");
        this.offsetMillis = offsetMillis;
        final long now = currentTimeMillis();
        AppGlobals.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (OnOffsetListener listener: listeners) {
                    if (listener != null) {
                        listener.onOffsetReady(now);
                    }
                }
            }
        });


        PreferenceManager.getDefaultSharedPreferences(AppGlobals.getContext()).edit().putLong("pre_key_ntp_time_offset", offsetMillis).putLong("pre_key_save_system_time", System.currentTimeMillis()).commit();
    }


    /**
     * This is a java representation of a SNTP Packet.
     * <p>
     * Note that not all the fields are supported.
     * </p>
     */
    public static class NtpMessage {
        public byte leapIndicator = 0;
        public byte version = 3;
        public byte mode = 0;
        public short stratum = 0;
        public byte poll = 0;
        public byte precision = 0;
        /**
         * Root delay and root dispersion are held in seconds and travel as 16.16 fixed-point
         * values.
         */
        public double rootDelay = 0;
        public double rootDispersion = 0;
        public byte[] referenceId = {
                0, 0, 0, 0
        };
        /**
         * The four timestamps are NTP seconds since 1900, with the fraction in the decimal part.
         */
        public double referenceTimestamp = 0;
        public double originateTimestamp = 0;
        public double receiveTimestamp = 0;
        public double transmitTimestamp = 0;

        /**
         * Constructs a new NtpMessage from an array of bytes.
         */
        public NtpMessage(byte[] array) {
            // Expects at least 48 bytes. Byte 0 packs the leap indicator into the top two bits,
            // the version into the next three and the mode into the low three. For example, 0x1C
            // gives leap 0, version 3, mode 4.
            leapIndicator = (byte) ((array[0] >> 6) & 0x3);
            version = (byte) ((array[0] >> 3) & 0x7);
            mode = (byte) (array[0] & 0x7);
            stratum = unsignedByteToShort(array[1]);
            poll = array[2];
            precision = array[3];

            // The first byte stays signed because root delay is signed; for example, bytes 00 00
            // 80 00 give 0.5 seconds.
            rootDelay = (array[4] * 256.0) + unsignedByteToShort(array[5]) + (unsignedByteToShort(array[6]) / 256.0)
                    + (unsignedByteToShort(array[7]) / 65536.0);

            rootDispersion = (unsignedByteToShort(array[8]) * 256.0) + unsignedByteToShort(array[9])
                    + (unsignedByteToShort(array[10]) / 256.0) + (unsignedByteToShort(array[11]) / 65536.0);

            referenceId[0] = array[12];
            referenceId[1] = array[13];
            referenceId[2] = array[14];
            referenceId[3] = array[15];

            referenceTimestamp = readTimestamp(array, REFERENCE_TIMESTAMP);
            originateTimestamp = readTimestamp(array, ORIGINATE_TIMESTAMP);
            receiveTimestamp = readTimestamp(array, RECEIVE_TIMESTAMP);
            transmitTimestamp = readTimestamp(array, TRANSMIT_TIMESTAMP);
        }

        /**
         * Constructs a new NtpMessage in client -> server mode, and sets the transmit timestamp to the current time.
         */
        public NtpMessage() {
            // Note that all the other fields have already been set to 0
            this.mode = 3;

            this.transmitTimestamp = (System.currentTimeMillis() / 1000.0) + 2208988800.0;
        }

        /**
         * This method constructs the data bytes of a raw NTP packet.
         */
        public byte[] toBytes() {
            // All bytes are automatically set to 0
            byte[] p = new byte[48];

            // With the defaults left by the no-argument constructor, 0 << 6 | 3 << 3 | 3 = 27
            // (0x1B), which is a version 3 client request.
            p[0] = (byte) (leapIndicator << 6 | version << 3 | mode);
            p[1] = (byte) stratum;
            p[2] = (byte) poll;
            p[3] = (byte) precision;

            // root delay is a signed 16.16-bit FP, in Java an int is 32-bits
            int frag = (int) (rootDelay * 65536.0);
            // Written big-endian; for example, a root delay of 0.5 gives frag 32768, stored as 00
            // 00 80 00.
            p[4] = (byte) ((frag >> 24) & 0xFF);
            p[5] = (byte) ((frag >> 16) & 0xFF);
            p[6] = (byte) ((frag >> 8) & 0xFF);
            p[7] = (byte) (frag & 0xFF);

            // root dispersion is an unsigned 16.16-bit FP, in Java there are no unsigned
            // primitive types, so we use a long which is 64-bits
            long longFrag = (long) (rootDispersion * 65536.0);
            p[8] = (byte) ((longFrag >> 24) & 0xFF);
            p[9] = (byte) ((longFrag >> 16) & 0xFF);
            p[10] = (byte) ((longFrag >> 8) & 0xFF);
            p[11] = (byte) (longFrag & 0xFF);

            p[12] = referenceId[0];
            p[13] = referenceId[1];
            p[14] = referenceId[2];
            p[15] = referenceId[3];

            writeTimestamp(p, REFERENCE_TIMESTAMP, referenceTimestamp);
            writeTimestamp(p, ORIGINATE_TIMESTAMP, originateTimestamp);
            writeTimestamp(p, RECEIVE_TIMESTAMP, receiveTimestamp);
            writeTimestamp(p, TRANSMIT_TIMESTAMP, transmitTimestamp);
            return p;
        }

        /**
         * Returns a string representation of a NtpMessage
         */
        @Override
        public String toString() {
            // precision is a power-of-two exponent; for example, -20 is shown as 9.5E-7 seconds.
            String precisionStr = new DecimalFormat("0.#E0").format(Math.pow(2, precision));

            return "Leap indicator: " + leapIndicator + "\n" + "Version: " + version + "\n" + "Mode: " + mode
                    + "\n" + "Stratum: " + stratum + "\n"
                    + "Poll: " + poll + "\n" + "Precision: " + precision + " (" + precisionStr
                    + " seconds)\n" + "Root delay: " + new DecimalFormat("0.00").format(rootDelay * 1000) + " ms\n" + "Root dispersion: "
                    + new DecimalFormat("0.00").format(rootDispersion * 1000) + " ms\n" + "Reference identifier: "
                    + referenceIdentifier(referenceId, stratum, version) + "\n"

                    + "Reference timestamp: " + formatTimestamp(referenceTimestamp) + "\n"

                    + "Originate timestamp: " + formatTimestamp(originateTimestamp) + "\n" + "Receive timestamp:   "
                    + formatTimestamp(receiveTimestamp) + "\n" + "Transmit timestamp:  "
                    + formatTimestamp(transmitTimestamp);
        }

        /**
         * Reads an unsigned 8 bit value as a short.
         */
        public static short unsignedByteToShort(byte b) {
            // For example, (byte) 0xF0 is -16; its low seven bits are 112, and adding 128 gives
            // 240.
            if ((b & 0x80) == 0x80) {
                return (short) (128 + (b & 0x7f));
            } else {
                return (short) b;
            }
        }

        /**
         * Byte offsets of the four 8-byte timestamps, which end at byte 47 of the 48-byte packet.
         */
        public static final int REFERENCE_TIMESTAMP = 16;

        public static final int ORIGINATE_TIMESTAMP = 24;

        public static final int RECEIVE_TIMESTAMP = 32;

        public static final int TRANSMIT_TIMESTAMP = 40;

        /**
         * Reads the NTP time stamp at the given offset in the buffer and returns it in NTP seconds.
         */
        public static double readTimestamp(byte[] buffer, int pointer) {
            double seconds = 0;
            double value;

            // Reads big-endian 32.32 fixed point. Byte i has weight 2^((3 - i) * 8), so the first
            // four bytes give whole seconds and the last four give the fraction. For example, 00
            // 00 00 01 80 00 00 00 reads as 1 + 128/256 = 1.5.
            for (int i = 0; i < 8; ++i) {
                value = unsignedByteToShort(buffer[pointer + i]);
                seconds += value * Math.pow(2, (3 - i) * 8);
            }
            return seconds;
        }

        /**
         * Writes a time in NTP seconds as an NTP time stamp at the given offset in the buffer,
         * then puts a random value into the time stamp's last (lowest) byte.
         */
        public static void writeTimestamp(byte[] buffer, int pointer, double timestamp) {
            double value;

            // Splits the value greedily from the highest weight down. Each byte takes the whole
            // multiples of its weight, and the remainder carries on to the next byte. For example,
            // with 1.5, bytes 0 to 2 get 0 and byte 3 gets 1, leaving 0.5. Byte 4 then gets 0.5 *
            // 256 = 128, which is stored as -128 but subtracted as the unsigned value 128.
            for (int i = 0; i < 8; ++i) {
                value = Math.pow(2, (3 - i) * 8);
                buffer[pointer + i] = (byte) (timestamp / value);
                timestamp -= unsignedByteToShort(buffer[pointer + i]) * value;
            }
            buffer[pointer + 7] = (byte) (Math.random() * 255.0);
        }

        /**
         * Formats a time in NTP seconds as a date string.
         */
        public static String formatTimestamp(double timestamp) {
            if (timestamp == 0) {
                return "0";
            }

            // Subtracting 2208988800 converts back to Unix seconds. The date uses the default
            // locale and time zone, and the fraction is appended with six digits; for example,
            // 0.25 becomes .250000.
            String str = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date((long) ((timestamp - 2208988800.0) * 1000)));
            double fraction = timestamp - ((long) timestamp);
            return str + new DecimalFormat(".000000").format(fraction);
        }

        public static String referenceIdentifier(byte[] referenceId, short stratum, byte version) {
            // For stratum 0 or 1, the identifier is four characters decoded with the default
            // charset. For higher strata, version 3 shows the four bytes as dotted unsigned
            // decimals and version 4 as a fraction built from them. Any other version gives an
            // empty string.
            if (stratum == 0 || stratum == 1) {
                return new String(referenceId);
            } else if (version == 3) {
                // IPv4 address
                StringBuffer sb = new StringBuffer();
                sb.append(unsignedByteToShort(referenceId[0]));
                sb.append(".");
                sb.append(unsignedByteToShort(referenceId[1]));
                sb.append(".");
                sb.append(unsignedByteToShort(referenceId[2]));
                sb.append(".");
                sb.append(unsignedByteToShort(referenceId[3]));
                return sb.toString();
            } else if (version == 4) {
                return "" + ((unsignedByteToShort(referenceId[0]) / 256.0) + (unsignedByteToShort(referenceId[1]) / 65536.0)
                        + (unsignedByteToShort(referenceId[2]) / 16777216.0) + (unsignedByteToShort(referenceId[3]) / 4294967296.0));
            }

            return "";
        }
    }
}
