package com.elvoria.gruvr.v11.example

import android.app.Application
import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.room.MultiInstanceInvalidationService
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * What the Robolectric host lacks for the SDK's start: a process name (WorkManager schedules work only in the
 * app's default process), a validated network (WorkManager's and the DownloadManager's network requirement),
 * and a refusal to bind Room's invalidation service, which it would otherwise answer with a null binder.
 */
fun prepareHost(app: Application) {
    ShadowApplication.setProcessName(app.packageName)
    app.applicationInfo.processName = app.packageName
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    })
    shadowOf(app).declareComponentUnbindable(ComponentName(app, MultiInstanceInvalidationService::class.java))
}
