/*
 * Room database, schema version 2, holding only File rows through fileDao.
 */
package com.brasalin.easysync.db

import androidx.room.*

@Database(entities = [File::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun fileDao(): FileDao
}
