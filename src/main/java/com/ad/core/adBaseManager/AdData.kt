/*
 * Read-only view of one ad: its id, size, timing, media URL, format, parameters, extensions and
 * companions.
 */
package com.ad.core.adBaseManager

import com.ad.core.adFetcher.model.AdParameters
import com.ad.core.adFetcher.model.CompanionVast
import com.ad.core.adFetcher.model.CreativeExtension
import com.ad.core.adFetcher.model.VastExtension

interface AdData {

    val id: String?

    val width: Int?

    val height: Int?

    val duration: Double?

    val skipOffset: Double?

    val adParameters: AdParameters?

    val adFormat: AdFormat?

    val mediaUrlString: String?

    val extensions: List<VastExtension>

    /**
     * These lists are non-null, so a missing value is an empty list rather than null.
     */
    val creativeExtensions: List<CreativeExtension>

    val allCompanions: List<CompanionVast>
}
