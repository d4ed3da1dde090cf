package com.brasalin.easysync.db

import androidx.room.*

/** A path, relative to the sync root, as both sides held it after the last sync. */
@Entity(tableName = "File")
data class File(
    @PrimaryKey val path: String,
    @ColumnInfo(name = "local_modified") val localModified: Long,
    @ColumnInfo(name = "local_size") val localSize: Long,
    @ColumnInfo(name = "remote_etag") val remoteEtag: String?,
    @ColumnInfo(name = "is_collection", defaultValue = "0") val isCollection: Boolean = false,
)
