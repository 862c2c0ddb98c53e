/*
 * Reports whether both external-storage read and write permissions are granted. When either is
 * missing, it asks for both and returns false.
 */
package com.obnerio.pick.utilities

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

internal object PermissionManager {

    fun checkPermissions(activity: Activity): Boolean {
        if (checkReadExternalStoragePermission(activity) && checkWriteExternalStoragePermission(activity))
                return true
        else {
            // The request is asynchronous; the user's answer comes back to the activity tagged
            // with RequestCodeManager.PERMISSION, so a false result means the caller must wait for
            // that callback.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), RequestCodeManager.PERMISSION)
            return false
        }
    }

    private fun checkWriteExternalStoragePermission(activity: Activity) =
            ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    private fun checkReadExternalStoragePermission(activity: Activity) =
            ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    @Suppress("unused")
    private fun checkWifiStatePermission(activity: Activity) =
            ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED

}
