/*
 * Shows an editable form for DAV connection settings and closes the screen once the view model
 * reports a connection. The activity asks the view model to load, then collects its UI state and
 * renders Preferences from it. Each edit builds a copied state with new settings and hands it to
 * stateChangeHandler, so the view model owns the state and the form only mirrors it. Both save
 * buttons call viewModel.save.
 */
package com.brasalin.easysync.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.brasalin.easysync.R
import com.brasalin.easysync.settings.Settings
import com.brasalin.easysync.ui.components.ScreenColumn
import com.brasalin.easysync.ui.components.StdText
import com.brasalin.easysync.ui.components.Title
import com.brasalin.easysync.ui.theme.ThemeSurface

class DavSettingsActivity : ComponentActivity() {
    private val viewModel: DavSettingsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.load()
        setContent {
            ThemeSurface {
                val uiState = viewModel.uiState.collectAsState()
                // davConnected is nullable, and only true ends the activity; null and false keep
                // the form on screen.
                if(uiState.value.davConnected == true) {
                    // All goes well, user is connected with DAV
                    finish()
                }
                Preferences(uiState.value, viewModel::stateChangeHandler) { viewModel.save() }
            }
        }
    }
}

@Composable
fun Preferences(uiState: DavSettingsUiState, onChange: (DavSettingsUiState) -> Unit, onSave: () -> Unit) {
    val settings = uiState.settings
    // Password visibility is kept only by remember here, not in the view-model state.
    var showPassword by remember { mutableStateOf(false) }
    @Composable
    fun Field(value: String, label: String, change: (String) -> Settings, hidden: Boolean = false, trailing: @Composable (() -> Unit)? = null) {
        OutlinedTextField(
            value, { onChange(uiState.copy(settings = change(it))) }, Modifier.fillMaxWidth(),
            label = { Text(label) }, singleLine = true, trailingIcon = trailing,
            visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        )
    }
    ScreenColumn {
        Title(stringResource(R.string.dav_settings_title))
        Field(settings.url, "URL", { settings.copy(url = it) })
        if (settings.url.startsWith("http://")) {
            Text(stringResource(R.string.dav_settings_url_insecure), color = MaterialTheme.colorScheme.error)
        }
        Field(settings.davPath, stringResource(R.string.dav_settings_remote_path), { settings.copy(davPath = it) })
        Field(settings.username, stringResource(R.string.dav_settings_username), { settings.copy(username = it) })
        // hidden is !showPassword, so the password starts masked until the trailing button flips
        // the flag.
        Field(settings.password, stringResource(R.string.dav_settings_password), { settings.copy(password = it) }, !showPassword) {
            TextButton({ showPassword = !showPassword }) {
                Text(stringResource(if (showPassword) R.string.dav_settings_hide_password else R.string.dav_settings_show_password))
            }
        }
        uiState.davError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Both buttons call the same onSave, but only the bottom one is disabled while ongoingIO
        // is true.
        if (uiState.showRemoteNotEmpty) {
            StdText(stringResource(R.string.dav_settings_remote_not_empty))
            Button(onSave) { Text(stringResource(R.string.dav_settings_save_anyway)) }
        }
        Button(onSave, enabled = !uiState.ongoingIO) { Text(stringResource(R.string.dav_settings_save)) }
    }
}
