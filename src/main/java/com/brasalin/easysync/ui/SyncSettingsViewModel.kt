/*
 * Backs the sync settings screen with LiveData of Settings. Each handler applies one change to the
 * stored settings and saves it. The network and battery handlers also reschedule the periodic sync
 * with the result.
 */
package com.brasalin.easysync.ui

import android.app.Application
import androidx.lifecycle.*
import com.brasalin.easysync.settings.*
import com.brasalin.easysync.sync.schedulePeriodicSync

class SyncSettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val _settings = MutableLiveData(loadSettings(application))
    val settings: LiveData<Settings> = _settings

    /**
     * Applies change to settings read fresh from disk, so fields saved by other screens are kept.
     */
    private fun save(change: (Settings) -> Settings) = change(loadSettings(getApplication())).also {
        saveSettings(getApplication(), it)
        _settings.value = it
    }

    fun syncOnCellularHandler(value: Boolean) {
        schedulePeriodicSync(getApplication(), save { it.copy(syncOnCellular = value) })
    }

    fun syncOnBatteryHandler(value: Boolean) {
        schedulePeriodicSync(getApplication(), save { it.copy(syncOnBattery = value) })
    }

    fun conflictStrategyHandler(value: ConflictStrategy) {
        // The worker reads the strategy at every run, so no rescheduling is needed.
        save { it.copy(conflictStrategy = value) }
    }
}
