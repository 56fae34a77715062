package com.elvoria.gruvr.v11.example

import android.app.Application
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.reactlibrary.OblenoModule
import com.reactlibrary.OblenoPackage
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Does React Native's JavaScript side for the Obleno module: gets the module from its package, calls it from a
 * worker thread as RN's native-modules thread does while the main looper runs, and records what it emits.
 * React Native's bridge maps need native code: run under `@Config(shadows = [ShadowArguments::class],
 * instrumentedPackages = ["com.facebook.react.bridge"])`.
 */
class JsSide(app: Application) {
    /** The emitted events, as `name {data}`. */
    val events = CopyOnWriteArrayList<String>()

    private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            events += "$eventName $data"
        }
    }

    private val context = object : ReactApplicationContext(app) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T
    }

    val module = OblenoPackage().createNativeModules(context).single() as OblenoModule

    /** Calls the module and answers its callback's arguments (empty when it calls none). */
    fun call(invoke: OblenoModule.(Callback) -> Unit): List<Any?> {
        var answer: List<Any?> = emptyList()
        val worker = thread { module.invoke(Callback { args -> answer = args.toList() }) }
        waitFor(20) { !worker.isAlive }
        return answer
    }
}

/** React Native's `Arguments` with Java-only maps in place of the native ones. */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}
