package com.ad.core.macro

/**
 * Declaration order does not give the numeric code: TRAFFICKING has ordinal 3, but toInt returns
 * 200. Both when blocks are exhaustive expressions, so a new constant will not compile until it
 * has both a description and a code.
 */
enum class VASTErrorCode {
    /**
     * 100 group: the response could not be parsed or validated, or its version is unsupported.
     */
    XML_PARSING_ERROR,
            SCHEME_VALIDATION_ERROR,
            RESPONSE_NOT_SUPPORTED, // VAST version of response not supported.

    /**
     * 200 group: the ad does not fit what the player expects or allows.
     */
    TRAFFICKING, // Trafficking error. Video player received an Ad type that it was not expecting and/or cannot display.
    DIFFERENT_LINEARITY, // Video player expecting different linearity.
    DIFFERENT_DURATION, // Video player expecting different duration.
    DIFFERENT_SIZE, // Video player expecting different size.
    AD_CATEGORY_NOT_PROVIDED,
    INLINE_CATEGORY_VIOLATION,
    AD_BREAK_SHORTENED,

    /**
     * 300 group: wrapper chains that time out, go too deep or end without an ad.
     */
    GENERAL_WRAPPER,
    TIMEOUT_IN_WRAPPER, // Timeout of VAST URI provided in Wrapper element, or of VAST URI provided in a subsequent Wrapper element. (URI was either unavailable or reached a timeout as defined by the video player.)
    LIMIT_IN_WRAPPER, // Wrapper limit reached, as defined by the video player. Too many Wrapper responses have been received with no InLine response.
    NO_VAST_RESPONSE_AFTER_WRAPPER, // No VAST response after one or more Wrappers.
    INLINE_WITH_NO_AD, // InLine response returned ad unit that failed to result in ad display within defined time limit.

    /**
     * 400 group: failures finding, fetching or playing a linear media file or its mezzanine.
     */
    GENERAL_LINEAR_ERROR,
    FILE_NOT_FOUND, // File not found. Unable to find Linear/MediaFile from URI.
    TIMEOUT_OF_MEDIA_FILE, // Timeout of MediaFile URI.
    MEDIA_FILE_NOT_SUPPORTED, // Couldn't find MediaFile that is supported by this video player, based on the attributes of the MediaFile element.
    MEDIA_FILE_DISPLAY, // Problem displaying MediaFile. Video player found a MediaFile with supported type but couldn't display it. MediaFile may include: unsupported codecs, different MIME type than MediaFile@type, unsupported delivery method, etc.
    NO_MEZZANINE, // Mezzanine was required but not provided. Ad not served.
    MEZZANINE_NOT_DOWNLOADED, // Mezzanine is in the process of being downloaded for the first time. Download may take several hours. Ad will not be served until mezzanine is downloaded and transcoded.
    CONDITIONAL_AD_REJECTED, // Conditional ad rejected. (deprecated along with conditionalAd)
    INTERACTIVE_UNIT_NOT_EXECUTED, // Interactive unit in the InteractiveCreativeFile node was not executed.
    VERIFICATION_NOT_EXECUTED, // Verification unit in the Verification node was not executed.
    MEZZANINE_NOT_MATCHING, // Mezzanine was provided as required, but file did not meet required specification. Ad not served.

    /**
     * 500 group: non-linear creatives.
     */
    GENERAL_NON_LINEAR_ERROR,
    NON_LINEAR_CREATIVE_DIMENSIONS_TOO_LARGE, // Unable to display NonLinearAd because creative dimensions do not align with creative display area (i.e. creative dimension too large)
    UNABLE_TO_FETCH_NON_LINEAR_RESOURCE, // Unable to fetch NonLinearAds/ NonLinear resource.
    UNABLE_TO_FIND_SUPPORTED_NON_LINEAR_RESOURCE, // Couldn't find NonLinear resource with supported type.

