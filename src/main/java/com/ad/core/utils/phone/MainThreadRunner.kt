/*
 * Runs a suspending block to completion and returns its result, blocking the calling thread. On
 * the main thread the block runs in place. From any other thread it throws in debuggable builds,
 * otherwise logs and runs the block on the main looper through a Handler-backed dispatcher.
 */
package com.ad.core.utils.phone

import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import com.ad.core.AdRuntime
import com.obleno.obfuscated.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object MainThreadRunner {
    val instance: MainThreadRunner get() = this

    fun <T> runBlockingOnMain(block: suspend CoroutineScope.() -> T): T {
        // The main thread is detected by comparing the current thread's looper with the main
        // looper.
        return if (Looper.getMainLooper() == Looper.myLooper()) {
            runBlocking(block = block)
        } else {
            // Called from a non-main thread: fail in debuggable builds, otherwise log and run the block on the main thread.
            val exception = RuntimeException("This method should be called on the main thread")
            if (isDebuggable()) {
                throw exception
            } else {
                Logger.log("Utils", "This method should be called on the main thread", exception)
            }
            // The caller stays blocked until the main looper has processed the block.
            runBlocking(block = {
                withContext(Handler(Looper.getMainLooper()).asCoroutineDispatcher("MainThreadHandlerDispatcher"), block)
            })
        }
    }

    fun isDebuggable(): Boolean {
        val appInfo = AdRuntime.appContext?.applicationInfo
        // Without an app context this returns false, so off-main calls only log.
        return appInfo != null && (appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

}
