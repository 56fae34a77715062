package com.obleno.core.adFetcher

import android.net.Uri
import com.ad.core.adFetcher.AdRequest

/**
 * A VAST request for the zones of an ad server: `<scheme>://<server>/www/delivery/vast.php?zones=<id>[,<id>…]&cb=[CACHEBUSTING]`.
 * The server may carry a port, and its own scheme; otherwise HTTP is used.
 */
class OblenoAdRequest private constructor(private val server: String, private val zones: Set<OblenoAdZone>) : AdRequest() {

    enum class HttpProtocol(val scheme: String) {
        HTTP("http")
    }

    override val uri: Uri?
        get() {
            val base = if (server.contains("://")) server else "${HttpProtocol.HTTP.scheme}://$server"
            return Uri.parse("${base.trimEnd('/')}/$VAST_PATH?zones=${zones.joinToString(",") { Uri.encode(it.zoneId) }}&cb=[CACHEBUSTING]")
        }

    class Builder {
        private var server = ""
        private var zones: Set<OblenoAdZone> = emptySet()

        fun withServer(server: String): Builder = apply { this.server = server }

        fun withZones(zones: Set<OblenoAdZone>): Builder = apply { this.zones = zones }

        /** Hands the request on; a missing server or zone ends in the connection's URL or host error. */
        fun build(completion: (OblenoAdRequest) -> Unit) = completion(OblenoAdRequest(server, zones))
    }

    companion object {
        const val VAST_PATH = "www/delivery/vast.php"
    }
}
