/*
 * Room queries on the File table: read all rows, count them, upsert by path, delete one.
 */
package com.brasalin.easysync.db

import androidx.room.*

@Dao
interface FileDao {
    @Query("SELECT * FROM File")
    fun getAll(): List<File>

    @Query("SELECT COUNT(*) FROM File")
    fun count(): Int

    // REPLACE makes put an upsert keyed on path, so a sync rewrites a row in place.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(file: File)

    @Delete
    fun delete(file: File)
}
