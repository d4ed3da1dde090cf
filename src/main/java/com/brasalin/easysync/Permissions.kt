package com.brasalin.easysync

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.*

/** All-files access on the external storage root, which is the sync root. */
fun filesPermissionGranted(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager(Environment.getExternalStorageDirectory())
    else context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

/**
 * Below Android 13 there is no runtime notification permission, so this is always true there.
 */
fun notificationsPermissionGranted(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

/**
 * True only when this package is exempt from battery optimizations.
 */
fun dozePermissionGranted(context: Context): Boolean =
    (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)

/** The one check used by the home screen, PermissionsActivity and SyncWorker. */
fun permissionsGranted(context: Context): Boolean =
    filesPermissionGranted(context) && notificationsPermissionGranted(context) && dozePermissionGranted(context)
