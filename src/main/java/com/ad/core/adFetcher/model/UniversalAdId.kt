package com.ad.core.adFetcher.model

/**
 * UniversalAdId element of a VAST response.
 * Holds the identifier of the creative (value) together with the registry
 * that assigned it (idRegistry). Both default to "unknown".
 */
data class UniversalAdId(
    var value: String = UNIVERSAL_AD_ID_UNKNOWN,
    var idRegistry: String = ID_REGISTRY_UNKNOWN,

    // --- all classes have to inherit this one
    override var xmlString: String? = null
) : VastDataClassInterface {
    /**
     * Compaion obj contains all constants related to this class
     */
    companion object {
        /**
         * Both sentinels hold the same text, so a field equal to "unknown" matches either
         * constant; a field that holds that text cannot be told apart from one left at its
         * default.
         */
        const val ID_REGISTRY_UNKNOWN: String = "unknown"
        const val UNIVERSAL_AD_ID_UNKNOWN: String = "unknown"
    }
}
