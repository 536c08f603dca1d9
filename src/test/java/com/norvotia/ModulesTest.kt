/*
 * Covers the JavaScript-facing calls that need no core. These are the error queue that
 * ClashErrorEmitter fills and drainPendingErrors empties, the ClashModule calls that simply
 * answer, and CustomDeviceInfoModule's reports of app, build, memory, storage and network details.
 * Robolectric shadows supply the system values, so each assertion compares the module's answer
 * with what the test put in.
 */
package com.norvotia

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.telephony.TelephonyManager
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWifiInfo

/** The error queue, the ClashModule calls that only answer, and CustomDeviceInfo. */
@RunWith(AppTestRunner::class)
class ModulesTest {
    /**
     * Reads each key as a string, with null where the key is absent, so a whole map compares as
     * one list.
     */
    private fun ReadableMap.entries(vararg keys: String) = keys.map { if (hasKey(it)) getDynamic(it).asString() else null }

    @Test
    fun drainPendingErrorsGivesTheQueueInOrderOnce() {
        // The application is a plain context with no React instance, so these errors are only
        // queued.
        ClashErrorEmitter.emit(app(), "FIRST", "first failed", "at step 2")
        ClashErrorEmitter.emit(app(), "SECOND", "two\nlines")
        val module: ClashModuleSimple = module("ClashModule")

        val drained = module.call { drainPendingErrors(it) }.value as ReadableArray
        assertEquals(listOf("FIRST", "first failed", "at step 2"), drained.getMap(0).entries("code", "message", "detail"))
        // The newline in the message becomes a space, and a missing detail stays absent rather
        // than empty.
        assertEquals(listOf("SECOND", "two lines", null), drained.getMap(1).entries("code", "message", "detail"))
        assertEquals(2, drained.size())
        // Draining removes the entries, so a second drain is empty.
        assertEquals(0, (module.call { drainPendingErrors(it) }.value as ReadableArray).size())
    }

    @Test
    fun answeringCallsResolveAsTheyAre() {
        val module: ClashModuleSimple = module("ClashModule")
        // These calls do no work: disableAllCallbacks resolves 0 and the others true, and
        // initializeClashComplete echoes the controller address it was given.
        assertEquals(0, module.call { disableAllCallbacks(it) }.value)
        val init = module.call { initializeClashComplete("/home", "127.0.0.1:9090", "/home/config.yaml", it) }.value as ReadableMap
        assertEquals(true, init.getBoolean("success") && init.getBoolean("homeDirSet"))
        assertEquals("127.0.0.1:9090", init.getString("controllerAddr"))
        assertEquals(true, module.call { resetAccountSession(it) }.value)
        assertEquals(true, module.call { setHomeDir("/home", it) }.value)
    }

    @Test
    fun errorsReachJsOnlyWithAnActiveReactInstance() {
        val sent = ArrayList<Pair<String, Any?>>()
        // A bridge context that claims an active instance and records each device event instead of
        // sending it to JavaScript.
        val active = object : BridgeReactContext(app()) {
            override fun hasActiveReactInstance() = true

            @Suppress("UNCHECKED_CAST")
            override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
                object : DeviceEventManagerModule.RCTDeviceEventEmitter {
                    override fun emit(eventName: String, data: Any?) {
                        sent.add(eventName to data)
                    }
                } as T
        }
        ClashErrorEmitter.emit(active, "CORE_LOAD_EXCEPTION", "bad config", "line 3")
        assertEquals("ClashNativeError", sent.single().first)
        assertEquals(
            listOf("CORE_LOAD_EXCEPTION", "bad config", "line 3"),
            (sent.single().second as ReadableMap).entries("code", "message", "detail"),
        )

        // The inactive context sends nothing, yet the drain returns 2, so an error that reached
        // JavaScript also stays queued.
        ClashErrorEmitter.emit(reactContext(), "SERVICE_REVOKED", "revoked")
        assertEquals(1, sent.size)
        assertEquals(2, ClashErrorEmitter.drain(app()).size())
    }

