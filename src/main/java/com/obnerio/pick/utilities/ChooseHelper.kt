/*
 * Opens the system picker for a folder or a file and turns the result into a path string or an
 * input stream. Each picker starts through startActivityForResult with its own request code from
 * RequestCodeManager. The activity's result should then go to parseResult or
 * parseResultInputStream along with that same code. Both parsers return null for any other request
 * code, for a result that is not OK, or when no URI comes back. Path conversion rewrites the URI
 * path text by fixed prefixes and logs the values before and after.
 */
package com.obnerio.pick.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obnerio.pick.R
import java.io.InputStream

object ChooseHelper {

    /**
     * ACTION_OPEN_DOCUMENT_TREE returns a tree URI, whose path getRootActualPath maps through its
     * /tree rules.
     */
    internal fun selectDirectory(activity: Activity) {
        val chooseIntent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        chooseIntent.addCategory(Intent.CATEGORY_DEFAULT)
        // The key is passed as a raw string and asks the picker to show extra storage locations.
        chooseIntent.putExtra(
                "android.content.extra.SHOW_ADVANCED",
                true
        )
        activity.startActivityForResult(
                Intent.createChooser(
                        chooseIntent,
                        activity.getString(R.string.chooseDirectory)
                ),
                RequestCodeManager.Choose_Directory
        )
    }

    internal fun selectFile(activity: Activity, type: String = "*/*") {
        // GET_CONTENT with CATEGORY_OPENABLE limits the choices to items that can be opened as a
        // stream, and type filters by MIME type, allowing all types by default.
        val chooseIntent = Intent(Intent.ACTION_GET_CONTENT)
        chooseIntent.type = type
        chooseIntent.addCategory(Intent.CATEGORY_OPENABLE)
        chooseIntent.putExtra(
                "android.content.extra.SHOW_ADVANCED",
                true
        )
        activity.startActivityForResult(
                Intent.createChooser(
                        chooseIntent,
                        activity.getString(R.string.chooseFile)
                ),
                RequestCodeManager.Choose_File
        )
    }

    /**
     * The request code only decides whether to act, because both codes go through the same path
     * conversion.
     */
    internal fun parseResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?): String? {
        if (requestCode == RequestCodeManager.Choose_File) {
            val fileUri = data?.data
            return if (resultCode == Activity.RESULT_OK && fileUri != null) {
                getRootActualPath(context, fileUri)
            } else {
                null
            }
        } else if (requestCode == RequestCodeManager.Choose_Directory) {
            val directoryUri = data?.data
            return if (resultCode == Activity.RESULT_OK && directoryUri != null) {
                getRootActualPath(context, directoryUri)
            } else {
                null
            }
        }
        return null
    }

    internal fun parseResultInputStream(context: Context, requestCode: Int, resultCode: Int, data: Intent?): InputStream? {
        if (requestCode == RequestCodeManager.Choose_File) {
            val fileUri = data?.data
            return if (resultCode == Activity.RESULT_OK && fileUri != null) {
                getRootActualStream(context, fileUri)
            } else {
                null
            }
        } else if (requestCode == RequestCodeManager.Choose_Directory) {
            val directoryUri = data?.data
            return if (resultCode == Activity.RESULT_OK && directoryUri != null) {
                getRootActualStream(context, directoryUri)
            } else {
                null
            }
        }
        return null
    }

    private fun getRootActualStream(context: Context, rawUri: Uri): InputStream? {
        // A URI that cannot be opened, such as a folder, gives null.
        return try {
            // The caller owns the returned stream and must close it.
            context.contentResolver.openInputStream(rawUri)
        } catch (ex: Exception) {
            null
        }
    }

    // Maps a document/tree URI path onto a file system path
    private fun getRootActualPath(context: Context, rawUri: Uri): String {
        // For example, /tree/primary:Docs/Pick becomes the external root text followed directly by
        // Docs/Pick.
        var result: String? = rawUri.path
        LogManager.log("Selected path = ${rawUri.path}", context)
        // The checks use contains, so a match anywhere in the path is replaced, not just at the
        // start.
        if (result?.contains("/document/primary:") == true) {
            result = result.replace("/document/primary:", SettingManager.getExternalRootPath(context))
        }
        if (result?.contains("/tree/primary:") == true) {
            result = result.replace("/tree/primary:", SettingManager.getExternalRootPath(context))
        }
        if (result?.contains("/document/raw:") == true) {
            result = result.replace("/document/raw:", "")
        }
        if (result?.contains("/tree/raw:") == true) {
            result = result.replace("/tree/raw:", "")
        }
        // This must come after the primary and raw forms: done earlier, /tree/primary: would leave
        // a stray /primary: that later turns into /primary/.
        if (result?.contains("/tree") == true) {
            result = result.replace("/tree", SettingManager.getExternalRootPath(context))
        }
        // Any colons left become slashes, so /document/SD:music becomes /document/SD/music.
        if (result?.contains(":") == true) {
            result = result.replace(":", "/")
        }
        LogManager.log("Selected path result = $result", context)

        // A null or empty path gives an empty string, never null.
        return if (result != null && result.isNotEmpty()) result else ""
    }
}
