/*
 * Holds process-wide runtime state: consent and privacy settings, the publisher's player id, a
 * per-install identifier kept in shared preferences, a Room database, and an analytics connector.
 * initialize stores the player id and registers a listener with ZcConfigManager. It builds the
 * database and loads or creates the identifier only when AdRuntime has an application context.
 * Each config event carrying a complete "pinpoint" connector replaces the connector registered
 * with AdRuntime's analytics, and reset clears most of this state again.
 */
package com.obleno.obfuscated.config

import android.content.Context
import android.text.TextUtils
import androidx.room.Room
import com.ad.core.AdRuntime
import com.obleno.core.analytics.internal.AWSPinpointConnector
import com.obleno.core.db.internal.OblenoCoreDatabase
import com.obleno.core.privacy.CCPAConfig
import com.obleno.core.privacy.GDPRConsent
import com.obleno.core.streaming.AfrConfig
import com.obleno.core.zc.model.ZCConfig
import com.obleno.obfuscated.zcconfig.ConfigEventListener
import com.obleno.obfuscated.zcconfig.ConfigEventType
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import java.util.UUID

internal object OblenoRuntime {
    /**
     * Exposure for the GDPR consent.
     *
     * the correct status must be set otherwise the GDPR regulations will not be respected.
     */
    var gdprConsent = GDPRConsent.NOT_APPLICABLE

    /**
     * Exposure for the CCPA configuration
     */
    var ccpaConfig: CCPAConfig = CCPAConfig()

    /**
     * Exposure for the AFR configuration
     */
    var afrConfig: AfrConfig? = null

    /**
     * Exposure for the player unique id the publisher can set.
     */
    var playerId: String? = null
        private set

    /**
     * Exposure for the unique id the SDK generates, persisted in shared preferences
     */
    var uniqueId: String = ""
        /**
         * Stays empty until initialize runs while an application context is available.
         */
        private set

    /**
     * Exposure for the database, for internal modules only.
     */
    var database: OblenoCoreDatabase? = null
        private set


    /**
     * Connector currently registered with AdRuntime's analytics by zcListener, kept so it can be
     * removed before a replacement or on reset.
     */
    private var analytics: AWSPinpointConnector? = null

    private val zcListener: ConfigEventListener = object : ConfigEventListener {
        override fun onConfigEvent(zcConfig: ZCConfig, eventType: ConfigEventType) {
            val connector =
                zcConfig.analytics.connectors["pinpoint"]
            connector?.let {
                // All four credential fields must be non-empty; otherwise the event is ignored and
                // any earlier connector stays registered.
                if (!TextUtils.isEmpty(it.accessKey)
                    && !TextUtils.isEmpty(it.secretAccessKey)
                    && !TextUtils.isEmpty(it.region)
                    && !TextUtils.isEmpty(it.projectId)
                ) {
                    // Removing the previous connector before adding the new one stops repeated
                    // config events from leaving earlier connectors registered.
                    analytics?.let { AdRuntime.instance.analytics?.remove(it) }
                    // The connector is built from the whole analytics section, not only the
                    // "pinpoint" entry checked above.
                    analytics = AWSPinpointConnector(zcConfig.analytics)
                    analytics?.let { connector ->
                        AdRuntime.instance.analytics?.add(connector)
                    }
                }
            }
        }
    }

    fun initialize(playerId: String?) {
        this.playerId = playerId
        ZcConfigManager.instance.addListener(zcListener)

        val runtime = AdRuntime.instance

        // With no application context, database keeps its previous value, which is null on the
        // first call.
        runtime.appContext?.let { context ->
            database = Room.databaseBuilder(
                context,
                OblenoCoreDatabase::class.java,
                "obleno-core-database.db"
            ).enableMultiInstanceInvalidation().build()
        }

        runtime.appContext?.let { context ->
            var uniqueId: String? = context.getSharedPreferences(
                "obleno_core_shared_prefs",
                Context.MODE_PRIVATE
            ).getString("unique_id", null)


            // A missing value and an empty stored value both lead to a new UUID; apply writes it
            // asynchronously, while the value is used at once.
            if (uniqueId == null || uniqueId.isEmpty()) {
                // A UUID is generated if not already present
                uniqueId = UUID.randomUUID().toString()
                context.getSharedPreferences(
                    "obleno_core_shared_prefs",
                    Context.MODE_PRIVATE
                ).edit().putString("unique_id", uniqueId).apply()
            }


            uniqueId?.let {
                this.uniqueId = it
            }
        }
    }

    /**
     * uniqueId, ccpaConfig and afrConfig are left as they are, so a later initialize keeps the
     * same identifier.
     */
    fun reset() {
        analytics?.let { AdRuntime.instance.analytics?.remove(it) }
        analytics = null
        gdprConsent = GDPRConsent.NOT_APPLICABLE
        playerId = null
        ZcConfigManager.instance.removeListener(zcListener)
        database = null
    }
}
