package com.obleno.core.db.internal

import androidx.room.RoomDatabase
import com.obleno.core.analytics.internal.model.AnalyticsDao

abstract class OblenoCoreDatabase : RoomDatabase() {
    abstract val analyticsDao: AnalyticsDao;
}
