/*
 * Holds the DAV settings screen state as one immutable value that the form replaces through copy.
 * Nullable Booleans keep unknown apart from false.
 */
package com.brasalin.easysync.ui

import com.brasalin.easysync.settings.Settings

data class DavSettingsUiState(
        val settings: Settings = Settings(),

        val davError: String? = null,

        val davConnected: Boolean? = null,

        val ongoingIO: Boolean = false,

        val hasFilesSynced: Boolean? = null,

        val showRemoteNotEmpty: Boolean = false,
)
