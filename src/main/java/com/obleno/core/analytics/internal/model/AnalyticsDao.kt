package com.obleno.core.analytics.internal.model

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface AnalyticsDao {
    @Insert
    fun insert(task: AWSPinpointTask)

    @Query("SELECT * FROM AWSPinpointTask WHERE uuid = :uuid LIMIT 1")
    fun getByUuid(uuid: String): AWSPinpointTask?

    @Delete
    fun delete(task: AWSPinpointTask)
}
