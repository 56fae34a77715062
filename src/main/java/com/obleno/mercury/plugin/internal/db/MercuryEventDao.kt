package com.obleno.mercury.plugin.internal.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface MercuryEventDao {
    @Insert
    fun insert(vararg events: MercuryEvent)

    @Query("SELECT COUNT(*) FROM MercuryEvent WHERE eventType = :eventType")
    fun countEventsOfType(eventType: String): Int

    @Query("SELECT * FROM MercuryEvent ORDER BY id LIMIT :limit")
    fun getEvents(limit: Int): List<MercuryEvent>

    @Delete
    fun delete(vararg events: MercuryEvent)
}
