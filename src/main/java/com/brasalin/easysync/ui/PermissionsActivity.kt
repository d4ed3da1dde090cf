/*
 * Shows the permissions the sync needs and lacks, each with a button that opens the matching
 * system screen or request. missing holds one entry per lacking permission and is rebuilt in
 * onResume. That way, coming back from system settings or a permission dialog drops what was
 * granted meanwhile. Next closes the screen whether or not anything is still missing.
 */
package com.brasalin.easysync.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.*
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.*
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.res.stringResource
import com.brasalin.easysync.*
import com.brasalin.easysync.R
import com.brasalin.easysync.ui.components.ScreenColumn
import com.brasalin.easysync.ui.components.StdText
import com.brasalin.easysync.ui.theme.ThemeSurface

/** Lists each permission the sync lacks, with a button that asks for it. */
class PermissionsActivity : ComponentActivity() {
    /**
     * Each entry holds the explanation text, the button label and the action the button runs.
     */
    private val missing = mutableStateOf(listOf<Triple<Int, Int, () -> Unit>>())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ThemeSurface {
                ScreenColumn {
                    StdText(stringResource(R.string.permissions_welcome))
                    for ((text, button, ask) in missing.value) {
                        StdText(stringResource(text))
                        Button(ask) { Text(stringResource(button)) }
                    }
                    Button({ finish() }) { Text(stringResource(R.string.permissions_next)) }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The package: URI points the settings screens at this app.
        val uri = Uri.parse("package:$packageName")
        // Both helpers return the action instead of running it, so it only fires when its button
        // is pressed.
        fun open(action: String) = { startActivity(Intent(action, uri)) }
        // The request code and result are not used; the list only changes in the next onResume.
        fun ask(permission: String) = { requestPermissions(arrayOf(permission), 0) }
        missing.value = listOfNotNull(
            when {
                filesPermissionGranted(this) -> null
                // From Android 11 all-files access is granted on a system settings screen; before
                // that, WRITE_EXTERNAL_STORAGE is asked for at run time.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                    Triple(R.string.permissions_files_text, R.string.permissions_files_button, open(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION))
                else -> Triple(R.string.permissions_old_files_text, R.string.permissions_old_files_button, ask(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            },
            if (notificationsPermissionGranted(this)) null
            else Triple(R.string.permissions_notifications_text, R.string.permissions_notifications_button, ask(Manifest.permission.POST_NOTIFICATIONS)),
            if (dozePermissionGranted(this)) null
            else Triple(R.string.permissions_doze_text, R.string.permissions_doze_button, open(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)),
        )
    }
}
