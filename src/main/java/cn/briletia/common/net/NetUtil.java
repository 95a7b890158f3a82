/*
 * Network helpers: a connectivity check, gzip decompression of a byte array, and NetWorkType,
 * which pairs each network kind with a readable label.
 */
package cn.briletia.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class NetUtil {

	public enum NetWorkType {

		NONE("none"), WIFI("wifi"),

		//2G
		MOBILE_2G("2G"), MOBILE_2_5G("2.5G"), MOBILE_2_75G("2.75G"),

		//3G
		MOBILE_3G("3G"), MOBILE_3_5G("3.5G"),

		//4G
		MOBILE_4G("4G"),

		UNKNOWN("unknown");

		private final String value;

		NetWorkType(String value){
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

    /**
     * Returns true only when a context is given, the connectivity service exists and its active
     * network reports connected; any null along the way yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean ret = false;
        if (context == null) {
            return ret;
        }

        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (conn != null) {
        	info = conn.getActiveNetworkInfo();
        }
        if (info != null && info.isConnected()) {
        	ret = true;
        }
        return ret;
    }

	/**
	 * Inflates the whole gzip payload into memory, 1024 bytes at a time, and closes both streams
	 * even when reading fails; a bad or empty header surfaces as an IOException from the
	 * GZIPInputStream constructor.
	 */
	public static byte[] gunzip(byte[] data) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		GZIPInputStream gzipInputStream = null;
		try {
			gzipInputStream = new GZIPInputStream(bis, 1024);

			byte[] buff = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int read = -1;
			while ((read = gzipInputStream.read(buff)) != -1) {
				bos.write(buff, 0, read);
			}
			return bos.toByteArray();
		} finally {
			bis.close();
			if (gzipInputStream != null) {
				gzipInputStream.close();
			}
		}
	}
}
