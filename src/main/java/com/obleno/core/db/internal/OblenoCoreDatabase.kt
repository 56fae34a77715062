/*
 * Declares the Room database that stores AWSPinpointTask rows at schema version 1 and exposes them
 * through AnalyticsDao.
 */
package com.obleno.core.db.internal

import androidx.room.Database
import androidx.room.RoomDatabase
import com.obleno.core.analytics.internal.model.AWSPinpointTask
import com.obleno.core.analytics.internal.model.AnalyticsDao

@Database(entities = [AWSPinpointTask::class], version = 1, exportSchema = false)
abstract class OblenoCoreDatabase : RoomDatabase() {
    abstract val analyticsDao: AnalyticsDao;
}
