package com.ad.core.utils.phone

import com.ad.core.macro.VASTErrorCode

/**
 * Only buildSdkError creates instances, so every code is paired with its fixed message. As a
 * subclass of Error rather than Exception, it is not caught by catch (e: Exception).
 */
class SDKError private constructor(val sdkErrorCode: SDKErrorCode, msg: String?, throwable: Exception?) :
    Error(msg, throwable) {

    /**
     * Raw values run consecutively from 2100 to 2133, with UNDEFINED set apart at 2900. A new code
     * should take the next free number and get its own branch in buildSdkError, otherwise it
     * reports "Undefined error.".
     */
    enum class SDKErrorCode(val rawValue: Int) {
        /**
         * The VAST response could not be parsed
         */
        PARSING_ERROR(2100),

        /**
         * The VAST response received by the SDK did not contain either an <Ad> or an <Error> element
         */
        NO_ADS_OR_ERRORS_IN_VAST(2101),

        /**
         *  There was no Ad response returned by the ad server
         */
        NO_ADS(2102),

        /**
         * The ads wrapper limit was reached
         */
        WRAPPER_LIMIT(2103),

        /**
         * The response contains a wrapper where none is allowed
         */
        WRAPPER_NOT_ALLOWED(2104),

        /**
         * The zone ID is missing
         */
        MISSING_ZONE_ID(2105),

        /**
         * The ad server is missing
         */
        MISSING_AD_SERVER(2106),

        /**
         * A valid ad server URL could not be built
         */
        BAD_URL(2107),

        /**
         * Bad data was received from the remote URL
         */
        BAD_DATA_FROM_REMOTE(2108),

        /**
         * The format of the specified URL is incorrect
         */
        MALFORMED_URL(2109),

        /** The wrapper URL is invalid */
        BAD_VAST_WRAPPER_URL(2110),

        /**
         * The player id is missing.
         */
        MISSING_PLAYER_ID(2111),

        /**
         * The URL is missing.
         */
        MISSING_URL(2112),

        /** Ad fetcher has sent a request, but it was canceled */
        REQUEST_CANCELED(2113),

        /** The request has timed out */
        REQUEST_TIMEOUT(2114),

        /** The request was interrupted */
        REQUEST_INTERRUPTED(2115),

        /** The ad request failed due to unknown host or lack of internet connection*/
        UNKNOWN_HOST(2116),

        /** The given URL doesn't contain any HTTP scheme*/
        MISSING_HTTP_SCHEME(2117),

        /** The given host isn't supported */
        UNSUPPORTED_HOST(2118),

        /** The afr config is missing*/
        AFR_ERROR(2119),

        /** The provided stream URL is malformed */
        MALFORMED_STREAM_URL(2120),

        /** Failed to serialize data class to protobuf/json format */
        BAD_DATA_AFTER_SERIALIZATION(2121),

        PRE_CACHE_DOWNLOAD_FAILED(2122),

        /** Server responded with http code 403 */
        RESPONSE_403_FORBIDDEN(2123),

        /** Server responded with an http code that is not supported by the ad fetcher */
        RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED(2124),

        /** Code triggered when a playback error occurs on a player */
        PLAYBACK_ERROR(2125),

        /** Code triggered when zc shared preferences are not found */
        ZC_SHARED_PREFERENCES_NOT_FOUND(2126),

        /** Code triggered when the installation id is missing */
        MISSING_INSTALLATION_ID(2127),

        /** Code triggered when the detection has failed */
        DETECTION_FAILED_ERROR(2128),

        /** Code triggered when the video view to add to the omid ad session is missing */
        MISSING_VIDEO_VIEW_IN_OMID_AD_SESSION_ERROR(2129),

        /** Code triggered when trying to call omidAdEvents when not initialised before */
        MISSING_OMID_AD_EVENTS(2130),

        /** Code triggered when the omsdk tracker cannot be created */
        UNABLE_TO_CREATE_OMSDK_TRACKER(2131),

        /** Code triggered when trying to start an omsdk ad session that has already finished or an impression already sent */
        AD_SESSION_FINISHED_OR_IMPRESSION_ALREADY_SENT(2132),

        /** Code triggered when the companion view fails to load its content */
        COMPANION_VIEW_FAILED_TO_LOAD_CONTENT(2133),

        /**
         * Kept outside the consecutive range so that adding codes never collides with it.
         */
        UNDEFINED(2900);

        /** Convert this SDKErrorCode to the VASTErrorCode equivalent */
        internal fun vastErrorCode(): VASTErrorCode {
            // Only six codes have a VAST equivalent. Every other code, including NO_ADS, converts
            // to VASTErrorCode.UNDEFINED.
            return when (this) {
                PARSING_ERROR -> VASTErrorCode.XML_PARSING_ERROR
                NO_ADS_OR_ERRORS_IN_VAST -> VASTErrorCode.NO_VAST_RESPONSE_AFTER_WRAPPER
                WRAPPER_LIMIT -> VASTErrorCode.LIMIT_IN_WRAPPER
                // Both wrapper URL problems collapse into the same general wrapper error.
                WRAPPER_NOT_ALLOWED,
                BAD_VAST_WRAPPER_URL -> VASTErrorCode.GENERAL_WRAPPER
                // Any request timeout maps to the wrapper timeout code, whether or not the request
                // was for a wrapper.
                REQUEST_TIMEOUT -> VASTErrorCode.TIMEOUT_IN_WRAPPER
                else -> VASTErrorCode.UNDEFINED
            }
        }
    }

    companion object {
        /** Returns a readable error object */
        fun buildSdkError(sdkErrorCode: SDKErrorCode, throwable: Exception? = null): SDKError {
            // Every code except UNDEFINED has an explicit branch, so the else branch only serves
            // UNDEFINED today.
            val errorMessage = when (sdkErrorCode) {
                SDKErrorCode.PARSING_ERROR -> { "Could not parse the vast response!" }
                SDKErrorCode.NO_ADS_OR_ERRORS_IN_VAST -> { "Could not find ads or errors tags in response!" }
                SDKErrorCode.NO_ADS -> { "No ads from server!" }
                SDKErrorCode.WRAPPER_LIMIT -> { "Wrapper limit reached!" }
                SDKErrorCode.WRAPPER_NOT_ALLOWED -> { "This should not be a wrapper!" }
                SDKErrorCode.MISSING_ZONE_ID -> { "Missing zone id!" }
                SDKErrorCode.MISSING_AD_SERVER -> { "Missing ad server!" }
                SDKErrorCode.BAD_URL -> { "Could not build a valid ad server url!" }
                SDKErrorCode.BAD_DATA_FROM_REMOTE -> { "Bad data from remote url!" }
                SDKErrorCode.MALFORMED_URL -> { "The url is not valid!" }
                SDKErrorCode.BAD_VAST_WRAPPER_URL -> { "Bad url for wrapper!" }
                SDKErrorCode.MISSING_PLAYER_ID -> { "Missing player id!" }
                SDKErrorCode.MISSING_URL -> { "The url is missing!" }
                SDKErrorCode.REQUEST_CANCELED -> { "The request was canceled!" }
                SDKErrorCode.REQUEST_TIMEOUT -> { "The request has timeout!" }
                SDKErrorCode.REQUEST_INTERRUPTED -> { "The request has been interrupted" }
                SDKErrorCode.UNKNOWN_HOST -> { "The request failed due to unknown host or lack of internet connection" }
                SDKErrorCode.MISSING_HTTP_SCHEME -> { "Missing HTTP scheme" }
                SDKErrorCode.UNSUPPORTED_HOST -> { "This host is not supported" }
                SDKErrorCode.AFR_ERROR -> { "This AfrConfig is missing" }
                SDKErrorCode.MALFORMED_STREAM_URL -> { "Provided URL is malformed, there is an uri syntax exception." }
                SDKErrorCode.BAD_DATA_AFTER_SERIALIZATION -> { "Failed to serialize data to protobuf/json format." }
                SDKErrorCode.PRE_CACHE_DOWNLOAD_FAILED -> { "Pre-cache download failed." }
                SDKErrorCode.RESPONSE_403_FORBIDDEN -> { "Server responded with http status code 403: Forbidden" }
                SDKErrorCode.RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED -> { "Server responded with an http status code that is currently not handled" }
                SDKErrorCode.PLAYBACK_ERROR ->  { "A playback error has occured" }
                SDKErrorCode.ZC_SHARED_PREFERENCES_NOT_FOUND -> { "ZC shared preferences not found" }
                SDKErrorCode.MISSING_INSTALLATION_ID -> { "installationId is missing" }
                SDKErrorCode.DETECTION_FAILED_ERROR -> { "detection has failed" }
                SDKErrorCode.MISSING_VIDEO_VIEW_IN_OMID_AD_SESSION_ERROR -> { "unable to add video view to omid ad session because it is missing" }
                SDKErrorCode.MISSING_OMID_AD_EVENTS -> { "missing omid ad events" }
                SDKErrorCode.UNABLE_TO_CREATE_OMSDK_TRACKER -> { "unable to create omsdk tracker" }
                SDKErrorCode.AD_SESSION_FINISHED_OR_IMPRESSION_ALREADY_SENT -> { "Ad session finished or impression event already sent" }
                SDKErrorCode.COMPANION_VIEW_FAILED_TO_LOAD_CONTENT -> { "Companion view failed to load the content" }
                else -> { "Undefined error." }
            }
            return SDKError(sdkErrorCode, errorMessage, throwable)
        }
    }
}
