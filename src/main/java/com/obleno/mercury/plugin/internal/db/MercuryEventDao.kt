package com.obleno.mercury.plugin.internal.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface MercuryEventDao {
    @Insert
    fun insert(vararg events: MercuryEvent)

    @Query("SELECT COUNT(*) FROM MercuryEvent WHERE eventType = :eventType")
    fun countEventsOfType(eventType: String): Int
}
