/*
 * Application entry point that builds the React Native host and prepares native code when the
 * process starts. The host's packages are the autolinked PackageList plus ClashPackage and
 * CustomDeviceInfoPackage, with "index" as the JavaScript entry module, developer support off, the
 * old architecture and Hermes. onCreate installs the crash hook first, so failures in the later
 * steps are reported, then initializes SoLoader and Global.
 */
package com.norvotia

import android.app.Application
import android.util.Log
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.github.kr328.clash.common.Global

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> {
          val packages = PackageList(this).packages
          packages.add(ClashPackage())
          packages.add(CustomDeviceInfoPackage())
          return packages
        }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
      }

  override fun onCreate() {
    super.onCreate()
    installUncaughtExceptionHandler()
    configureDebugPackagerForEmulator()
    SoLoader.init(this, OpenSourceMergedSoMapping)
    Global.init(this)
  }

  private fun configureDebugPackagerForEmulator() {
  }

  private fun installUncaughtExceptionHandler() {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    // Trims the report to 200 message characters and 1500 stack-trace characters. The previous
    // handler runs in finally even if reporting fails, so the process still ends as it would
    // without this hook.
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      try {
        val message = "${error.javaClass.name}: ${error.message.orEmpty().take(200)} @${thread.name}"
        ClashErrorEmitter.emit(this, "NATIVE_CRASH", message, error.stackTraceToString().take(1500))
      } catch (reportError: Exception) {
        Log.e("MainApplication", "failed to queue native crash", reportError)
      } finally {
        previous?.uncaughtException(thread, error)
      }
    }
  }
}
