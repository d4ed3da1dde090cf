/*
 * Lists the errors of the last sync, each as its path above its message, or a line saying there
 * were none. The report is read once in onCreate, so a sync that ends while the screen is open
 * shows only after it is recreated.
 */
package com.brasalin.easysync.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brasalin.easysync.R
import com.brasalin.easysync.sync.SyncReport
import com.brasalin.easysync.ui.components.ScreenColumn
import com.brasalin.easysync.ui.components.StdText
import com.brasalin.easysync.ui.theme.ThemeSurface

/** The errors of the last sync run. */
class SyncErrorsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val errors = SyncReport.load(this).errors
        setContent {
            ThemeSurface {
                ScreenColumn {
                    if (errors.isEmpty()) StdText(stringResource(R.string.sync_errors_activity_no_error))
                    for (error in errors) {
                        StdText(error.path)
                        // Smaller text and bottom padding set each message apart from the next
                        // path.
                        Text(error.message, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 8.dp))
                    }
                }
            }
        }
    }
}
