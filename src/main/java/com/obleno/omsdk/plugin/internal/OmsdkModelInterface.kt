package com.obleno.omsdk.plugin.internal

interface OmsdkModelInterface {
    /** Follows the plugin's OM SDK tracking. */
    interface Listener
}
