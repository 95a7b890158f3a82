/*
 * Checks FilePathResolver.getPath on file, content and document URIs. DataProvider is registered
 * under each authority the resolver queries. It echoes the queried URI, selection and arguments as
 * its _data value, so each expected string shows which query was built. document() registers a
 * documents provider for an authority with the package manager, so the platform accepts the built
 * URI as a document URI.
 */
package cn.briletia.dp.business.util

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilePathResolverTest {

    /** Answers every query with one _data row that tells what was asked. */
    class DataProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Uses the caller's projection, so the one value lands in whatever column was asked for. A
         * null selection or null args print as "null".
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply { addRow(arrayOf("$uri|$selection|${args?.joinToString()}")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun document(authority: String, id: String): Uri {
        // name equals the authority, so the ComponentName below points at this provider.
        val info = ProviderInfo().apply { this.authority = authority; packageName = activity.packageName; name = authority }
        shadowOf(activity.packageManager).addOrUpdateProvider(info)
        shadowOf(activity.packageManager).addIntentFilterForProvider(
            ComponentName(activity.packageName, authority), IntentFilter(DocumentsContract.PROVIDER_INTERFACE)
        )
        return DocumentsContract.buildDocumentUri(authority, id)
    }

    @Test
    fun fileAndContentUris() {
        Robolectric.setupContentProvider(DataProvider::class.java, "cn.briletia.files")
        // Uri.fromFile percent-encodes the space, and the path comes back decoded.
        assertEquals("/sdcard/a b.txt", FilePathResolver.getPath(activity, Uri.fromFile(java.io.File("/sdcard/a b.txt"))))
        assertEquals("content://cn.briletia.files/items/3|null|null",
            FilePathResolver.getPath(activity, Uri.parse("content://cn.briletia.files/items/3")))
        // No provider serves this authority, so the last path segment is returned without any
        // query.
        assertEquals("photo.jpg",
            FilePathResolver.getPath(activity, Uri.parse("content://com.google.android.apps.photos.content/p/photo.jpg")))
    }

    @Test
    fun documentUris() {
        Robolectric.setupContentProvider(DataProvider::class.java, "downloads")
        Robolectric.setupContentProvider(DataProvider::class.java, "media")
        val storage = "com.android.externalstorage.documents"
        // A primary: id resolves against external storage. Any other volume, as in the next case,
        // gives null.
        assertEquals(Environment.getExternalStorageDirectory().toString() + "/DCIM/a.jpg",
            FilePathResolver.getPath(activity, document(storage, "primary:DCIM/a.jpg")))
        assertNull(FilePathResolver.getPath(activity, document(storage, "1234-5678:DCIM/a.jpg")))
        // A numeric downloads id is queried as public_downloads/<id>. The msf: form gives null
        // instead.
        assertEquals("content://downloads/public_downloads/7|null|null",
            FilePathResolver.getPath(activity, document("com.android.providers.downloads.documents", "7")))
        assertNull(FilePathResolver.getPath(activity, document("com.android.providers.downloads.documents", "msf:7")))
        val media = "com.android.providers.media.documents"
        // The media id splits at the colon. The type picks the external images, video or audio
        // table, and the number becomes the _id=? argument.
        assertEquals("content://media/external/images/media|_id=?|42", FilePathResolver.getPath(activity, document(media, "image:42")))
        assertEquals("content://media/external/video/media|_id=?|5", FilePathResolver.getPath(activity, document(media, "video:5")))
        assertEquals("content://media/external/audio/media|_id=?|6", FilePathResolver.getPath(activity, document(media, "audio:6")))
        // Document URIs of any other authority give null.
        assertNull(FilePathResolver.getPath(activity, document("cn.briletia.other.documents", "x")))
    }

    @Test
    fun nullInputAndOtherUrisGiveNull() {
        assertNull(FilePathResolver.getPath(activity, null))
        assertNull(FilePathResolver.getPath(null, Uri.parse("file:///sdcard/a.txt")))
        // Schemes other than file and content give null.
        assertNull(FilePathResolver.getPath(activity, Uri.parse("https://briletia.cn/a.jpg")))
    }
}
