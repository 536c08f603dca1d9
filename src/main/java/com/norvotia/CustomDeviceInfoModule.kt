/*
 * Exposes device, app, memory, storage, CPU and network details to JavaScript through the React
 * Native bridge, under the name returned by getName. Each bridged method reads one platform
 * source, such as package info, Build fields, ActivityManager, StatFs, /proc/cpuinfo or
 * ConnectivityManager. It packs the values into a string or a bridge map and settles the promise
 * it was given. The methods share no mutable state and can be called in any order. On a caught
 * failure, every method except getFullDeviceInfo resolves with fixed fallback values instead of
 * rejecting, so JavaScript gets the usual shape rather than an error.
 */
package com.norvotia

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.BufferedReader
import java.io.FileReader
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Holds the application context that every method uses for package and system-service lookups;
 * CustomDeviceInfoPackage creates one instance for each React context.
 */
class CustomDeviceInfoModule(private val reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "CustomDeviceInfoModule"
    }

    /**
     * Logs each construction, so the log shows how often the bridge builds this module.
     */
    init {
        Log.d(TAG, "\uD83D\uDD27 CustomDeviceInfoModule constructor called")
    }

    /**
     * JavaScript reaches this module by this string, not by the Kotlin class name, so changing it
     * breaks the JavaScript side.
     */
    override fun getName(): String = "CustomDeviceInfo"

    @ReactMethod
    fun getAppVersion(promise: Promise) {
        try {
            // Flag 0 asks for no extra package data; only the version fields are read.
            val packageInfo = reactContext.packageManager.getPackageInfo(reactContext.packageName, 0)
            val version = packageInfo.versionName
            Log.d(TAG, "\uD83D\uDCF1 App Version: $version")
            promise.resolve(version)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, " Error getting app version", e)
            promise.resolve("1.0.0")
        }
    }

    @ReactMethod
    fun getModel(promise: Promise) {
        try {
            val model = Build.MODEL
            Log.d(TAG, "\uD83D\uDCF1 Model: $model")
            promise.resolve(model)
        } catch (e: Exception) {
            Log.e(TAG, " Error getting model", e)
            promise.resolve("Unknown")
        }
    }

    @ReactMethod
    fun getBrand(promise: Promise) {
        try {
            val brand = Build.BRAND
            Log.d(TAG, "\uD83C\uDFF7\uFE0F Brand: $brand")
            promise.resolve(brand)
        } catch (e: Exception) {
            Log.e(TAG, " Error getting brand", e)
            promise.resolve("Unknown")
        }
    }

    @ReactMethod
    fun getBuildNumber(promise: Promise) {
        try {
            val packageInfo = reactContext.packageManager.getPackageInfo(reactContext.packageName, 0)
            // versionCode is an Int and is sent as a string, so JavaScript receives the same type
            // as the version name.
            val buildNumber = packageInfo.versionCode
            Log.d(TAG, "\uD83D\uDD22 Build Number: $buildNumber")
            promise.resolve(buildNumber.toString())
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, " Error getting build number", e)
            promise.resolve("1")
        }
    }

    @ReactMethod
    fun getArchitecture(promise: Promise) {
        try {
            // os.arch gives the runtime's architecture string. Only when that property is null
            // does the code use the first entry of SUPPORTED_ABIS, the device's preferred ABI, and
            // if reading that throws (for example on an empty array) it uses "arm64".
            val arch = System.getProperty("os.arch") ?: try {
                Build.SUPPORTED_ABIS[0]
            } catch (e: Exception) {
                Log.w(TAG, "SUPPORTED_ABIS not available, using fallback")
                "arm64"
            }
            Log.d(TAG, "\uD83C\uDFD7\uFE0F Architecture: $arch")
            promise.resolve(arch)
        } catch (e: Exception) {
            Log.e(TAG, " Error getting architecture", e)
            promise.resolve("unknown")
        }
    }

    @ReactMethod
    fun getMemoryInfo(promise: Promise) {
        try {
            val activityManager = reactContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            // getMemoryInfo fills the passed object in place, so it must run before any of its
            // fields are read.
            activityManager.getMemoryInfo(memoryInfo)
            
            val map = Arguments.createMap()
            // Values are bytes stored as doubles, which hold whole numbers exactly up to 2^53.
            // "free" is availMem and "used" is derived: a total of 8,000,000,000 and an availMem
            // of 3,000,000,000 give 5,000,000,000.
            map.putDouble("total", memoryInfo.totalMem.toDouble())
            map.putDouble("free", memoryInfo.availMem.toDouble())
            map.putDouble("used", (memoryInfo.totalMem - memoryInfo.availMem).toDouble())
            
            Log.d(TAG, "\uD83D\uDCBE Memory Info: $map")
            promise.resolve(map)
        } catch (e: Exception) {
            Log.e(TAG, " Error getting memory info", e)
            // All-zero values let JavaScript tell a failed read from a real one by checking total
            // == 0.
            val map = Arguments.createMap()
            map.putDouble("total", 0.0)
            map.putDouble("free", 0.0)
            map.putDouble("used", 0.0)
            promise.resolve(map)
        }
    }

    @ReactMethod
    fun getStorageInfo(promise: Promise) {
        try {
            val stat = StatFs(Environment.getExternalStorageDirectory().path)
            // Sizes are block counts times block size, multiplied as Long before conversion. For
            // example, 4096-byte blocks with 1,000,000 total and 250,000 available give total
            // 4,096,000,000, free 1,024,000,000 and used 3,072,000,000.
            val blockSize = stat.blockSizeLong
            val totalBlocks = stat.blockCountLong
            val availableBlocks = stat.availableBlocksLong
            
            val map = Arguments.createMap()
            map.putDouble("total", (totalBlocks * blockSize).toDouble())
            map.putDouble("free", (availableBlocks * blockSize).toDouble())
            map.putDouble("used", ((totalBlocks - availableBlocks) * blockSize).toDouble())
            
            Log.d(TAG, "\uD83D\uDCBF Storage Info: $map")
            promise.resolve(map)
        } catch (e: Exception) {
            Log.e(TAG, " Error getting storage info", e)
            val map = Arguments.createMap()
            map.putDouble("total", 0.0)
            map.putDouble("free", 0.0)
            map.putDouble("used", 0.0)
            promise.resolve(map)
        }
    }

    @ReactMethod
    fun getCpuInfo(promise: Promise) {
        try {
            val map = Arguments.createMap()
            // Counts the processors available to the runtime at this moment.
            map.putInt("cores", Runtime.getRuntime().availableProcessors())
            // Unlike getArchitecture, this has no ABI fallback: a null os.arch becomes "unknown".
            map.putString("architecture", System.getProperty("os.arch") ?: "unknown")
            
            // Nested try, so a failed read of /proc/cpuinfo still returns cores and architecture
            // with model "Unknown".
            try {
                val reader = BufferedReader(FileReader("/proc/cpuinfo"))
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    // The first line containing "Hardware" wins. For example, "Hardware\t: XYZ"
                    // gives "XYZ" after splitting at ':' and trimming. A line without ':' makes
                    // get(1) throw, which the catch turns into "Unknown". If no line matches, the
                    // map gets no model key at all.
                    if (line?.contains("Hardware") == true) {
                        val hardware = line?.split(":")?.get(1)?.trim() ?: "Unknown"
                        map.putString("model", hardware)
                        break
                    }
                }
                reader.close()
            } catch (e: Exception) {
                Log.w(TAG, "Could not read CPU model from /proc/cpuinfo")
                map.putString("model", "Unknown")
            }
            
            Log.d(TAG, "\uD83D\uDDA5\uFE0F CPU Info: $map")
            promise.resolve(map)
        } catch (e: Exception) {
            Log.e(TAG, " Error getting CPU info", e)
            val map = Arguments.createMap()
            map.putInt("cores", 0)
            map.putString("architecture", "unknown")
            map.putString("model", "Unknown")
            promise.resolve(map)
        }
    }

    @ReactMethod
    fun getNetworkInfo(promise: Promise) {
        try {
            val connectivityManager = reactContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Null when the device has no default network, which leads to the "none" branch.
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            
            val map = Arguments.createMap()
            
            // isConnected is true only for an active network that also reports a connected state.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                map.putBoolean("isConnected", true)
                
                // Every branch writes type plus all three flags, so the map always has the same
                // keys. Only wifi and cellular can add the optional ssid or carrier key.
                when (activeNetworkInfo.type) {
                    ConnectivityManager.TYPE_WIFI -> {
                        map.putString("type", "wifi")
                        map.putBoolean("isWifi", true)
                        map.putBoolean("isCellular", false)
                        map.putBoolean("isEthernet", false)
                        
                        try {
                            // as? yields null instead of throwing, and the safe calls then skip
                            // the SSID, leaving the map without that key.
                            val wifiManager = reactContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                            val connectionInfo = wifiManager?.connectionInfo
                            if (connectionInfo != null) {
                                val ssid = connectionInfo.ssid
                                // The platform returns the placeholder "<unknown ssid>" when the
                                // name is withheld, and such values are dropped. A real SSID is
                                // passed on as returned, which can include surrounding double
                                // quotes.
                                if (ssid != null && ssid != "<unknown ssid>") {
                                    map.putString("ssid", ssid)
                                }
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "Could not get WiFi SSID")
                        }
                    }
                    ConnectivityManager.TYPE_MOBILE -> {
                        map.putString("type", "cellular")
                        map.putBoolean("isWifi", false)
                        map.putBoolean("isCellular", true)
                        map.putBoolean("isEthernet", false)
                        
                        try {
                            val telephonyManager = reactContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                            if (telephonyManager != null) {
                                val carrier = telephonyManager.networkOperatorName
                                // An empty operator name is skipped, so the carrier key appears
                                // only with a non-empty value.
                                if (carrier != null && carrier.isNotEmpty()) {
                                    map.putString("carrier", carrier)
                                }
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "Could not get carrier info")
                        }
                    }
                    ConnectivityManager.TYPE_ETHERNET -> {
                        map.putString("type", "ethernet")
                        map.putBoolean("isWifi", false)
                        map.putBoolean("isCellular", false)
                        map.putBoolean("isEthernet", true)
                    }
                    else -> {
                        map.putString("type", "other")
                        map.putBoolean("isWifi", false)
                        map.putBoolean("isCellular", false)
                        map.putBoolean("isEthernet", false)
                    }
                }
            } else {
                map.putBoolean("isConnected", false)
                map.putString("type", "none")
                map.putBoolean("isWifi", false)
                map.putBoolean("isCellular", false)
                map.putBoolean("isEthernet", false)
            }
            
            Log.d(TAG, "Network Info: $map")
            promise.resolve(map)
        } catch (e: Exception) {
            Log.e(TAG, " Error getting network info", e)
            val map = Arguments.createMap()
            map.putBoolean("isConnected", false)
            // "unknown" marks a failed lookup, distinct from "none", which means no active
            // connection.
            map.putString("type", "unknown")
            map.putBoolean("isWifi", false)
            map.putBoolean("isCellular", false)
            map.putBoolean("isEthernet", false)
            promise.resolve(map)
        }
    }

    @ReactMethod
    fun getFullDeviceInfo(promise: Promise) {
        try {
            val map = Arguments.createMap()
            
            map.putString("brand", Build.BRAND)
            map.putString("model", Build.MODEL)
            map.putString("manufacturer", Build.MANUFACTURER)
            map.putString("product", Build.PRODUCT)
            map.putString("device", Build.DEVICE)
            map.putString("board", Build.BOARD)
            map.putString("hardware", Build.HARDWARE)
            
            map.putString("os", "Android")
            map.putString("osVersion", Build.VERSION.RELEASE)
            map.putInt("sdkVersion", Build.VERSION.SDK_INT)
            map.putString("architecture", System.getProperty("os.arch"))
            
            map.putString("fingerprint", Build.FINGERPRINT)
            map.putString("buildId", Build.ID)
            map.putString("buildType", Build.TYPE)
            map.putString("buildUser", Build.USER)
            map.putString("buildHost", Build.HOST)
            
            // Build.TIME is milliseconds since the epoch and is formatted with the device's
            // default time zone and locale.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            map.putString("buildTime", sdf.format(Date(Build.TIME)))
            
            map.putString("securityPatch", Build.VERSION.SECURITY_PATCH)
            
            Log.d(TAG, "\uD83D\uDCCA Full Device Info collected")
            promise.resolve(map)
        } catch (e: Exception) {
            Log.e(TAG, " Error getting full device info", e)
            // Unlike the other methods, this one rejects with code "ERROR", so JavaScript callers
            // must handle a rejection here.
            promise.reject("ERROR", "Failed to get device info", e)
        }
    }
}
