/*
 * Hosts the React Native UI and runs the system VPN consent dialog for two kinds of caller. One is
 * code calling requestVpnPermission with a promise; the other is an intent carrying the
 * REQUEST_VPN_PERMISSION extra. Both paths call VpnService.prepare. A null intent means consent
 * already exists; otherwise the dialog goes through the launcher registered in onCreate. That
 * launcher's callback settles the pending promise and, for intent requests, starts
 * ClashServiceSimple and finishes the activity. The pending promise and the intent flag live in
 * the companion object, so all instances share them. onCreate also fixes orientation: landscape on
 * tablets, portrait otherwise.
 */
package com.norvotia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.facebook.react.bridge.Promise
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import kotlin.math.min

class MainActivity : ReactActivity() {
  companion object {
    private const val TAG = "MainActivity"
    /**
     * Smallest display side, in dp, at or above which the display counts as a tablet.
     */
    private const val TABLET_SMALLEST_WIDTH_DP = 600f
    /**
     * Holds at most one pending JavaScript request; it is set only when the dialog is launched and
     * cleared when its result arrives.
     */
    private var vpnPermissionPromise: Promise? = null
    /**
     * True from an intent-triggered request until its dialog result is handled.
     */
    private var requestedFromTile = false
  }

  /**
   * Assigned in onCreate. Calling requestVpnPermission before that throws
   * UninitializedPropertyAccessException, because the launcher is not yet set.
   */
  private lateinit var vpnPermissionLauncher: ActivityResultLauncher<Intent>

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  override fun getMainComponentName(): String = "NorvoTia"

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Sensor landscape lets a tablet use either landscape direction; phones stay in portrait.
    requestedOrientation = if (isTabletDisplay()) {
      ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    } else {
      ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    super.onCreate(savedInstanceState)

    vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      val granted = result.resultCode == Activity.RESULT_OK
      Log.i(TAG, "VPN permission result: granted=$granted, resultCode=${result.resultCode}")

      if (vpnPermissionPromise != null) {
        if (granted) {
          vpnPermissionPromise?.resolve(true)
        } else {
          // Any result other than RESULT_OK, including dismissing the dialog, is reported as
          // "user_denied".
          vpnPermissionPromise?.reject("VPN_PERMISSION_ERROR", "user_denied", null as Throwable?)
        }
        vpnPermissionPromise = null
      }

      // Only intent-triggered requests start the service; a JavaScript request just settles its
      // promise.
      if (requestedFromTile && granted) {
        Log.i(TAG, "Permission granted from tile, starting VPN service")
        val intent = Intent(this, ClashServiceSimple::class.java).apply {
          action = ClashServiceSimple.ACTION_CONNECT
        }
        startService(intent)
        finish()
      }
      // A denied tile request must not make a later request start the service.
      requestedFromTile = false
    }

    // Runs after the launcher is registered, because the intent path may launch it at once.
    checkTilePermissionRequest()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent, so checkTilePermissionRequest reads the extra from this new
    // intent rather than from the one that created the activity.
    setIntent(intent)
    checkTilePermissionRequest()
  }

  private fun checkTilePermissionRequest() {
    val shouldRequestPermission = intent.getBooleanExtra("REQUEST_VPN_PERMISSION", false)

    if (shouldRequestPermission) {
      // Cleared so a recreated activity does not handle the same request again.
      intent.removeExtra("REQUEST_VPN_PERMISSION")
      Log.i(TAG, "VPN permission requested from Quick Settings tile")
      requestedFromTile = true
      requestVpnPermissionFromTile()
    }
  }

  private fun requestVpnPermissionFromTile() {
    try {
      // Returns null when consent is already held; otherwise it returns the intent for the consent
      // dialog.
      val intent = VpnService.prepare(this)

      if (intent != null) {
        Log.i(TAG, "Launching VPN permission dialog from tile")
        vpnPermissionLauncher.launch(intent)
      } else {
        Log.i(TAG, "VPN permission already granted, starting service")
        val startIntent = Intent(this, ClashServiceSimple::class.java).apply {
          action = ClashServiceSimple.ACTION_CONNECT
        }
        startService(startIntent)
        finish()
      }
    } catch (e: Exception) {
      Log.e(TAG, "Error requesting VPN permission from tile", e)
      // Reports the failure under code VPN_PERMISSION_DIALOG_FAILED and closes the activity, since
      // no dialog will return a result.
      ClashErrorEmitter.emit(this, "VPN_PERMISSION_DIALOG_FAILED", e.message ?: "tile vpn permission request failed")
      finish()
    }
  }

  private fun isTabletDisplay(): Boolean {
    // The density floor keeps the pixel-to-dp division away from zero.
    val displayDensity = resources.displayMetrics.density.coerceAtLeast(0.1f)
    // On R and later the maximum window bounds are used; earlier versions use the real display
    // size. Both are converted from px to dp, and the smaller side is kept. For example, 1600x2560
    // px at density 2.0 gives 800 dp, a tablet, while 1080x2400 at 2.75 gives about 393 dp.
    val smallestWidthDp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
      val bounds = wm.maximumWindowMetrics.bounds
      val widthDp = bounds.width() / displayDensity
      val heightDp = bounds.height() / displayDensity
      min(widthDp, heightDp)
    } else {
      val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
      val display = wm.defaultDisplay
      val realSize = Point()
      display.getRealSize(realSize)
      val widthDp = realSize.x / displayDensity
      val heightDp = realSize.y / displayDensity
      min(widthDp, heightDp)
    }

    // Either the measured size or the configuration's smallestScreenWidthDp reaching 600 is enough
    // to count as a tablet.
    return smallestWidthDp >= TABLET_SMALLEST_WIDTH_DP ||
      resources.configuration.smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP
  }

  /**
   * Resolves true when consent already exists or the user grants it. Launch failures reject with
   * the exception's message, and denial is reported later by the launcher callback.
   */
  fun requestVpnPermission(promise: Promise) {
    Log.i(TAG, "requestVpnPermission called")

    try {
      val intent = VpnService.prepare(this)

      if (intent != null) {
        Log.i(TAG, "VPN permission needed, launching permission dialog")
        vpnPermissionPromise = promise
        vpnPermissionLauncher.launch(intent)
      } else {
        Log.i(TAG, "VPN permission already granted")
        promise.resolve(true)
      }
    } catch (t: Exception) {
      Log.e(TAG, "Error requesting VPN permission", t)
      promise.reject("VPN_PERMISSION_ERROR", t.message ?: "vpn permission request failed", t)
    }
  }
}
