package com.ad.core.adFetcher.model

/**
 * Implemented by every class of the VAST model.
 */
interface VastDataClassInterface {
    var xmlString: String?
}
