/*
 * Immutable value pairing a relative path string with an enabled flag.
 */
package com.brasalin.easysync.ui

data class SyncPath(val relativePath: String, val enabled: Boolean)
