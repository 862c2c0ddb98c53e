/*
 * Formats a timestamped log entry and appends it to the log file whose path SettingManager derives
 * from the app's first external files directory. Any failure while formatting, locating or writing
 * is caught and dropped, so logging never throws to the caller.
 */
package com.obnerio.pick.utilities

import android.content.Context
import androidx.core.content.ContextCompat
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar

internal object LogManager {

    fun log(ex: Exception, context: Context) {
        log(ex.toString(), context)
    }

    fun log(text: String, context: Context) {
        try {
            val dt = Calendar.getInstance().time
            val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
            val logText = StringBuilder()
            logText.append("\n")
            logText.append("[")
            logText.append(sdf.format(dt))
            logText.append("] ")
            logText.append(text)
            logText.append(".")

            // If getExternalFilesDirs returns an empty array, first() throws and the catch below
            // discards the entry.
            val appDataDirectory = ContextCompat.getExternalFilesDirs(context, null)
                    .asSequence()
                    .first()
                    .absolutePath

            // Append mode; each entry is written as "\n[yyyy/MM/dd HH:mm:ss] text.".
            val file = FileOutputStream(SettingManager.getLogFilePath(appDataDirectory), true)
            file.use { it.write(logText.toString().toByteArray()) }
        } catch (e: Exception) {
            // Do Nothing
        }
    }
}
