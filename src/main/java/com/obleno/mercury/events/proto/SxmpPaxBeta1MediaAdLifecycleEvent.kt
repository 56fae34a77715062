package com.obleno.mercury.events.proto

import org.json.JSONObject

/**
 * The Mercury `sxmp_pax_beta1_media_ad_lifecycle` record, written by hand in place of generated code.
 * It serializes to a JSON object of its set fields.
 */
class SxmpPaxBeta1MediaAdLifecycleEvent private constructor(private val fields: Map<String, Any>) {

    fun toByteArray(): ByteArray = JSONObject(fields).toString().toByteArray(Charsets.UTF_8)

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }

    class Builder {
        private var event: String? = null
        private var adPlayerName: String? = null
        private var background: Boolean? = null
        private val meta = LinkedHashMap<String, String>()

        var publisherAppBundle: String? = null
        var correlationId: String? = null
        var creativeId: String? = null
        var lineId: String? = null
        var adType: String? = null
        var secondaryEvent: String? = null
        var adServer: String? = null
        var triggerAction: String? = null
        var transactionId: String? = null
        var networkType: String? = null
        var skipOffset: Int? = null
        var podSequence: Int? = null
        var podAdResponseCount: Int? = null
        var breakMaxAds: Int? = null
        var assetWidth: Int? = null
        var assetHeight: Int? = null
        var podMaxDuration: Long? = null

        fun setEvent(value: String): Builder = apply { event = value }

        fun setAdPlayerName(value: String): Builder = apply { adPlayerName = value }

        fun setBackground(value: Boolean): Builder = apply { background = value }

        fun putAllMeta(values: Map<String, String>): Builder = apply { meta.putAll(values) }

        fun build(): SxmpPaxBeta1MediaAdLifecycleEvent = SxmpPaxBeta1MediaAdLifecycleEvent(
            linkedMapOf<String, Any?>(
                "event" to event, "ad_player_name" to adPlayerName, "background" to background,
                "publisher_app_bundle" to publisherAppBundle, "correlation_id" to correlationId,
                "creative_id" to creativeId, "line_id" to lineId, "ad_type" to adType,
                "secondary_event" to secondaryEvent, "ad_server" to adServer, "trigger_action" to triggerAction,
                "transaction_id" to transactionId, "network_type" to networkType, "skip_offset" to skipOffset,
                "pod_max_duration" to podMaxDuration, "pod_sequence" to podSequence,
                "pod_ad_response_count" to podAdResponseCount, "break_max_ads" to breakMaxAds,
                "asset_width" to assetWidth, "asset_height" to assetHeight,
                "meta" to meta.takeIf { it.isNotEmpty() }?.let { JSONObject(it as Map<*, *>) }
            ).filterValues { it != null }.mapValues { it.value!! }
        )
    }
}
