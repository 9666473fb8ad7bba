/*
 * Stand-in for androidx.core's FileProvider (androidx is not served here): content URIs for files under
 * the roots named in the provider's android.support.FILE_PROVIDER_PATHS meta-data, and the files served back.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.lastPathSegment?.substringAfterLast('.')) ?: "application/octet-stream"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(context!!, uri), ParcelFileDescriptor.parseMode(mode))
    /**
     * This stub returns null; androidx's FileProvider answers with a cursor holding the file's
     * display name and size.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
    /**
     * This stub never deletes anything; androidx deletes the file behind the URI and returns 1 on
     * success.
     */
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0

    companion object {
        /** name → root directory, read from the provider's paths XML. */
        private fun roots(ctx: Context, authority: String): Map<String, File> {
            val pm = ctx.packageManager
            val info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No FileProvider for $authority")
            val xml = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("No paths for $authority")
            val out = mutableMapOf<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG) continue
                // Only these three tags are read; androidx also reads external-path,
                // external-cache-path and external-media-path.
                val base = when (xml.name) {
                    "files-path" -> ctx.filesDir
                    "cache-path" -> ctx.cacheDir
                    "external-files-path" -> ctx.getExternalFilesDir(null)
                    else -> null
                } ?: continue
                out[xml.getAttributeValue(null, "name")] = File(base, xml.getAttributeValue(null, "path") ?: ".").canonicalFile
            }
            return out
        }

        @JvmStatic fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries
                .firstOrNull { path == it.value.path || path.startsWith(it.value.path + "/") }
                ?.let { it.key to it.value } ?: throw IllegalArgumentException("$file is outside the configured roots")
            return Uri.Builder().scheme("content").authority(authority)
                .appendPath(name).appendEncodedPath(path.removePrefix(root.path).trimStart('/')).build()
        }

        private fun fileOf(ctx: Context, uri: Uri): File {
            val root = roots(ctx, uri.authority!!)[uri.pathSegments.first()] ?: throw IllegalArgumentException("$uri")
            return File(root, uri.pathSegments.drop(1).joinToString("/"))
        }
    }
}