    /**
     * 600 group: companion creatives.
     */
    GENERAL_COMPANION_ADS_ERROR,
    COMPANION_BAD_DIMENSIONS, // Unable to display Companion because creative dimensions do not fit within Companion display area (i.e., no available space).
    COMPANION_DISPLAY, // Unable to display required Companion
    UNABLE_TO_FETCH_COMPANION, // Unable to fetch CompanionAds/Companion resource.
    COMPANION_NOT_FOUND, // Couldn't find Companion resource with supported type.

    /**
     * UNDEFINED and the two general entries below share the 900 group.
     */
    UNDEFINED,

    GENERAL_VPAID, // General VPAID error.
    GENERAL_INTERACTIVE_CREATIVE_FILE; // General InteractiveCreativeFile error code.

    fun errorDescription(): String = when (this) {
        XML_PARSING_ERROR -> "XML parsing error"
        SCHEME_VALIDATION_ERROR -> "VAST schema validation error"
        RESPONSE_NOT_SUPPORTED -> "VAST version of response not supported"

        TRAFFICKING -> "Trafficking error. Media player received an Ad type that it was not expecting and/or cannot play"
        DIFFERENT_LINEARITY -> "Media player expecting different linearity"
        DIFFERENT_DURATION -> "Media player expecting different duration"
        DIFFERENT_SIZE -> "Media player expecting different size"
        AD_CATEGORY_NOT_PROVIDED -> "Ad category was required but not provided"
        INLINE_CATEGORY_VIOLATION -> "Inline Category violates Wrapper BlockedAdCategories (refer 3.19.2)"
        AD_BREAK_SHORTENED -> "Ad Break shortened. Ad was not served"
        GENERAL_WRAPPER -> "General Wrapper error"
        TIMEOUT_IN_WRAPPER -> "Timeout of VAST URI provided in Wrapper element, or of VAST URI provided in a subsequent Wrapper element. (URI was either unavailable or reached a timeout as defined by the media player)"
        LIMIT_IN_WRAPPER -> "Wrapper limit reached, as defined by the media player. Too many Wrapper responses have been received with no InLine response"
        NO_VAST_RESPONSE_AFTER_WRAPPER -> "No VAST response after one or more Wrappers"
        INLINE_WITH_NO_AD -> "InLine response returned ad unit that failed to result in ad display within defined time limit"
        GENERAL_LINEAR_ERROR -> "General Linear error. Media player is unable to display the Linear Ad"
        FILE_NOT_FOUND -> "File not found. Unable to find Linear/MediaFile from URI"
        TIMEOUT_OF_MEDIA_FILE -> "Timeout of MediaFile URI"
        MEDIA_FILE_NOT_SUPPORTED -> "Couldn\u2019t find MediaFile that is supported by this media player, based on the attributes of the MediaFile element"
        MEDIA_FILE_DISPLAY -> "Problem displaying MediaFile. Media player found a MediaFile with supported type but couldn\u2019t display it. MediaFile may include: unsupported codecs, different MIME type than MediaFile@type, unsupported delivery method, etc."
        NO_MEZZANINE -> "Mezzanine was required but not provided. Ad not served"
        MEZZANINE_NOT_DOWNLOADED -> "Mezzanine is in the process of being downloaded for the first time. Download may take several hours. Ad will not be served until mezzanine is downloaded and transcoded"
        CONDITIONAL_AD_REJECTED -> "Conditional ad rejected. (deprecated along with conditionalAd)"
        INTERACTIVE_UNIT_NOT_EXECUTED -> "Interactive unit in the InteractiveCreativeFile node was not executed"
        VERIFICATION_NOT_EXECUTED -> "Verification unit in the Verification node was not executed"
        MEZZANINE_NOT_MATCHING -> "Mezzanine was provided as required, but file did not meet required specification. Ad not served"

        GENERAL_NON_LINEAR_ERROR -> "General NonLinearAds error"
        NON_LINEAR_CREATIVE_DIMENSIONS_TOO_LARGE -> "Unable to display NonLinearAd because creative dimensions do not align with creative display area (i.e. creative dimension too large)"
        UNABLE_TO_FETCH_NON_LINEAR_RESOURCE -> "Unable to fetch NonLinearAds/ NonLinear resource"
        UNABLE_TO_FIND_SUPPORTED_NON_LINEAR_RESOURCE -> "Couldn\u2019t find NonLinear resource with supported type"

        GENERAL_COMPANION_ADS_ERROR -> "General CompanionAds error"
        COMPANION_BAD_DIMENSIONS -> "Unable to display Companion because creative dimensions do not fit within Companion display area (i.e., no available space)"
        COMPANION_DISPLAY -> "Unable to display required Companion"
        UNABLE_TO_FETCH_COMPANION -> "Unable to fetch CompanionAds/Companion resource"
        COMPANION_NOT_FOUND -> "Couldn\u2019t find Companion resource with supported type"

        UNDEFINED -> "Undefined Error"

        GENERAL_VPAID -> "General VPAID error"
        GENERAL_INTERACTIVE_CREATIVE_FILE -> "General InteractiveCreativeFile error code"
    }

