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
        // Exceptions are swallowed here, so logging does not throw back to callers.
        try {
            val dt = Calendar.getInstance().time
            // "hh" is a 12-hour clock with no AM/PM marker, so 01:00 and 13:00 both print as 01.
            val sdf = SimpleDateFormat("yyyy/MM/dd hh:mm:ss")
            val logText = StringBuilder()
            logText.append("\n")
            logText.append("[")
            logText.append(sdf.format(dt))
            logText.append("] ")
            logText.append(text)
            logText.append(".")

            // An empty result throws in first(); the catch below drops the entry.
            val appDataDirectory = ContextCompat.getExternalFilesDirs(context, null)
                    .asSequence()
                    .first()
                    .absolutePath

            // Append mode; each entry is written as "\n[yyyy/MM/dd hh:mm:ss] text.".
            val file = FileOutputStream(SettingManager.getLogFilePath(appDataDirectory), true)
            file.write(logText.toString().toByteArray())
            file.close()
        } catch (e: Exception) {
            // Do Nothing
        }
    }
}
