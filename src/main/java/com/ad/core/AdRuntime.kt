/*
 * Holds process-wide ad state in one singleton: the application context, analytics listener,
 * session id, two IPC clients and a weak reference to the most recently started activity.
 * initialize always calls cleanup first, so a repeated call tears down the managers and clients
 * before building new ones, then registers the activity callback and adds CompanionManager and
 * AdVideoPlayerManager to ModuleListenerRegistry. After cleanup, appContext is null until
 * initialize runs again.
 */
package com.ad.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.ad.core.analytics.AnalyticsListener
import com.ad.core.companion.internal.CompanionManager
import com.ad.core.macro.UrlRetryManager
import com.ad.core.multiprocess.internal.ProcessIpcModel
import com.ad.core.video.internal.AdVideoPlayerManager
import com.obleno.obfuscated.ad.ModuleListenerRegistry
import com.obleno.obfuscated.analytics.DefaultAnalyticsListener
import com.obleno.obfuscated.ipc.IpcClient
import com.obleno.obfuscated.client.ProcessIpcClient
import java.lang.ref.WeakReference

object AdRuntime {
    val instance: AdRuntime get() = this

    /**
     * Readable by callers but assigned only by initialize and cleanup.
     */
    var pluginModule: IpcClient? = null
        private set
    private var ipcModule: IpcClient? = null

    var integratorContext: IntegratorContext? = null
    var appContext: Context? = null
        private set
    var analytics: AnalyticsListener? = null
        private set
    var sessionId: String?=null
    /**
     * Weak, so the runtime never keeps an activity alive; it is replaced on every
     * onActivityStarted and is not reset by cleanup or onActivityDestroyed.
     */
    var currentActivity: WeakReference<Activity>? = null
        private set
    /**
     * Uses the label resource when labelRes is non-zero and nonLocalizedLabel when it is zero;
     * returns an empty string while appContext is null.
     */
    val appName: String get() {
        return appContext?.let { context ->
            val applicationInfo = context.applicationInfo
            val stringId = applicationInfo.labelRes

            if (stringId == 0) {
                applicationInfo.nonLocalizedLabel.toString()
            } else {
                context.getString(stringId)
            }
        } ?: ""
    }

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            currentActivity = WeakReference(activity)
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
    fun cleanup() {
        AdVideoPlayerManager.clearAll()
        CompanionManager.reset()
        UrlRetryManager.cancelAll()
        ModuleListenerRegistry.clear()
        analytics = null
        sessionId = null
        ipcModule?.cleanup()
        ipcModule = null
        pluginModule?.cleanup()
        pluginModule = null
        (appContext as? Application)?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        appContext = null
    }

    fun initialize(context: Context) {
        // A repeated initialize reaches this cleanup first, so the earlier callback is
        // unregistered and the old clients are cleaned up rather than replaced while still live.
        cleanup()
        appContext  = context.applicationContext
        (appContext as? Application)?.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        ipcModule = ProcessIpcModel().apply { initialize() }
        pluginModule = ProcessIpcClient(context.applicationContext).apply { initialize() }
        analytics = DefaultAnalyticsListener()
        ModuleListenerRegistry.addModule(CompanionManager)
        ModuleListenerRegistry.addModule(AdVideoPlayerManager)
    }
    /**
     * A null client counts as not foreground, so this is false before initialize and after
     * cleanup.
     */
    fun isAnyModuleActive(): Boolean {
        return ipcModule?.isForeground() == true || pluginModule?.isForeground() == true
    }
}