    /**
     * The leading digit names the group: 1 response, 2 player expectations, 3 wrapper, 4 linear, 5
     * non-linear, 6 companion, 9 undefined and general. The values are distinct, so each code
     * identifies exactly one constant.
     */
    fun toInt(): Int = when (this) {
        XML_PARSING_ERROR -> 100
        SCHEME_VALIDATION_ERROR -> 101
        RESPONSE_NOT_SUPPORTED -> 102

        TRAFFICKING -> 200
        DIFFERENT_LINEARITY -> 201
        DIFFERENT_DURATION -> 202
        DIFFERENT_SIZE -> 203
        AD_CATEGORY_NOT_PROVIDED -> 204
        INLINE_CATEGORY_VIOLATION -> 205
        AD_BREAK_SHORTENED -> 206

        GENERAL_WRAPPER -> 300
        TIMEOUT_IN_WRAPPER -> 301
        LIMIT_IN_WRAPPER -> 302
        NO_VAST_RESPONSE_AFTER_WRAPPER -> 303
        INLINE_WITH_NO_AD -> 304
        GENERAL_LINEAR_ERROR -> 400
        FILE_NOT_FOUND -> 401
        TIMEOUT_OF_MEDIA_FILE -> 402
        MEDIA_FILE_NOT_SUPPORTED -> 403
        // No constant maps to 404; MEDIA_FILE_DISPLAY is 405, and the constants after it continue
        // from there.
        MEDIA_FILE_DISPLAY -> 405
        NO_MEZZANINE -> 406
        MEZZANINE_NOT_DOWNLOADED -> 407
        CONDITIONAL_AD_REJECTED -> 408
        INTERACTIVE_UNIT_NOT_EXECUTED -> 409
        VERIFICATION_NOT_EXECUTED -> 410
        MEZZANINE_NOT_MATCHING -> 411

        GENERAL_NON_LINEAR_ERROR -> 500
        NON_LINEAR_CREATIVE_DIMENSIONS_TOO_LARGE -> 501
        UNABLE_TO_FETCH_NON_LINEAR_RESOURCE -> 502
        UNABLE_TO_FIND_SUPPORTED_NON_LINEAR_RESOURCE -> 503

        GENERAL_COMPANION_ADS_ERROR -> 600
        COMPANION_BAD_DIMENSIONS -> 601
        COMPANION_DISPLAY -> 602
        UNABLE_TO_FETCH_COMPANION -> 603
        COMPANION_NOT_FOUND -> 604

        // 900 is the catch-all code. 901 and 902 follow as the general VPAID and
        // InteractiveCreativeFile codes.
        UNDEFINED -> 900

        GENERAL_VPAID -> 901
        GENERAL_INTERACTIVE_CREATIVE_FILE -> 902
    }
}
