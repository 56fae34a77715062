package com.elvoria.gruvr.v11.example

import android.app.Application
import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.MultiInstanceInvalidationService
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.obleno.mercury.plugin.internal.db.MercuryEventDatabase
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * What the Robolectric host lacks for the SDK's start: a process name (WorkManager schedules work only in the
 * app's default process), a validated network (WorkManager's and the DownloadManager's network requirement),
 * a refusal to bind Room's invalidation service, which it would otherwise answer with a null binder, and the
 * manifest's content provider, which the system creates at the process's start and Robolectric does not.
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
    if (processStartedFor !== app) startProcess(app)
}

private var processStartedFor: Application? = null

/**
 * Creates androidx.startup's InitializationProvider, which attaches the process lifecycle (ProcessLifecycleOwner) to
 * the app's activities. Robolectric's tests share one process: the startup library, the process lifecycle, WorkManager
 * (which the app starts on demand; the earlier app's work ends with its process) and the Mercury event store (which
 * that work may have opened for the earlier app) are first put back in the state of a new process.
 */
private fun startProcess(app: Application) {
    WorkManagerImpl.getInstance()?.cancelAllWork()?.result?.get()
    MercuryEventDatabase.close()
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }
    val owner = ProcessLifecycleOwner.get()
    mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { (name, value) ->
        ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
    }
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    processStartedFor = app
}
