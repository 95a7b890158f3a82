/*
 * Checks NetUtil's network check and gunzip, and the codes, messages and ErrorResp that
 * HttpException and APIException take from each constructor.
 */
package cn.briletia.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.briletia.common.exception.APIException;
import cn.briletia.common.exception.ErrorResp;
import cn.briletia.common.exception.HttpException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetAndExceptionsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Test
    public void networkAvailabilityAndHttpExceptionCodes() {
        // The test environment starts with a connected active network.
        assertTrue(NetUtil.isNetworkAvailable(context));
        // A message alone gives code 22; a message plus an IOException cause gives 21.
        assertEquals(22, new HttpException("timeout").getCode());

        // A disconnected active network, no active network and a null context all report
        // unavailable, the last without throwing.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(NetUtil.isNetworkAvailable(context));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetUtil.isNetworkAvailable(context));
        assertFalse(NetUtil.isNetworkAvailable(null));
        assertEquals(21, new HttpException("offline", new IOException()).getCode());
    }

    @Test
    public void gunzip() throws IOException {
        byte[] plain = new byte[5000];
        for (int i = 0; i < plain.length; i++) {
            // The cast wraps each product into a byte, giving 5000 varied bytes to round-trip.
            plain[i] = (byte) (i * 31);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(plain);
        }
        assertArrayEquals(plain, NetUtil.gunzip(bytes.toByteArray()));
        // Input without a gzip header must fail with an IOException rather than come back
        // unchanged.
        assertThrows(IOException.class, () -> NetUtil.gunzip("plain".getBytes()));
    }

    @Test
    public void apiExceptionFromEachSource() {
        ErrorResp resp = new ErrorResp();
        resp.setCode(403);
        resp.setError("forbidden");
        APIException fromResp = new APIException(resp);
        // Code and message come from the ErrorResp, which is kept as the same instance.
        assertEquals(403, fromResp.getCode());
        assertEquals("forbidden", fromResp.getMessage());
        assertSame(resp, fromResp.getError());

        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            longText.append('x');
        }
        APIException fromMessage = new APIException(longText.toString());
        // The message is cut to 256 characters while the error text keeps all 300, and the code is
        // -1.
        assertEquals(256, fromMessage.getMessage().length());
        assertEquals(-1, fromMessage.getError().code);
        assertEquals(300, fromMessage.getError().error.length());

        APIException withCode = new APIException("busy", 503);
        assertEquals(503, withCode.getCode());
        // The given code is set on both the exception and its ErrorResp.
        assertEquals(503, withCode.getError().code);
        assertEquals("busy", withCode.getError().error);

        APIException fromThrowable = new APIException(new IOException("reset"));
        // Both error and detail hold the cause's toString, and the exception's code matches the
        // error's.
        assertEquals("java.io.IOException: reset", fromThrowable.getError().error);
        assertEquals("java.io.IOException: reset", fromThrowable.getError().detail);
        assertEquals(fromThrowable.getCode(), fromThrowable.getError().code);
    }
}
