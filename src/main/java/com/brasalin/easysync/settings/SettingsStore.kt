package com.brasalin.easysync.settings

import android.content.Context
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

/** Unknown keys are ignored and missing ones take their defaults. */
val storeJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/**
 * Gives [default] only when the file is absent; a file that fails to parse throws.
 */
inline fun <reified T> loadJson(context: Context, name: String, default: T): T {
    val file = File(context.filesDir, name)
    return if (file.exists()) storeJson.decodeFromString(file.readText()) else default
}

/**
 * Rewrites the whole file, including fields that hold their defaults.
 */
inline fun <reified T> saveJson(context: Context, name: String, value: T) {
    File(context.filesDir, name).writeText(storeJson.encodeToString(value))
}

/** The one store of [Settings], read and written by every screen and by the sync. */
fun loadSettings(context: Context): Settings = loadJson(context, "settings.json", Settings())

fun saveSettings(context: Context, settings: Settings) = saveJson(context, "settings.json", settings)
