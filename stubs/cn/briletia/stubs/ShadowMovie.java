/*
 * Only the GIF block structure is walked. Colour tables and image sub-blocks are skipped unread
 * and never decoded to pixels, and the size and summed delays are kept on the shadow of a Movie
 * built reflectively. getTime exists only in this stub, not in the public Movie class.
 */
package cn.briletia.stubs;

import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for android.graphics.Movie, the platform's GIF decoder, which Robolectric does not
 * shadow. Registered for the tests in robolectric.properties. Decoding reads a GIF's logical
 * screen size and adds up its frames' delays as the duration; data that is no GIF gives null.
 * setTime keeps the time; draw draws nothing (the renderer is not rebuilt).
 */
@Implements(Movie.class)
public class ShadowMovie {
    private int width;
    private int height;
    private int duration;
    private int time;

    @Implementation
    protected static Movie decodeByteArray(byte[] data, int offset, int length) {
        try {
            return decode(data, offset, offset + length);
        } catch (ArrayIndexOutOfBoundsException truncated) {
            return null;
        }
    }

    @Implementation
    protected static Movie decodeStream(InputStream input) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            byte[] data = out.toByteArray();
            return decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            return null;
        }
    }

    private static Movie decode(byte[] data, int start, int end) {
        String signature = new String(data, start, Math.min(6, end - start));
        if (end - start < 13 || !(signature.equals("GIF87a") || signature.equals("GIF89a"))) {
            return null;
        }
        int pos = start + 13;
        pos += colorTableSize(data[start + 10]);
        int delays = 0;
        while (pos < end) {
            int block = data[pos++] & 0xff;
            if (block == 0x21) {
                // Graphic control extension: size 4, flags, delay in 1/100 s (little-endian), ...
                if ((data[pos++] & 0xff) == 0xf9) {
                    delays += (data[pos + 2] & 0xff) | (data[pos + 3] & 0xff) << 8;
                }
                pos = skipSubBlocks(data, pos);
            } else if (block == 0x2c) {
                // Image descriptor: position and size (8 bytes), flags, colour table, LZW code size.
                pos += 9 + colorTableSize(data[pos + 8]) + 1;
                pos = skipSubBlocks(data, pos);
            } else if (block == 0x3b) {
                break;
            } else {
                return null;
            }
        }
        Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
        ShadowMovie shadow = Shadow.extract(movie);
        shadow.width = (data[start + 6] & 0xff) | (data[start + 7] & 0xff) << 8;
        shadow.height = (data[start + 8] & 0xff) | (data[start + 9] & 0xff) << 8;
        shadow.duration = delays * 10;
        return movie;
    }

    private static int colorTableSize(byte flags) {
        return (flags & 0x80) == 0 ? 0 : 3 << ((flags & 0x07) + 1);
    }

    private static int skipSubBlocks(byte[] data, int pos) {
        int size;
        while ((size = data[pos++] & 0xff) != 0) {
            pos += size;
        }
        return pos;
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        return duration;
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        time = relativeMilliseconds;
        return true;
    }

    /** The time last given to setTime. */
    public int getTime() {
        return time;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y, Paint paint) {
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
    }
}
