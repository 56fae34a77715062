package com.obleno.obfuscated.tracking

import com.google.android.gms.tasks.OnCanceledListener

/** Finishes the URL decoration when the watch capability lookup is cancelled. */
internal class WatchCapabilityCancelListener(
    private val parent: WatchCapabilityRequest,
    private val limitAdTracking: Boolean,
    private val listenerId: String?
) : OnCanceledListener {
    override fun onCanceled() = parent.helper.appendRemainingParams(parent.builder, limitAdTracking, listenerId, parent.callback)
}
