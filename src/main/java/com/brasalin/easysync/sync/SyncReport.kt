/*
 * Keeps the outcome of the last sync run in last_sync.json through the shared JSON store. With no
 * file yet, load returns total and done of -1 and no errors.
 */
package com.brasalin.easysync.sync

import android.content.Context
import com.brasalin.easysync.settings.*
import kotlinx.serialization.Serializable

@Serializable
data class SyncError(val path: String, val message: String)

/** The last sync run: -1 where unknown. */
@Serializable
data class SyncReport(val total: Int = -1, val done: Int = -1, val errors: List<SyncError> = emptyList()) {
    fun save(context: Context) = saveJson(context, FILE, this)

    companion object {
        private const val FILE = "last_sync.json"

        fun load(context: Context): SyncReport = loadJson(context, FILE, SyncReport())
    }
}
