package com.brasalin.easysync.ui

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import com.brasalin.easysync.settings.ConflictStrategy
import com.brasalin.easysync.ui.theme.ThemeSurface

class SyncSettingsActivity : ComponentActivity() {
    /**
     * The view model is scoped to this activity and survives configuration changes.
     */
    private val viewModel: SyncSettingsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            ThemeSurface {
                // Settings is null until the LiveData first emits, so each field below falls back
                // to a default.
                val settings by viewModel.settings.observeAsState()
                // Until settings load, the screen shows cellular and battery sync off and
                // conflicts ignored; handlers go straight to the view model.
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
