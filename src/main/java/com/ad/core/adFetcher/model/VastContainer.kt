package com.ad.core.adFetcher.model

import com.obleno.obfuscated.handler.VastTagHandler
import com.obleno.obfuscated.parser.XmlParser

data class VastContainer(
    var ads: List<Ad>? = null,
    var version: String? = null,
    var errorList: List<String>? = null,
    // --- all classes have to inherit this one
    override var xmlString: String? = null
) : VastDataClassInterface {

    /**
     * This builder convert the string into payloadContainer obj
     *
     * This is the example of how to use this builder
     * fun <T> callAdserver(expectedResponse: String, onFinish:(VastContainer?) -> T) {
     *  onFinish(VastContainer.Builder().vastXMLContentString(expectedResponse).build())
     * }
     *
     * lateinit var payloadContainer: VastContainer
     * callAdserver(expectedResponse) { payloadContainer = it }
     */
    class Builder {

        private var vastXMLContentString: String? = null

        fun vastXMLContentString(vastXMLContentString: String): Builder = apply {
            this.vastXMLContentString = vastXMLContentString
        }

        fun getVastXMLContentString(): String? = vastXMLContentString

        /**
         * Returns null when no string was set, because the let blocks are skipped, or when both
         * the VAST and DAAST parses throw.
         */
        fun build(): VastContainer? {

            // Parse as VAST first, fall back to DAAST when that fails
            val payloadVastContainer: VastContainer? = try {
                vastXMLContentString?.let {
                    val xmlParser = XmlParser(it)

                    xmlParser.parseRoot(
                        VastTagHandler::class.java,
                        "VAST"
                    )
                        .unmarshalXml()
                }
            } catch (e: Exception) {
                // Any exception from the VAST attempt leads here, not only a wrong root tag. The
                // same string is parsed again from scratch with "DAAST" as the expected root.
                try {
                    vastXMLContentString?.let {
                        val xmlParser = XmlParser(it)
                        xmlParser.parseRoot(
                            VastTagHandler::class.java,
                            "DAAST"
                        )
                            .unmarshalXml()
                    }
                } catch (e: Exception) {
                    // Parse errors are swallowed, so callers only see null and never the cause.
                    null
                }
            }

            return payloadVastContainer
        }
    }
}
