/*
 * Lists connection types, each paired with a bandwidth value and a resolution value.
 */
package com.ad.core.utils.phone

/**
 * `label` is not declared as a property, so it is not kept after construction.
 */
enum class NetworkType(label:String,val bandwidth:Int,val resolution:Int) {
    CEL_2G("2G", 4096, 360),
    CEL_2_5G("2.5G", 40960, 360),
    CEL_2_75G("2.75G", 179200, 360),
    CEL_3G("3G", 231424, 480),
    CEL_3_5G("3.5G", 665600, 480),
    CEL_3_55G("3.55G", 1048576, 480),
    CEL_3_6G("3.6G", 1658880, 480),
    CEL_3_75G("3.75G", 11743232, 720),
    @Suppress("unused")
    WIFI("Wifi", 16777216, 720),
    CEL_4G("4G", 26214400, 1080),
    CEL_5G("5G", 314572800, 2040),
    CELLULAR("Cellular", 16777216, 720),
    UNKNOWN("Unknown", 16777216, 720);

    companion object
}
