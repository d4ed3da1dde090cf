/*
 * Builds the Room database file "easysync.db" and registers the migration that upgrades its schema
 * from version 1 to 2.
 */
package com.brasalin.easysync.db

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite only accepts an added NOT NULL column when it has a default, so existing rows get
        // 0.
        db.execSQL("ALTER TABLE File ADD COLUMN is_collection INTEGER NOT NULL DEFAULT(0)")
    }
}

object AppDatabaseFactory {
    /** MyApp keeps the one instance this builds. */
    fun build(context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "easysync.db")
            .addMigrations(MIGRATION_1_2)
            .build()
}
