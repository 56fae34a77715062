/*
 * Builds, on first use, the objects the Mercury analytics connector needs from one plugin config
 * and an Android context. Each value is held in a Kotlin lazy, which by default is synchronized,
 * so each is created at most once even when first read from several threads. Some lazies read
 * others: the scheduler pulls in the database and WorkManager, and the mapper pulls in the network
 * observer and event translator. So reading scheduler or mapper also creates those values.
 */
package com.obleno.obfuscated.connector

import android.content.Context
import androidx.work.WorkManager
import com.obleno.mercury.plugin.config.ConfigMercuryAnalyticsPlugin
import com.obleno.mercury.plugin.internal.db.MercuryEventDatabase
import com.obleno.obfuscated.events.EventMapper
import com.obleno.obfuscated.events.EventTranslator
import com.obleno.obfuscated.events.MercuryEventBatcher
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.http.HttpPostSubmitter
import com.obleno.obfuscated.network.DeviceNetworkObserver
import kotlinx.coroutines.Dispatchers

internal class MercuryDependencies(config: ConfigMercuryAnalyticsPlugin, context: Context) : Dependencies {

    override val eventTranslator by lazy {
        EventTranslator()
    }


    /**
     * Scheduler responsible for sending tracker data to the analytics endpoint
     */

    private val schedulerLazy = lazy {
        // Reading database and workManager here forces their lazies, so the first scheduler access
        // opens the database and looks up WorkManager.
        MercuryEventBatcher(config.mercuryEndpoint, database, workManager, config.eventBatchSize)
    }

    /**
     * Mapper that converts [AnalyticsEvent] instances to [EventEntity] instances
     */
    private val mapperLazy = lazy {
        EventMapper(context, networkObserver, eventTranslator)
    }

    /**
     * Coroutine context to perform event mapping operations on
     */
    private val coroutineContextLazy = lazy {
        // Mapping runs on the IO dispatcher, so the launch in the connector never runs on the
        // thread that logged the event.
        Dispatchers.IO
    }


    override val metrics by lazy {
        HttpPostSubmitter()
    }

    /**
     * Event database
     */
    private val databaseLazy = lazy {
        MercuryEventDatabase.getInstance(context)
    }

    private val workManagerLazy = lazy {
        try {
            // WorkManager.getInstance throws IllegalStateException when WorkManager has not been
            // initialised. That failure is logged, and null then reaches the batcher instead of
            // crashing startup.
            WorkManager.getInstance(context)
        } catch (e: IllegalStateException) {
            Logger.logError(
                "MercuryPluginDependencies",
                "error using WorkManager. Please ensure your work manager configuration is setup correctly. ",
                e
            )
            null
        }
    }

    override val database by databaseLazy


    private val networkObserverLazy = lazy {
        DeviceNetworkObserver(context)
    }

    val networkObserver by networkObserverLazy

    val scheduler by schedulerLazy

    val mapper by mapperLazy

    val workManager by workManagerLazy

    override val coroutineContext by coroutineContextLazy

}
