package com.ad.core.adFetcher.model

data class Ad @JvmOverloads constructor(
    var id: String? = null,
    var sequence: Int? = null,
    var adType: String? = null,
    var inLine: InLine? = null,
    var wrapper: Wrapper? = null,
    override var xmlString: String? = null
) : VastDataClassInterface {

    enum class AdType(val rawValue: String) {
        VIDEO("video"),
        AUDIO("audio")
    }

    fun adTypeEnumValue(): AdType? = AdType.values().firstOrNull { it.rawValue.equals(adType, ignoreCase = true) }
}