    @Test
    fun deviceInfoComesFromManifestBuildAndSystem() {
        // ShadowBuild sets the Build fields the module reads.
        ShadowBuild.setModel("Pixel Test")
        ShadowBuild.setBrand("norvo")
        val module: CustomDeviceInfoModule = module("CustomDeviceInfo")

        // Version name and build number come from the app's package info as the test manifest
        // declares it.
        assertEquals("1.0", module.call { getAppVersion(it) }.value)
        assertEquals("1", module.call { getBuildNumber(it) }.value)
        assertEquals("Pixel Test", module.call { getModel(it) }.value)
        assertEquals("norvo", module.call { getBrand(it) }.value)
        assertEquals(System.getProperty("os.arch"), module.call { getArchitecture(it) }.value)
        val full = module.call { getFullDeviceInfo(it) }.value as ReadableMap
        assertEquals(listOf("norvo", "Pixel Test", "Android", System.getProperty("os.arch")), full.entries("brand", "model", "os", "architecture"))
        assertEquals(Build.VERSION.SDK_INT, full.getInt("sdkVersion"))
        // buildTime is Build.TIME formatted with this pattern in the default time zone.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(Build.TIME)), full.getString("buildTime"))

        val cpu = module.call { getCpuInfo(it) }.value as ReadableMap
        assertEquals(Runtime.getRuntime().availableProcessors(), cpu.getInt("cores"))
        assertEquals(System.getProperty("os.arch"), cpu.getString("architecture"))
    }

    @Test
    fun memoryAndStorageGiveUsedAsTotalLessFree() {
        val memory = ActivityManager.MemoryInfo().apply {
            // 8 GiB total and 3 GiB available, so used is 8 - 3 = 5 GiB; the values are divided
            // back by 2^30 below.
            totalMem = 8L shl 30
            availMem = 3L shl 30
        }
        shadowOf(app().getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        // The arguments are 30,000,000 total blocks, 10,000,000 free and 5,000,000 available. Free
        // is expected as 5,000,000 and used as 30,000,000 - 5,000,000 = 25,000,000, so the
        // available count is reported as free, not the larger free count.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 30_000_000, 10_000_000, 5_000_000)
        val module: CustomDeviceInfoModule = module("CustomDeviceInfo")

        val mem = module.call { getMemoryInfo(it) }.value as ReadableMap
        assertEquals(listOf(8.0, 3.0, 5.0), listOf("total", "free", "used").map { mem.getDouble(it) / (1L shl 30) })
        val storage = module.call { getStorageInfo(it) }.value as ReadableMap
        // Block counts are multiplied by the shadow's block size to give bytes.
        val block = ShadowStatFs.BLOCK_SIZE.toDouble()
        assertEquals(
            listOf(30_000_000 * block, 5_000_000 * block, 25_000_000 * block),
            listOf("total", "free", "used").map { storage.getDouble(it) },
        )
    }

    @Test
    fun networkInfoTellsWifiCellularAndNone() {
        val connectivity = shadowOf(app().getSystemService(ConnectivityManager::class.java))
        // Builds a connected, available network info of the given type.
        fun network(type: Int) = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED,
        )
        val module: CustomDeviceInfoModule = module("CustomDeviceInfo")

        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI))
        val wifiInfo = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("home") }
        shadowOf(app().getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifiInfo)
        val wifi = module.call { getNetworkInfo(it) }.value as ReadableMap
        // The SSID keeps the surrounding quotes that WifiInfo puts on it.
        assertEquals(listOf("wifi", "\"home\""), wifi.entries("type", "ssid"))
        assertEquals(true, wifi.getBoolean("isWifi") && wifi.getBoolean("isConnected"))

        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE))
        shadowOf(app().getSystemService(TelephonyManager::class.java)).setNetworkOperatorName("NorvoTel")
        val cellular = module.call { getNetworkInfo(it) }.value as ReadableMap
        // A mobile network is reported as cellular, with the operator name as carrier.
        assertEquals(listOf("cellular", "NorvoTel"), cellular.entries("type", "carrier"))

        // A null active network gives the none answer rather than an error.
        connectivity.setActiveNetworkInfo(null)
        val none = module.call { getNetworkInfo(it) }.value as ReadableMap
        assertEquals("none", none.getString("type"))
        assertFalse(none.getBoolean("isConnected"))
    }
}
