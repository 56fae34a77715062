package com.ad.core.macro

/** VAST [SERVERSIDE] values. */
enum class ServerSideInfo(val rawValue: Int) {
    CLIENT(0),
    SERVER_ON_BEHALF_OF_A_CLIENT(1),
    SERVER_ONLY(2)
}
