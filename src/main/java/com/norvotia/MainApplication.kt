package com.norvotia

import android.app.Application
import android.util.Log
import com.facebook.react.L_2
import com.facebook.react.M_2
import com.facebook.react.defaults.c_2
import com.facebook.react.defaults.e_2
import com.facebook.react.k_2
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.w_2
import com.facebook.react.y_2
import com.facebook.soloader.SoLoader
import com.github.kr328.clash.common.Global

class MainApplication : Application(), w_2 {

  override val reactHost: y_2
    get() = c_2.a(applicationContext, reactNativeHost)

  /**
   * ClashPackage and CustomDeviceInfoPackage are appended to the list built first. Developer
   * support and the new architecture are off, and Hermes is on.
   */
  override val reactNativeHost: L_2 =
      object : e_2(this) {
        override fun getPackages(): List<M_2> {
          val packages = k_2(this).a()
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
    // Installed first so that failures in the later init steps are reported too.
    installUncaughtExceptionHandler()
    configureDebugPackagerForEmulator()
    SoLoader.l(this, OpenSourceMergedSoMapping.a)
    Global.init(this)
  }

  private fun configureDebugPackagerForEmulator() {
  }

  private fun installUncaughtExceptionHandler() {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    // The message text is capped at 200 characters and the stack trace at 1500. The previous
    // handler runs in finally, so it still receives the crash even if reporting throws.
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
