/*
 * Holds the server settings screen's state in a StateFlow. The screen pushes every edit through
 * stateChangeHandler. load reads the stored Settings, then counts database rows off the main
 * thread to learn whether anything has been synced. save tests the entered server with a Depth 1
 * PROPFIND before storing anything, and it finishes by publishing a state with ongoingIO cleared.
 */
package com.brasalin.easysync.ui

import android.app.Application
import androidx.lifecycle.*
import com.brasalin.easysync.MyApp
import com.brasalin.easysync.dav.DavClient
import com.brasalin.easysync.settings.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

class DavSettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(DavSettingsUiState())
    val uiState: StateFlow<DavSettingsUiState> = _uiState

    fun load() {
        _uiState.value = DavSettingsUiState(settings = loadSettings(getApplication()))
        viewModelScope.launch {
            // Any row means a sync has already run, so the non-empty warning is skipped later.
            val hasFilesSynced = withContext(Dispatchers.IO) { getApplication<MyApp>().database.fileDao().count() > 0 }
            _uiState.update { it.copy(hasFilesSynced = hasFilesSynced) }
        }
    }

    fun stateChangeHandler(state: DavSettingsUiState) {
        _uiState.value = state
    }

    /** Stores the settings once their folder lists; a non-empty one only after the warning, when nothing was synced yet. */
    fun save() {
        // The snapshot taken here is the one saved; edits made while the request runs are replaced
        // when the result is published.
        val state = _uiState.value.copy(ongoingIO = true, davError = null)
        _uiState.value = state
        viewModelScope.launch {
            val result = try {
                val entries = withContext(Dispatchers.IO) { DavClient(state.settings).propfind("", "1") }
                // Example: the folder holds a.txt and nothing was synced, so the first save only
                // raises the warning; the next save, with showRemoteNotEmpty already set, stores
                // the settings.
                if (entries.isNotEmpty() && state.hasFilesSynced == false && !state.showRemoteNotEmpty) {
                    state.copy(showRemoteNotEmpty = true)
                } else {
                    saveSettings(getApplication(), state.settings)
                    state.copy(davConnected = true)
                }
            } catch (e: Exception) {
                // An unreachable server or a failed status shows its message, and nothing is
                // saved.
                state.copy(davError = e.message ?: e.toString(), davConnected = false)
            }
            _uiState.value = result.copy(ongoingIO = false)
        }
    }
}
