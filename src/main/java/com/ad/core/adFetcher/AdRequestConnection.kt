/*
 * Fetches a VAST ad response and follows wrapper redirects into a tree of AdNode objects, then
 * flattens that tree into playable inline ads and error-pixel URLs. requestAds and requestAdsList
 * both go through requestAdsInternal, which builds an empty root node and calls processAdNode.
 * Each network fetch registers on a shared Phaser, parses the body and recursively processes one
 * child node per returned <Ad> before deregistering. When the last party leaves,
 * processFinalAdTree walks the finished tree, fires wrapper error pixels and hands results to the
 * caller on the main dispatcher. Analytics events for the request, its failures and manager
 * creation are logged along the way.
 */
package com.ad.core.adFetcher

import android.content.pm.PackageManager
import com.ad.core.AdRuntime
import com.ad.core.AdvertisingIdProvider
import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.VastContainer
import com.ad.core.adFetcher.model.Wrapper
import com.ad.core.adManager.AdManager
import com.ad.core.analytics.AnalyticsCollector.Level
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.macro.BreakPosition
import com.ad.core.macro.MacroContext
import com.ad.core.macro.VASTErrorCode
import com.ad.core.utils.phone.ResultIO
import com.ad.core.utils.phone.SDKError
import com.ad.core.utils.phone.SDKError.SDKErrorCode
import com.obleno.obfuscated.ad.AdInfo
import com.obleno.obfuscated.fetcher.AdFetcherManager
import com.obleno.obfuscated.fetcher.AdFetcherManagerImpl
import com.obleno.obfuscated.manager.AdPlaybackManager
import com.obleno.obfuscated.macro.MacroUrlBuilder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.net.URL
import java.util.UUID
import java.util.concurrent.Phaser
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdRequestConnection(val adRequest: AdRequest) {

    companion object {
        /**
         * Name of the response header that setXpaidHeader reads from a wrapper or root response's
         * header map.
         */
        const val XPAID_HEADER_KEY = "aw_0_awz.xpaid"

        /**
         * Adiciona blockedAdCategories de um wrapper ao MacroContext usado para fetch de uma VAST.
         * Categorias bloqueadas anteriormente são mantidas.
         */
        internal fun MacroContext.withBlockedCategories(wrapper: Wrapper?): MacroContext {
            // Makes a deep copy through Java serialization, so that adding categories for one
            // wrapper branch does not change the context shared by sibling branches; if the copy
            // cannot be cast back to MacroContext, the receiver is returned unchanged.
            val newMacroContext = kotlin.run {
                val bos = ByteArrayOutputStream()
                ObjectOutputStream(bos).use {
                    it.writeObject(this)
                }
                val bis = ByteArrayInputStream(bos.toByteArray())
                val objectInput = ObjectInputStream(bis).use {
                    it.readObject()
                }
                objectInput as? Serializable
            } as MacroContext? ?: return this

            // Each category value is a comma-separated string; for example "IAB2, IAB1,," splits
            // and trims to ["IAB2", "IAB1"], with empty pieces dropped, and the per-entry lists
            // are then flattened into one list.
            val blockedCategories = wrapper?.blockedAdCategories?.mapNotNull {
                it.value
                    ?.split(",")
                    ?.map { it.trim() }
                    ?.filter { it.isNotEmpty() }
            }
                ?.flatten()

            // Existing categories come first and duplicates are removed, so ["IAB1"] merged with
            // ["IAB2", "IAB1"] becomes ["IAB1", "IAB2"]; a non-null but empty wrapper list still
            // returns the copy.
            if (blockedCategories != null) {
                val newBlockedCategories = mutableListOf<String>()
                    .apply {
                        newMacroContext.blockedAdCategories?.let { addAll(it) }
                        addAll(blockedCategories)
                    }
                    .distinct()

                newMacroContext.blockedAdCategories = newBlockedCategories
                return newMacroContext
            }

            // A null wrapper or a wrapper without blockedAdCategories returns the original
            // context, not a copy.
            return this
        }
    }

    /**
     * One node per fetched or parsed VAST level: the root holds the first response, and each child
     * wraps one <Ad> of its parent's response. A null children list marks a node that was never
     * expanded (an inline ad or a failed branch), while an empty list means the response had an
     * empty ads list and yields no leaves.
     */
    internal class AdNode {
        var parent: AdNode? = null
        var children: List<AdNode>? = null

        var content: NodeContent? = null
        /**
         * Response body (used as the VAST XML) paired with response headers, keyed by header name.
         */
        var vastResponse: Pair<String, Map<String, List<String>>>? = null
        var error: Error? = null

        /**
         * Ordered from the nearest parent up to the root, so wrapper lists built from it start
         * with the innermost wrapper.
         */
        fun ancestors(): List<AdNode> {
            val result = mutableListOf<AdNode>()
            var parent = parent

            while (parent != null) {
                result.add(parent)
                parent = parent.parent
            }

            return result
        }

        fun leaves(): List<AdNode> {
            val result = mutableListOf<AdNode>()
            if (children == null) {
                result.add(this)
            } else {
                children?.forEach { child ->
                    result.addAll(child.leaves())
                }
            }
            return result
        }

        //preorder traversal flatten
        fun flatten(): List<AdNode> {
            val result = mutableListOf<AdNode>()
            result.add(this)

            children?.forEach { child ->
                result.addAll(child.flatten())
            }
            return result
        }

        /**
         * Counts ancestors excluding the root: a direct child of the root gives 0, and a
         * grandchild gives 1. processAdNode compares this to 5 to cap wrapper nesting.
         */
        fun depth(): Int {
            var count = 0
            var parent = parent
            while (parent?.parent != null) {
                count++
                parent = parent.parent
            }
            return count
        }

        fun isLeaf() = children == null

        /**
         * AdItem holds one parsed <Ad>; ErrorItem is used only when a node with no ad content (the
         * root) receives <Error> URLs. errors is mutable so an AdItem can also carry the error
         * URLs of the response fetched for its wrapper.
         */
        sealed class NodeContent(
            val ad: Ad?,
            var errors: List<String>?
        ) {
            class AdItem(ad: Ad) : NodeContent(ad, null)
            class ErrorItem(errors: List<String>) : NodeContent(null, errors)
        }
    }

    /**
     * Runs after every fetch has finished, so the tree is no longer mutated while it is walked.
     * vastErrors maps an inline-ad index to macro-expanded error URLs, and the error argument is
     * set only when no inline ad was found.
     */
    private fun processFinalAdTree(
        rootNode: AdNode,
        completionHandler: (
            adInfos: List<AdInfo>?,
            vastErrors: Map<Int, List<String>>?,
            error: Error?,
            vastResponse: Pair<String, Map<String, List<String>>>?
        ) -> Unit
    ) {
        val vastErrors = mutableMapOf<Int, MutableList<String>>()
        val adInfos = mutableListOf<AdDataImpl>()

        //preorder traversal
        var wrapperIndex = -1

        // Preorder order matters because the index of each inline ad, and the key of each error
        // list, depends on how many inline leaves were seen before it.
        for (node in rootNode.flatten()) {
            val nodeContent = node.content

            // Error pixels are keyed by the index of the next inline ad
            nodeContent?.errors?.let {
                if (it.isNotEmpty()) {
                    // Errors seen before any inline ad go under key 0; after the first inline ad
                    // (index 0) has been counted, later errors go under key 1, and so on.
                    val errorIndex = wrapperIndex + 1
                    if (vastErrors[errorIndex] == null) {
                        vastErrors[errorIndex] = mutableListOf()
                    }

                    val context = buildMacroContext(VASTErrorCode.NO_VAST_RESPONSE_AFTER_WRAPPER)
                    for (errorUrl in it) {
                        vastErrors[errorIndex]?.add(MacroUrlBuilder.build(errorUrl, context))
                    }
                }
            }

            // Only leaves carrying an inline ad become AdDataImpl entries, each with the chain of
            // wrapper ads above it, nearest first.
            if (node.isLeaf() && nodeContent is AdNode.NodeContent.AdItem) {
                val ad = nodeContent.ad
                if (ad?.inLine != null) {
                    val wrappers = node.ancestors().mapNotNull {
                        (it.content as? AdNode.NodeContent.AdItem)?.ad
                    }
                    wrapperIndex++//ad tem wrapper index
                    val adData = AdDataImpl(ad.id, ad, wrappers)
                    adInfos.add(adData)
                }
            }
        }

        // Leaves include inline ads, failed wrapper branches and a root whose fetch failed; only
        // those with a recorded error fire pixels here.
        val leafNodes = rootNode.leaves()

        //disparando pixeis dos erros de request de wrappers
        for (nodeLeaf in leafNodes) {
            nodeLeaf.error?.let { error ->
                val errorCode = (error as? SDKError)?.sdkErrorCode?.vastErrorCode()
                val context = buildMacroContext(errorCode)

                // Collects the Wrapper of the failing leaf and of every ancestor, so each wrapper
                // in the chain receives its own error tracking URLs.
                val nodesToFire = mutableListOf<AdNode>().apply {
                    add(nodeLeaf)
                    addAll(nodeLeaf.ancestors())
                }.mapNotNull {
                    val adContent = it.content as? AdNode.NodeContent.AdItem
                    val ad = adContent?.ad
                    ad?.wrapper
                }

                for (node in nodesToFire) {
                    node.errors?.let { errors ->
                        for (errorStr in errors) {
                            adFetcherManager.sendTracking(errorStr, context, null)
                        }
                    }
                }
            }
        }

        // The completion handler always runs on the main dispatcher, whichever thread the last
        // fetch finished on.
        CoroutineScope(Dispatchers.Main).launch {
            val error = if (adInfos.isEmpty()) leafNodes.firstOrNull { it.error != null }?.error else null
            completionHandler(adInfos, vastErrors, error, rootNode.vastResponse)
        }
    }

    /**
     * Expands one node. The root (null content) fetches adRequest.uri, and a wrapper node fetches
     * its vastAdTagUri. An inline node, or a node rejected by the checks, returns without
     * registering on the phaser, so it adds no pending work.
     */
    private fun processAdNode(
        node: AdNode,
        timeout: Double,
        taskPhaser: Phaser,
        macroContext: MacroContext,
    ) {
        var nextTagUrl: String? = null

        var nodeWrapper: Wrapper? = null

        if (node.content is AdNode.NodeContent.AdItem) {
            nodeWrapper = (node.content as AdNode.NodeContent.AdItem).ad?.wrapper
            nextTagUrl = nodeWrapper?.vastAdTagUri

            if (nodeWrapper != null) {
                val parentNodeWrapper = (node.parent?.content as? AdNode.NodeContent.AdItem)
                    ?.ad
                    ?.wrapper

                // A parent wrapper that sets followAdditionalWrappers to false forbids any wrapper
                // beneath it.
                if (parentNodeWrapper != null && parentNodeWrapper.followAdditionalWrappers == false) {
                    val error = SDKError.buildSdkError(SDKErrorCode.WRAPPER_NOT_ALLOWED)
                    node.error = error
                    handleRequestError(error, macroContext)
                    return
                }

                // Blocks a wrapper with five wrapper ancestors below the root; it is marked as an
                // error leaf instead of being fetched.
                if (node.depth() == 5) {
                    val error = SDKError.buildSdkError(SDKErrorCode.WRAPPER_LIMIT)
                    node.error = error
                    handleRequestError(error, macroContext)
                    return
                }
            }

            if ((node.content as AdNode.NodeContent.AdItem).ad?.inLine != null) {
                return
            }

            if (nodeWrapper == null) {
                // An <Ad> with neither <InLine> nor <Wrapper>
                val error = SDKError.buildSdkError(SDKErrorCode.NO_ADS)
                node.error = error
                handleRequestError(error, macroContext)
                return
            }
        }

        // The root node has no content, so it falls through to the request's own URI.
        val url = nextTagUrl ?: adRequest.uri.toString()

        // Only checks that the string parses as a URL. The error code tells a bad wrapper tag URL
        // apart from a bad request URL.
        try {
            URL(url)
        } catch (e: Exception) {
            val errorCode = if (nextTagUrl != null) {
                SDKErrorCode.BAD_VAST_WRAPPER_URL
            } else {
                SDKErrorCode.BAD_URL
            }
            val error = SDKError.buildSdkError(errorCode)

            node.error = error

            handleRequestError(error, macroContext)
            return
        }

        //encaminhando informacoes de IntegratorContext para as macros
        // de VASTs relacionados nesse AdRequest (inclusive wrappers).

        val integratorContext = AdRuntime.instance.integratorContext

        // The content player's current time, the ad type and a client UA string of the form
        // "name/version package/versionName" are fed into the macros; each missing part becomes
        // "unknown".
        val time = integratorContext?.contentPlayer?.currentTime
        val position = 1
        val adType = AdRuntime.instance.integratorContext?.adType
        val player: String = AdRuntime.instance.integratorContext?.contentPlayer?.let { contentPlayer ->
            val appPackage = AdRuntime.instance.appContext?.packageName ?: "unknown"
            val version = run {
                val appContext = AdRuntime.instance.appContext
                if (appContext != null) {
                    try {
                        appContext.packageManager.getPackageInfo(appContext.packageName, PackageManager.GET_META_DATA).versionName
                    } catch (e: Exception) {
                        null
                    }
                } else null
            } ?: "unknown"

            "${contentPlayer.name}/${contentPlayer.version} $appPackage/$version"
        } ?: "unknown"
        val playerCapabilities = AdRuntime.instance.integratorContext?.contentPlayer?.playerCapabilities
        val macroContextFromSDKContext = MacroContext(
            contentPlayHead = time,
            breakPosition = BreakPosition.PRE_ROLL,
            adType = adType,
            clientUA = player,
            playerCapabilities = playerCapabilities
        )
        // Folds the per-request context (transaction id, advertising id, blocked categories) into
        // the SDK-derived context before the URL macros are expanded.
        macroContextFromSDKContext.merge(macroContext)

        val finalURL = MacroUrlBuilder.build(url, macroContextFromSDKContext)

        // Registration happens before fetch so the phaser cannot reach zero parties while this
        // request is outstanding.
        taskPhaser.register()

        val startTime = System.currentTimeMillis()

        // The response time is overwritten by each completed fetch, so analytics report the latest
        // one.
        adFetcherManager.fetch(finalURL, timeout) { result ->
            responseTime = System.currentTimeMillis() - startTime

            try {
                if (result is ResultIO.Failure) {
                    // Non-SDKError failures are reported as UNDEFINED.
                    val error = (result.failure as? SDKError) ?: run {
                        SDKError.buildSdkError(SDKErrorCode.UNDEFINED)
                    }

                    node.error = error
                } else {
                    val vastXML = result.success?.first
                    if (vastXML != null) {
                        val vastContainer = VastContainer.Builder().vastXMLContentString(vastXML).build()

                        // Stores the body and headers even when parsing fails; for the root node
                        // this is what the completion handler exposes.
                        node.vastResponse = result.success

                        if (vastContainer == null) {
                            val error = SDKError.buildSdkError(SDKErrorCode.PARSING_ERROR)

                            node.error = error
                        } else {
                            val errors = vastContainer.errorList
                            val ads = vastContainer.ads

                            // Error URLs from this response are attached to the node.
                            // processFinalAdTree later keys them by the next inline ad index.
                            errors?.let {
                                //Adicionando errors retornados nesse wrapper
                                if (node.content == null) node.content = AdNode.NodeContent.ErrorItem(errors)
                                else node.content?.errors = errors
                            }

                            ads?.let { adList ->
                                val adNodesList = mutableListOf<AdNode>()
                                for (ad in adList) {
                                    val adItemNode = AdNode().apply {
                                        parent = node
                                        content = AdNode.NodeContent.AdItem(ad)
                                    }

                                    adNodesList.add(adItemNode)
                                }

                                // Children are created and attached before any of them is
                                // processed, so the subtree is complete before this callback
                                // deregisters. Each child gets a context that includes its own
                                // wrapper's blocked categories.
                                node.children = adNodesList

                                setXpaidHeader(node.children, node.vastResponse)

                                node.children?.forEach { childNode ->
                                    processAdNode(childNode, timeout, taskPhaser, macroContext.withBlockedCategories(childNode.content?.ad?.wrapper))
                                }
                            }

                            // A parsed response with neither <Error> nor <Ad> entries becomes an
                            // error leaf.
                            if (errors == null && ads == null) {
                                val error = SDKError.buildSdkError(SDKErrorCode.NO_ADS_OR_ERRORS_IN_VAST)
                                node.error = error
                            }
                        }
                    } else {
                        val error = SDKError.buildSdkError(SDKErrorCode.BAD_DATA_FROM_REMOTE)
                        node.error = error
                    }
                }

                (node.error as? SDKError)?.let {
                    handleRequestError(it, macroContextFromSDKContext)
                }
            } finally {
                // Runs after the children's fetches have registered, which keeps the party count
                // above zero until the whole subtree is done; on the last deregistration,
                // onAdvance triggers final processing.
                taskPhaser.arriveAndDeregister()
            }
        }
    }

    /**
     * Context holding only a VAST error code, used to expand error-pixel URLs.
     */
    private fun buildMacroContext(errorCode: VASTErrorCode?): MacroContext {
        return MacroContext(errorCode = errorCode)
    }

    /**
     * Logs the start of a request with the transaction context and the lifecycle id.
     */
    private fun logRequestAds(macroContext: MacroContext) {
        val attributes = mutableMapOf<String, Any?>().apply {
            putAll(AnalyticsEvent.buildParams(null, null, macroContext))
            put("adsLifecycleId", adRequest.analyticsLifecycle.lifecycleId)
        }

        val adReporterEvent: AnalyticsEvent = AnalyticsEvent(
            id = "request-ads",
            category = "ADRET",
            level = Level.INFO,
            params = attributes,
            customParams = adRequest.analyticsLifecycle.customData?.params?.toMap()
        )

        AdRuntime.instance.analytics?.log(adReporterEvent)
    }

    /**
     * Shared by requestAds and requestAdsList; the handler receives inline ads, error pixels by ad
     * index, an error and the root response.
     */
    private fun requestAdsInternal(
        macroContext: MacroContext,
        completionHandler: (
            adInfo: List<AdInfo>?,
            vastErrors: Map<Int, List<String>>?,
            error: Error?,
            vastResponse: Pair<String, Map<String, List<String>>>?
        ) -> Unit
    ) {
        //- Verify if the URL host is valid against a list of supported hosts
        (adRequest.uri)?.host?.let { host ->
            if (!isAllowedHost(host)) {
                // When the URI or its host is null, the host check is skipped and the request
                // proceeds.
                println("request uri = $host")
                val error = SDKError.buildSdkError(SDKErrorCode.UNSUPPORTED_HOST)
                
                handleRequestError(error, macroContext)
                completionHandler(null, null, error, null)
                return
            }
        }

        val rootNode = AdNode()

        // Final processing is posted to the main dispatcher; returning true terminates the phaser
        // after its first advance.
        val onTasksFinished: () -> Boolean = {
            CoroutineScope(Dispatchers.Main).launch {
                processFinalAdTree(rootNode, completionHandler)
            }
            true
        }

        // Fires once every registered fetch has arrived
        val phaser = object : Phaser() {
            override fun onAdvance(phase: Int, registeredParties: Int): Boolean = onTasksFinished()
        }

        processAdNode(rootNode, timeout, phaser, macroContext)

        // Covers the case where no fetch was registered, for example a bad root URL, so onAdvance
        // would never fire. The phase check avoids a second call if the phaser has already
        // advanced and terminated.
        if (phaser.registeredParties == 0 && phaser.phase == 0) {
            onTasksFinished()
        }
    }

    /**
     * Mutable so another fetcher implementation can be set; cancelAll also goes through it.
     */
    internal var adFetcherManager: AdFetcherManager = AdFetcherManagerImpl()

    private val allowedHosts: List<String> =
        listOf("adserver.example", "radio.example", "media.example", "localhost")

    /**
     * Lowercases the host and strips trailing dots, then accepts an exact match or a subdomain:
     * "Ads.Media.Example." becomes "ads.media.example", which ends with ".media.example" and is
     * accepted.
     */
    private fun isAllowedHost(host: String): Boolean {
        val normalized = host.lowercase().trimEnd('.')
        return allowedHosts.any { normalized == it || normalized.endsWith(".$it") }
    }

    /**
     * Null until the first fetch completes; the analytics events add it only when set.
     */
    private var responseTime : Long? = null

    fun requestAds(responseHandler: (adManager: AdManager?, error: Error?) -> Unit) {
        // A fresh transaction id per call; this same context is later attached to the created
        // AdPlaybackManager.
        val macroContext = MacroContext(transactionId = UUID.randomUUID().toString())

        logRequestAds(macroContext)

        // The advertising id and limit-ad-tracking flag are filled in before any macro URL is
        // built.
        AdvertisingIdProvider.instance.fetchAdvertisingId { ifa, limitAdTracking ->
            macroContext.ifa = ifa
            macroContext.limitAdTracking = limitAdTracking

            // A manager is built whenever adInfo is non-null. The unsupported-host path passes
            // null; the tree path always passes a list, which can be empty.
            requestAdsInternal(macroContext) { adInfo, _, error, _ ->
                val adManager = adInfo?.let { AdPlaybackManager(it, adRequest.analyticsLifecycle).apply { this.macroContext = macroContext } }

                adManager?.let { logAdManagerCreated(it) }
                responseHandler(
                    adManager,
                    error
                )
            }
        }
    }

    /**
     * Exposes the same tree results without building a manager, passing only the root response's
     * XML body.
     */
    internal fun requestAdsList(
        macroContext: MacroContext,
        responseHandler: (
            adInfo: List<AdInfo>?,
            liveStatusValue: Map<Int, List<String>>?,
            error: Error?,
            responseXml: String?
        ) -> Unit
    ) {
        requestAdsInternal(macroContext) { adInfo, vastErrors, error, vastResponse ->
            responseHandler(adInfo, vastErrors, error, vastResponse?.first)
        }
    }

    /**
     * Picks the analytics event by error code. Empty-ad results log "no-ad-manager", a
     * cancellation logs an info event, and any other code also records its VAST error number.
     */
    private fun handleRequestError(error: SDKError, macroContext: MacroContext) {
        when (error.sdkErrorCode) {
            SDKErrorCode.NO_ADS_OR_ERRORS_IN_VAST, SDKErrorCode.NO_ADS -> {
                val attributes = mutableMapOf<String, Any?>()
                attributes.putAll(AnalyticsEvent.buildParams(null, null, macroContext))
                attributes["adsLifecycleId"] = adRequest.analyticsLifecycle.lifecycleId
                attributes["error"] = error.sdkErrorCode.rawValue.toString()
                responseTime?.let {
                    attributes["responseTime"] = it
                }

                val adReporterEvent: AnalyticsEvent = AnalyticsEvent(
                    id = "no-ad-manager",
                    category = "ADRET",
                    level = Level.ERROR,
                    params = attributes,
                    customParams = adRequest.analyticsLifecycle.customData?.params?.toMap()
                )

                AdRuntime.instance.analytics?.log(adReporterEvent)
            }
            // Cancellations carry no error code or response time.
            SDKErrorCode.REQUEST_CANCELED -> {
                val attributes = mutableMapOf<String, Any?>()
                attributes.putAll(AnalyticsEvent.buildParams(null, null, macroContext))
                attributes["adsLifecycleId"] = adRequest.analyticsLifecycle.lifecycleId

                val adReporterEvent: AnalyticsEvent = AnalyticsEvent(
                    id = "cancel-request-ads",
                    category = "ADRET",
                    level = Level.INFO,
                    params = attributes,
                    customParams = adRequest.analyticsLifecycle.customData?.params?.toMap()
                )

                AdRuntime.instance.analytics?.log(adReporterEvent)
            }
            else -> {
                val attributes = mutableMapOf<String, Any?>()
                attributes.putAll(AnalyticsEvent.buildParams(null, null, macroContext))
                attributes["adsLifecycleId"] = adRequest.analyticsLifecycle.lifecycleId
                attributes["error"] = error.sdkErrorCode.rawValue.toString()
                responseTime?.let {
                    attributes["responseTime"] = it
                }
                attributes["vastError"] = error.sdkErrorCode.vastErrorCode().toInt().toString()

                val adReporterEvent: AnalyticsEvent = AnalyticsEvent(
                    id = "request-ads-error",
                    category = "ADRET",
                    level = Level.ERROR,
                    params = attributes,
                    customParams = adRequest.analyticsLifecycle.customData?.params?.toMap()
                )

                AdRuntime.instance.analytics?.log(adReporterEvent)
            }
        }
    }

    /**
     * Logs a successful manager creation, including the latest fetch response time when known.
     */
    private fun logAdManagerCreated(adManager: AdPlaybackManager) {
        val attributes = mutableMapOf<String, Any?>()
        attributes.putAll(AnalyticsEvent.buildParams(adManager, null, null))
        responseTime?.let {
            attributes["responseTime"] = it
        }

        val adReporterEvent: AnalyticsEvent = AnalyticsEvent(
            id = "ad-manager-created",
            category = "ADRET",
            level = Level.INFO,
            params = attributes,
            customParams = adRequest.analyticsLifecycle.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.log(adReporterEvent)
    }

    /**
     * Clamped to a minimum of 3.0: setting 1.5 stores 3.0, while 5.0 is kept. Each fetch in the
     * tree uses this value.
     */
    var timeout: Double = 3.0
        set(value) {
            //Minimal timeout by adRequest is 3.0.
            field = max(value, 3.0)
        }

    /**
     * Delegates to the fetcher manager, which is shared by every fetch in the tree.
     */
    fun cancelAll() {
        adFetcherManager.cancel()
    }

    /**
     * Updates the runtime session id from the response header, but only when this response
     * produced at least one inline ad; the first header value is used, and any exception is
     * ignored.
     */
    private fun setXpaidHeader(children: List<AdNode>?, vastResponse: Pair<String, Map<String, List<String>>>?) {
        try {
            val xPaidValue = vastResponse?.second?.get(XPAID_HEADER_KEY) ?: emptyList()

            if (xPaidValue.isNotEmpty()) {
                val inlineChild = children?.filter { it.content?.ad?.inLine != null } ?: emptyList()
                if (inlineChild.isNotEmpty()) {
                    AdRuntime.instance.sessionId = xPaidValue[0]
                    println("Setting new xpaid header: ${AdRuntime.instance.sessionId}")
                }
            }
        } catch (ignored: Exception) { }
    }
}
