/*
 * Holds one impression's value, empty by default, plus an optional id and raw XML.
 */
package com.ad.core.adFetcher.model

data class Impression @JvmOverloads constructor(
    var value: String = "",
    var impressionId: String? = null,
    override var xmlString: String? = null,
) : VastDataClassInterface {

    companion object {
        /**
         * Being a const in the companion, Java code reads this as a static field.
         */
        const val IMPRESSION_ABOUT_BLANK = "about:blank"
    }
}
