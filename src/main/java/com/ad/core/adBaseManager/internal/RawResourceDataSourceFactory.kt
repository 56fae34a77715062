package com.ad.core.adBaseManager.internal

import com.ad.core.AdRuntime
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.RawResourceDataSource

/**
 * Data source factory that reads from Android raw resources.
 */
internal object RawResourceDataSourceFactory : DataSource.Factory {
    override fun createDataSource(): DataSource {
        // This throws a NullPointerException if AdRuntime.appContext is unset when the data source
        // is created.
        return RawResourceDataSource(AdRuntime.appContext!!)
    }
}
