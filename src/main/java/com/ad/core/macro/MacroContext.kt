/*
 * Holds one mutable, serializable set of optional values, each nullable and defaulting to null, so
 * a caller can fill in only what it knows. merge lays a second context over this one field by
 * field, so several partial contexts can be combined in order, with the later non-null values
 * winning. equals, hashCode and toString each cover all 23 fields, so two contexts are equal only
 * when every field matches.
 */
package com.ad.core.macro

import com.ad.core.adFetcher.model.Ad

import java.io.Serializable
import java.util.Date

/**
 * Every property is a var, so hashCode can change after construction; a context used as a hash-set
 * element or map key must not be changed while it is held there.
 */
class MacroContext(

    var timestamp: Date? = null,
    var cacheBusting: Int? = null,
    var contentPlayHead: Double? = null,
    var mediaPlayHead: Double? = null,
    var breakPosition: BreakPosition? = null,

    var blockedAdCategories: List<String>? = null,
    var adCount: Int? = null,
    var transactionId: String? = null,
    var adType: Ad.AdType? = null,
    var ifa: String? = null,
    var ifaType: String? = null,
    var clientUA: String? = null,
    var deviceUA: String? = null,

    var serverSide: ServerSideInfo? = null,

    var appBundle: String? = null,

    var vastVersions: List<VastVersion>? = null,

    var playerCapabilities: List<PlayerCapabilities>? = null,

    var playerState: List<PlayerState>? = null,

    var adPlayHead: Double? = null,

    var assetUri: String? = null,

    var adServingId: String? = null,

    var errorCode: VASTErrorCode? = null,

    var limitAdTracking: Boolean? = null
) : Serializable {

    // Copies every non-null value of additionalContext over the value held here.
    fun merge(additionalContext: MacroContext) {
        // A null in additionalContext means "keep the current value", so merge can never clear a
        // field; for example, adCount 2 merged with a null adCount stays 2, and merged with 5
        // becomes 5.
        additionalContext.timestamp?.let { timestamp = it }
        additionalContext.cacheBusting?.let { cacheBusting = it }
        additionalContext.contentPlayHead?.let { contentPlayHead = it }
        additionalContext.mediaPlayHead?.let { mediaPlayHead = it }
        additionalContext.breakPosition?.let { breakPosition = it }
        // The list reference is taken over as it is, so both contexts then share the same list
        // object.
        additionalContext.blockedAdCategories?.let { blockedAdCategories = it }
        additionalContext.adCount?.let { adCount = it }
        additionalContext.transactionId?.let { transactionId = it }
        additionalContext.adType?.let { adType = it }
        additionalContext.ifa?.let { ifa = it }
        additionalContext.ifaType?.let { ifaType = it }
        additionalContext.clientUA?.let { clientUA = it }
        additionalContext.deviceUA?.let { deviceUA = it }
        additionalContext.serverSide?.let { serverSide = it }
        additionalContext.appBundle?.let { appBundle = it }
        additionalContext.vastVersions?.let { vastVersions = it }
        additionalContext.playerCapabilities?.let { playerCapabilities = it }
        additionalContext.playerState?.let { playerState = it }
        additionalContext.adPlayHead?.let { adPlayHead = it }
        additionalContext.assetUri?.let { assetUri = it }
        additionalContext.adServingId?.let { adServingId = it }
        additionalContext.errorCode?.let { errorCode = it }
        additionalContext.limitAdTracking?.let { limitAdTracking = it }

    }

    /**
     * Compares the same 23 fields that hashCode folds in, so equal contexts always give equal hash
     * codes; a new field has to be added to equals, hashCode, toString and merge together.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MacroContext) return false

        // Each == is null-safe, so two nulls match; lists compare element by element in order, so
        // the same capabilities listed in a different order make the contexts unequal.
        return timestamp == other.timestamp &&
                cacheBusting == other.cacheBusting &&
                contentPlayHead == other.contentPlayHead &&
                mediaPlayHead == other.mediaPlayHead &&
                breakPosition == other.breakPosition &&
                blockedAdCategories == other.blockedAdCategories &&
                adCount == other.adCount &&
                transactionId == other.transactionId &&
                adType == other.adType &&
                ifa == other.ifa &&
                ifaType == other.ifaType &&
                clientUA == other.clientUA &&
                deviceUA == other.deviceUA &&
                serverSide == other.serverSide &&
                appBundle == other.appBundle &&
                vastVersions == other.vastVersions &&
                playerCapabilities == other.playerCapabilities &&
                playerState == other.playerState &&
                adPlayHead == other.adPlayHead &&
                assetUri == other.assetUri &&
                adServingId == other.adServingId &&
                errorCode == other.errorCode &&
                limitAdTracking == other.limitAdTracking
    }

    override fun hashCode(): Int {
        // Folds the fields with the usual multiplier of 31, starting from the timestamp hash and
        // counting null as 0; Int arithmetic wraps on overflow rather than failing.
        var result = timestamp?.hashCode() ?: 0
        // An Int hashes to its own value, so cacheBusting and adCount are added directly.
        result = 31 * result + (cacheBusting ?: 0)
        result = 31 * result + (contentPlayHead?.hashCode() ?: 0)
        result = 31 * result + (mediaPlayHead?.hashCode() ?: 0)
        result = 31 * result + (breakPosition?.hashCode() ?: 0)
        result = 31 * result + (blockedAdCategories?.hashCode() ?: 0)
        result = 31 * result + (adCount ?: 0)
        result = 31 * result + (transactionId?.hashCode() ?: 0)
        result = 31 * result + (adType?.hashCode() ?: 0)
        result = 31 * result + (ifa?.hashCode() ?: 0)
        result = 31 * result + (ifaType?.hashCode() ?: 0)
        result = 31 * result + (clientUA?.hashCode() ?: 0)
        result = 31 * result + (deviceUA?.hashCode() ?: 0)
        result = 31 * result + (serverSide?.hashCode() ?: 0)
        result = 31 * result + (appBundle?.hashCode() ?: 0)
        result = 31 * result + (vastVersions?.hashCode() ?: 0)
        result = 31 * result + (playerCapabilities?.hashCode() ?: 0)
        result = 31 * result + (playerState?.hashCode() ?: 0)
        result = 31 * result + (adPlayHead?.hashCode() ?: 0)
        result = 31 * result + (assetUri?.hashCode() ?: 0)
        result = 31 * result + (adServingId?.hashCode() ?: 0)
        result = 31 * result + (errorCode?.hashCode() ?: 0)
        // Worked example: with every field null except limitAdTracking = true, all earlier steps
        // stay 0, and the result is the hash of Boolean true, 1231.
        result = 31 * result + (limitAdTracking?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints all 23 fields in declaration order as name=value pairs, with nulls shown as null and
     * lists in their own toString form.
     */
    override fun toString(): String {
        return "MacroContext(timestamp=$timestamp, cacheBusting=$cacheBusting, contentPlayHead=$contentPlayHead, mediaPlayHead=$mediaPlayHead, breakPosition=$breakPosition, blockedAdCategories=$blockedAdCategories, adCount=$adCount, transactionId=$transactionId, adType=$adType, ifa=$ifa, ifaType=$ifaType, clientUA=$clientUA, deviceUA=$deviceUA, serverSide=$serverSide, appBundle=$appBundle, vastVersions=$vastVersions, playerCapabilities=$playerCapabilities, playerState=$playerState, adPlayHead=$adPlayHead, assetUri=$assetUri, adServingId=$adServingId, errorCode=$errorCode, limitAdTracking=$limitAdTracking)"
    }

}
