package com.elvoria.gruvr.v11

import android.app.Application
import androidx.work.Configuration
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.reactlibrary.OblenoPackage

class MainApplication : Application(), ReactApplication, Configuration.Provider {

    private val reactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport() = false

        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), OblenoPackage())
    }

    override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

    // WorkManager starts on demand, on the SDK's first upload
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
