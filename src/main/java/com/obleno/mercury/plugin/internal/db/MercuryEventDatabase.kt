package com.obleno.mercury.plugin.internal.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** The Mercury events waiting to be sent. */
@Database(entities = [MercuryEvent::class], version = 1, exportSchema = false)
abstract class MercuryEventDatabase : RoomDatabase() {
    abstract fun mercuryEventDao(): MercuryEventDao

    companion object {
        private var instance: MercuryEventDatabase? = null

        @Synchronized
        fun getInstance(context: Context): MercuryEventDatabase = instance
            ?: Room.databaseBuilder(context.applicationContext, MercuryEventDatabase::class.java, "obleno-mercury-events.db")
                .build().also { instance = it }

        @Synchronized
        fun close() {
            instance?.close()
            instance = null
        }
    }
}
