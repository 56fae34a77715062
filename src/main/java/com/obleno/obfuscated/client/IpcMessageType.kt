package com.obleno.obfuscated.client

/** Messages between [ProcessIpcClient] and the ProcessIpcService. */
enum class IpcMessageType(val code: Int) {
    MSG_SEND_CLIENT_MESSENGER(1),
    MSG_INITIALIZE_REQUEST(2),
    MSG_FOREGROUND_STATUS_RESPONSE(3)
}
