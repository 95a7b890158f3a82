/*
 * Tests how PrefManager maps preference keys to named files and how PrefUtils reads and writes
 * through that mapping. It covers the registration rules, the fallback for unknown keys, basic
 * put, get, remove and clear, and reading compressed values back.
 */
package cn.briletia.common.pref;

import android.util.Base64;

import cn.briletia.common.util.LogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrefTest {

    @Before
    public void forgetTheLastTestsFolder() {
        // Each Robolectric test has its own data folder; the app has one for its whole life.
        ReflectionHelpers.setStaticField(PrefManager.class, "prefsDir", null);
    }

    @After
    public void tearDown() {
        // unregisteredKeyThrowsOnlyWhileLogging turns logging on, and switching it off here keeps
        // the next test on the non-throwing path.
        LogUtils.enabled = false;
    }

    @Test
    public void registerRules() {
        assertEquals("pref_a", PrefManager.register("pref_a", "fileA"));
        // A key may be registered again with the same file, ignoring surrounding spaces, but it
        // can't be moved to another file, and a blank key is rejected.
        assertEquals("pref_a", PrefManager.register("pref_a", " fileA "));
        assertThrows(IllegalStateException.class, () -> PrefManager.register("pref_a", "fileB"));
        assertThrows(IllegalArgumentException.class, () -> PrefManager.register(" ", "fileA"));

        // A blank file name maps the key to the default preferences file, which is read back here
        // straight from SharedPreferences.
        PrefManager.register("pref_default", "  ");
        PrefUtils.putString2("pref_default", "d");
        assertEquals("d", RuntimeEnvironment.getApplication()
                .getSharedPreferences("cn.briletia.dp_preferences", 0).getString("pref_default", null));
        assertTrue(PrefManager.listPreferenceNames().contains("cn.briletia.dp_preferences"));
    }

    @Test
    public void unregisteredKeyThrowsOnlyWhileLogging() {
        // With logging off, an unregistered key falls back to the default preferences; with
        // logging on, the same call throws.
        assertEquals(PrefManager.openPreferences(null), PrefManager.getPreferences("pref_unregistered"));
        LogUtils.enabled = true;
        assertThrows(IllegalStateException.class, () -> PrefManager.getPreferences("pref_unregistered"));
    }

    @Test
    public void putGetRemoveAndClear() {
        PrefManager.register("pref_s", "fileC");
        PrefManager.register("pref_i", "fileC");
        assertNull(PrefUtils.getStringOrNull("pref_s"));
        assertEquals("def", PrefUtils.getString2("pref_s", "def"));
        assertTrue(PrefUtils.putString2("pref_s", "v"));
        PrefUtils.putInt2("pref_i", 7);
        assertEquals("v", PrefUtils.getStringOrNull("pref_s"));
        assertEquals(7, PrefUtils.getInt2("pref_i", -1));
        assertTrue(PrefManager.listPreferenceNames().contains("fileC"));
        assertTrue(PrefUtils.remove2("pref_s"));
        assertNull(PrefUtils.getStringOrNull("pref_s"));
        // clear2 takes a file name, not a key, and empties the whole file, so pref_i is back to
        // its default.
        assertTrue(PrefUtils.clear2("fileC"));
        assertEquals(-1, PrefUtils.getInt2("pref_i", -1));
    }

    @Test
    public void compressedValuesReadBackAsPlainText() throws IOException {
        PrefManager.register("pref_z", "fileD");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write("车主服务 ok".getBytes(StandardCharsets.UTF_8));
        }
        // A value with the compress prefix is taken as Base64 of gzip data and read back
        // decompressed as UTF-8, which the non-ASCII text checks.
        PrefUtils.putString2("pref_z", "@compress_prefix@" + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        assertEquals("车主服务 ok", PrefUtils.getStringOrNull("pref_z"));

        PrefUtils.putString2("pref_z", "@compress_prefix@" + Base64.encodeToString("not gzip".getBytes(), Base64.NO_WRAP));
        // A prefixed payload that isn't gzip reads as null, not as the raw text and not as an
        // exception.
        assertNull(PrefUtils.getStringOrNull("pref_z"));
    }
}
