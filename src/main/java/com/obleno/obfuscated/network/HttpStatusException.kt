package com.obleno.obfuscated.network

/** A response outside 2xx; not an IOException, so that it is not taken for an interrupted request. */
class HttpStatusException(message: String?, val statusCode: Int) : Exception(message)
