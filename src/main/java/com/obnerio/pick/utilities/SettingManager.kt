/*
 * Holds screen values and storage path helpers, and can force an English locale. Resolution and
 * orientation are read once from the system display metrics when the object first initializes. The
 * path helpers build on each other: getExternalRootPath(context) takes the first external files
 * directory and strips the app-specific suffix from it. setLocale only acts while isEnglish is
 * true.
 */
package com.obnerio.pick.utilities

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.core.content.ContextCompat
import java.util.Locale

object SettingManager {
    var isEnglish =true
        private set
    val resolutionWidth: Int
    val resolutionHeight: Int
    val isPortrait: Boolean

    init {
        val displayMetrics = android.content.res.Resources.getSystem().displayMetrics
        resolutionWidth = displayMetrics.widthPixels
        resolutionHeight = displayMetrics.heightPixels
        // A square screen counts as portrait, because equal height and width pass the >= test.
        isPortrait = resolutionHeight >= resolutionWidth
    }

    fun getDpValue(expectedPixel: Int): Float {
        val scale = android.content.res.Resources.getSystem().displayMetrics.density
        // Example: 100 px at density 2.0 gives 100 / 2 = 50.
        return expectedPixel / scale
    }

    fun getLogFilePath(dirPath: String): String {
        return dirPath.plus("/log.txt")
    }


    // Strips the app-specific directory to get the storage root
    fun getExternalRootPath(dirPath: String): String {
        // The match is case-sensitive, and a path without this suffix just gets a trailing slash.
        return dirPath
            .replace("/Android/data/com.obnerio.pick.en/files", "", false).plus("/")
    }

    fun getExternalRootPath(context: Context): String {
        return getExternalRootPath(getExternalPackagePath(context))
    }

    fun getExternalPackagePath(context: Context): String {
        // first() throws if the returned array is empty.
        return ContextCompat.getExternalFilesDirs(context, null).first().absolutePath
    }


    fun setLocale(activity: Activity) {
        if (!isEnglish) return
        val locale = Locale("en")
        Locale.setDefault(locale)
        val config: Configuration = activity.resources.configuration
        config.setLocale(locale)
        activity.resources.updateConfiguration(config, activity.resources.displayMetrics)
    }

}
