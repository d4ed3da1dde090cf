/*
 * Holds server, credential and sync-policy settings as one serializable value, and defaults let
 * input missing any field still decode.
 */
package com.brasalin.easysync.settings

import kotlinx.serialization.Serializable

/**
 * The default syncIntervalMinutes of 360 means syncing every six hours.
 */
@Serializable
data class Settings(
    val url: String = "",
    val davPath: String = "/",
    val username: String = "",
    val password: String = "",
    val syncOnCellular: Boolean = false,
    val syncOnBattery: Boolean = true,
    val conflictStrategy: ConflictStrategy = ConflictStrategy.IGNORE,
    val syncIntervalMinutes: Long = 360,
    val pathExclusions: Set<String> = emptySet()
)
