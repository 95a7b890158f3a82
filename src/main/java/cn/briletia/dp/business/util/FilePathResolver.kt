/*
 * Turns a content or file Uri into a file-system path where one can be built. getPath sends
 * document Uris from the external storage, downloads and media providers to a path built from the
 * document id or to a MediaStore lookup. Other content Uris go straight to getDataColumn, and file
 * Uris return their own path. getDataColumn runs the query, reads the _data column of the first
 * row and closes the cursor on every exit. Where no path can be built, null is returned.
 */
package cn.briletia.dp.business.util

import android.annotation.TargetApi
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

object FilePathResolver {
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun getPath(context: Activity?, uri: Uri?): String? {

        if (context == null || uri == null) {
            return null
        }

        val isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT

        // DocumentProvider
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {

            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // Document ids have the form type:rest. An id such as primary:Download/a.pdf
                // yields the external storage root followed by /Download/a.pdf.
                val split = docId.split(":").toTypedArray()

                val type = split[0]

                // Only the primary volume is mapped. Any other volume returns null.
                return if ("primary".equals(type, ignoreCase = true)) {
                    Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                } else null

            } else if (isDownloadsDocument(uri)) {

                val id = DocumentsContract.getDocumentId(uri)
                // Only a numeric document id is looked up; any other id returns null.
                val contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"),
                    id.toLongOrNull() ?: return null
                )

                // The numeric id is appended as the last path segment of the public downloads Uri,
                // and the _data column of that row is read.
                return getDataColumn(context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // For a media id such as image:31, the prefix picks the MediaStore table and 31 is
                // matched against _id.
                val split = docId.split(":").toTypedArray()

                val type = split[0]

                var contentUri: Uri? = null
                if ("image" == type) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else if ("video" == type) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else if ("audio" == type) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                } else {
                    // Any other media type has no table here.
                    return null
                }

                val selection = "_id=?"
                val selectionArgs = arrayOf(split[1])

                return getDataColumn(context, contentUri, selection, selectionArgs)
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {

            // A Google Photos Uri returns its last path segment instead of being queried.
            if (isGooglePhotosUri(uri)) {
                return uri.lastPathSegment
            }

            return getDataColumn(context, uri, null, null)
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            // A file Uri already carries the path.
            return uri.path
        }

        return null
    }

    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }

    /**
     * Queries uri for the _data column only, with the optional selection, and returns that column
     * from the first row. Returns null when the query gives no cursor or no rows. The finally
     * block closes the cursor on the early return and on any exception. getColumnIndexOrThrow
     * throws if the provider has no _data column.
     */
    fun getDataColumn(
        context: Context, uri: Uri?, selection: String?,
        selectionArgs: Array<String>?
    ): String? {

        var cursor: Cursor? = null
        val column = "_data"
        val projection = arrayOf(column)

        try {
            cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val column_index = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(column_index)
            }
        } finally {
            if (cursor != null)
                cursor.close()
        }
        return null
    }

}
