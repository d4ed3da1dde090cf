/*
 * Shows a sync settings screen with two on/off switches (cellular, battery) and a three-way choice
 * of conflict strategy, all bound to SyncSettingsViewModel. The activity observes the view model's
 * settings LiveData as Compose state and passes each field into Main, along with the matching view
 * model handler. User taps go back through those handlers, and the screen redraws when the
 * LiveData emits updated settings. Until settings has a value, the switches show off and the
 * strategy shows IGNORE. Main builds its rows from string resource ids, and SwitchRow draws both
 * toggle rows.
 */
package com.brasalin.easysync.ui

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brasalin.easysync.R
import com.brasalin.easysync.settings.ConflictStrategy
import com.brasalin.easysync.ui.components.ScreenColumn
import com.brasalin.easysync.ui.components.StdText
import com.brasalin.easysync.ui.components.Title
import com.brasalin.easysync.ui.theme.ThemeSurface

class SyncSettingsActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance is kept across configuration changes of
     * this activity.
     */
    private val viewModel: SyncSettingsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            ThemeSurface {
                // observeAsState yields null until the LiveData holds a value, which is why each
                // argument below has a fallback.
                val settings by viewModel.settings.observeAsState()
                Main(
                    syncOnCellular = settings?.syncOnCellular ?: false,
                    onChangeCellularClick = viewModel::syncOnCellularHandler,
                    syncOnBattery = settings?.syncOnBattery ?: false,
                    onChangeBatteryClick = viewModel::syncOnBatteryHandler,
                    conflictStrategy = settings?.conflictStrategy ?: ConflictStrategy.IGNORE,
                    onChangeConflictStrategy = viewModel::conflictStrategyHandler
                )
            }
        }
    }
}

/**
 * title and desc are string resource ids, resolved here with stringResource.
 */
@Composable
private fun SwitchRow(title: Int, desc: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the text column take all width left over after the Switch, which pushes
        // the Switch to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            StdText(stringResource(title))
            Text(stringResource(desc), style = MaterialTheme.typography.bodySmall)
        }
        // The Switch is controlled: it shows the checked value it is given and moves only after
        // onChange leads to a new value being passed back in.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun Main(
    syncOnCellular: Boolean,
    onChangeCellularClick: (Boolean) -> Unit,
    syncOnBattery: Boolean,
    onChangeBatteryClick: (Boolean) -> Unit,
    conflictStrategy: ConflictStrategy,
    onChangeConflictStrategy: (ConflictStrategy) -> Unit,
) {
    ScreenColumn {
        Title(stringResource(R.string.sync_settings_title))
        SwitchRow(R.string.sync_settings_on_cellular_title, R.string.sync_settings_on_cellular_desc, syncOnCellular, onChangeCellularClick)
        SwitchRow(R.string.sync_settings_on_battery_title, R.string.sync_settings_on_battery_desc, syncOnBattery, onChangeBatteryClick)
        StdText(stringResource(R.string.sync_settings_conflicts_title))
        Text(stringResource(R.string.sync_settings_conflicts_desc), style = MaterialTheme.typography.bodySmall)
        // mapOf keeps insertion order, so the options appear as IGNORE, KEEP_LOCAL, KEEP_REMOTE.
        val labels = mapOf(
            ConflictStrategy.IGNORE to R.string.sync_settings_conflicts_strategy_ignore,
            ConflictStrategy.KEEP_LOCAL to R.string.sync_settings_conflicts_strategy_keep_local,
            ConflictStrategy.KEEP_REMOTE to R.string.sync_settings_conflicts_strategy_keep_remote,
        )
        for ((strategy, label) in labels) {
            // selectable makes the whole row, label included, the tap target for choosing this
            // strategy.
            Row(
                modifier = Modifier.selectable(strategy == conflictStrategy) { onChangeConflictStrategy(strategy) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null so the radio button adds no separate touch target and taps go to
                // the row's selectable.
                RadioButton(selected = strategy == conflictStrategy, onClick = null)
                StdText(stringResource(label))
                // Both overwrite one side's change.
                if (strategy != ConflictStrategy.IGNORE) {
                    // The leading space separates this warning from the strategy label beside it
                    // in the same row.
                    Text(" " + stringResource(R.string.sync_settings_conflicts_not_recommended), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
