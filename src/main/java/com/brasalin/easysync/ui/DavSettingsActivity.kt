package com.brasalin.easysync.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import com.brasalin.easysync.ui.theme.ThemeSurface

class DavSettingsActivity : ComponentActivity() {
    private val viewModel: DavSettingsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Load runs on every create, including after rotation, since the view model is kept but
        // load is still called.
        viewModel.load()
        setContent {
            ThemeSurface {
                val uiState = viewModel.uiState.collectAsState()
                // Only true counts as connected; null means no connection result yet, so the form
                // stays shown until a check succeeds.
                if(uiState.value.davConnected == true) {
                    // All goes well, user is connected with DAV
                    finish()
                }
                Preferences(uiState.value, viewModel::stateChangeHandler) { viewModel.save() }
            }
        }
    }
}
