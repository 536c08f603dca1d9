package com.norvotia

import android.content.Intent
import android.net.VpnService
import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.github.kr328.clash.core.bridge.Bridge

import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

/**
 * Registered with JS under the name returned by getName, not under the class name.
 */
class ClashModuleSimple(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        private const val TAG = "ClashModuleSimple"
        private const val CONTROLLER_HOST = "127.0.0.1"
        private const val CONTROLLER_PORT = 9090
        private const val NATIVE_LOAD_TIMEOUT_MS = 20_000L
    }

    override fun getName(): String = "ClashModule"

    /**
     * Used twice: to mirror geo files from the editable dir and to pull them from assets. A name
     * added here must exist as an asset, or only a warning is logged.
     */
    private val GEO_DATA_FILES = listOf(
        "Country.mmdb",
        "geoip.metadb",
        "geoip.dat",
        "geosite.dat",
        "Country-ASN.mmdb",
    )

    /**
     * A file is skipped only when it exists with a non-zero length, so an empty leftover is
     * overwritten. Each name is handled on its own, so one missing asset does not stop the others.
     */
    private fun bootstrapGeoFromAssets(dir: File) {
        for (name in GEO_DATA_FILES) {
            val target = File(dir, name)
            if (target.exists() && target.length() > 0L) continue
            try {
                reactApplicationContext.assets.open(name).use { input ->
                    target.outputStream().use { out -> input.copyTo(out) }
                }
                Log.i(TAG, "bootstrap: copied $name from assets (${target.length()} bytes)")
            } catch (e: Exception) {
                Log.w(TAG, "bootstrap: $name asset missing or copy failed", e)
            }
        }
    }

    /**
     * Copies when the destination is absent or the source mtime is strictly greater. With equal
     * mtimes (say both 1000) nothing is copied. Failures are only logged, so callers cannot tell
     * that a sync failed.
     */
    private fun copyIfNewer(source: File, dest: File) {
        try {
            if (!dest.exists() || source.lastModified() > dest.lastModified()) {
                FileInputStream(source).use { input -> dest.outputStream().use { output -> input.copyTo(output) } }
                Log.i(TAG, "synced ${source.name} → ${dest.absolutePath}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "copy ${source.name} failed", e)
        }
    }

    /**
     * Returns null only when the source config.yaml is absent; after that it returns the mirror
     * dir even if individual copies failed. The mirror dir is created before the check, so it
     * exists even on a null return.
     */
    private fun syncToCmfaHome(): File? {
        val hsyunDir = File(reactApplicationContext.filesDir, ".config/clash")
        val cmfaHome = File(reactApplicationContext.filesDir, "clash")
        cmfaHome.mkdirs()

        val sourceConfig = File(hsyunDir, "config.yaml")
        if (!sourceConfig.exists()) return null

        copyIfNewer(sourceConfig, File(cmfaHome, "config.yaml"))

        for (name in GEO_DATA_FILES) {
            val src = File(hsyunDir, name)
            if (src.exists()) copyIfNewer(src, File(cmfaHome, name))
        }

        // Any geo file still missing or empty is filled from the bundled assets.
        bootstrapGeoFromAssets(cmfaHome)

        return cmfaHome
    }

    /**
     * controllerAddr is only logged and echoed back on success. The controller address itself
     * comes from the YAML that nativeLoad reads.
     */
    @ReactMethod
    fun startRust(controllerAddr: String, promise: Promise) {
        Log.i(TAG, "startRust: loading config (controllerAddr=$controllerAddr, set via YAML external-controller)")
        // Off the JS thread because nativeLoad blocks until the core
        // finishes loading (20s timeout).
        Thread {
            try {
                // A null here means the source config.yaml has never been written, so the call
                // rejects without touching the core.
                val cmfaHome = syncToCmfaHome()
                if (cmfaHome == null) {
                    Log.e(TAG, "startRust: no config.yaml on disk yet")
                    reactApplicationContext.runOnUiQueueThread {
                        promise.reject("CORE_CONFIG_MISSING", "config.yaml missing", null as Throwable?)
                    }
                    return@Thread
                }
                // nativeLoad completes this deferred. If it completes it exceptionally, await
                // rethrows that exception, and the outer catch turns it into CORE_LOAD_EXCEPTION.
                val result = CompletableDeferred<Unit>()
                Bridge.nativeLoad(result, cmfaHome.absolutePath)
                try {
                    // runBlocking parks this worker thread, not the JS thread, until the load
                    // finishes or 20 000 ms pass.
                    runBlocking {
                        withTimeout(NATIVE_LOAD_TIMEOUT_MS) {
                            result.await()
                        }
                    }
                } catch (e: TimeoutCancellationException) {
                    // withTimeout cancels only the wait on result; the deferred itself is not
                    // cancelled here.
                    Log.e(TAG, "startRust: nativeLoad timed out after ${NATIVE_LOAD_TIMEOUT_MS}ms")
                    reactApplicationContext.runOnUiQueueThread {
                        promise.reject(
                            "CORE_LOAD_TIMEOUT",
                            "nativeLoad timed out after ${NATIVE_LOAD_TIMEOUT_MS}ms",
                            e,
                        )
                    }
                    return@Thread
                }
                Log.i(TAG, "startRust: config loaded — RESTful controller should be up")
                // Resolves with the caller's controllerAddr string, not with anything reported by
                // the core.
                reactApplicationContext.runOnUiQueueThread { promise.resolve(controllerAddr) }
            } catch (e: Exception) {
                Log.e(TAG, "startRust (nativeLoad) failed", e)
                reactApplicationContext.runOnUiQueueThread {
                    promise.reject("CORE_LOAD_EXCEPTION", e.message ?: "nativeLoad failed", e)
                }
            }
        }.start()
    }

    @ReactMethod
    fun checkVpnPermission(promise: Promise) {
        try {
            // VpnService.prepare returns null once the user has granted VPN consent to this app,
            // so the promise resolves true in that case. No dialog is shown.
            val intent = VpnService.prepare(reactApplicationContext)
            promise.resolve(intent == null)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking VPN permission", e)
            promise.reject("VPN_PERMISSION_QUERY_FAILED", e.message ?: "vpn permission query failed", e)
        }
    }

    @ReactMethod
    fun drainPendingErrors(promise: Promise) {
        try {
            // On failure the call still resolves, with an empty array, so JS never has to handle a
            // rejection here.
            promise.resolve(ClashErrorEmitter.drain(reactApplicationContext))
        } catch (e: Exception) {
            Log.w(TAG, "drainPendingErrors failed", e)
            promise.resolve(com.facebook.react.bridge.Arguments.createArray())
        }
    }

    @ReactMethod
    fun disableAllCallbacks(promise: Promise) {
        // Nothing is disabled; the promise always resolves 0.
        Log.i(TAG, "disableAllCallbacks: no-op (CMFA)")
        promise.resolve(0)
    }

    @ReactMethod
    fun initializeClashComplete(homeDir: String, controllerAddr: String, configPath: String, promise: Promise) {
        // CMFA manages its own home directory — no manual init needed
        Log.i(TAG, "initializeClashComplete: no-op (CMFA)")
        // homeDir and configPath are ignored. success and homeDirSet are hard-coded true, and both
        // rustResult and controllerAddr echo the argument.
        val result = com.facebook.react.bridge.Arguments.createMap().apply {
            putBoolean("homeDirSet", true)
            putString("rustResult", controllerAddr)
            putString("controllerAddr", controllerAddr)
            putBoolean("success", true)
        }
        promise.resolve(result)
    }

    @ReactMethod
    fun isVpnActive(promise: Promise) {
        try {
            val activityManager = reactApplicationContext.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager

            // Resolves true when ClashServiceSimple appears among the running services. That
            // reflects only whether the service process entry is running, not whether a tunnel is
            // established.
            @Suppress("DEPRECATION")
            val runningServices = activityManager.getRunningServices(Integer.MAX_VALUE)

            var isVpnActive = false
            for (serviceInfo in runningServices) {
                if (ClashServiceSimple::class.java.name == serviceInfo.service.className) {
                    isVpnActive = true
                    break
                }
            }

            promise.resolve(isVpnActive)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking VPN status", e)
            promise.reject("VPN_STATUS_QUERY_FAILED", e.message ?: "vpn status query failed", e)
        }
    }

    @ReactMethod
    fun requestVpnPermission(promise: Promise) {
        try {
            val intent = VpnService.prepare(reactApplicationContext)
            // A non-null intent means consent is still needed. With MainActivity current, that
            // activity receives the promise and settles it. Otherwise the system dialog is
            // launched as a new task and the promise resolves false at once, without the user's
            // answer.
            if (intent != null) {
                val activity = currentActivity
                if (activity is MainActivity) {
                    activity.requestVpnPermission(promise)
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    reactApplicationContext.startActivity(intent)
                    promise.resolve(false)
                }
            } else {
                promise.resolve(true)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error requesting VPN permission", e)
            promise.reject("VPN_PERMISSION_ERROR", e.message ?: "vpn permission request failed", e)
        }
    }

    @ReactMethod
    fun resetAccountSession(promise: Promise) {
        // No Rust core to reset — single process model
        Log.i(TAG, "resetAccountSession: no-op on Android (single-process)")
        // Always resolves true.
        promise.resolve(true)
    }

    @ReactMethod
    fun setHomeDir(homeDir: String, promise: Promise) {
        // CMFA Bridge manages home dir via nativeLoad
        Log.i(TAG, "setHomeDir: no-op (CMFA Bridge manages home dir)")
        // homeDir is ignored. startRust and setProxyMode always load from files/clash.
        promise.resolve(true)
    }

    @ReactMethod
    fun setProxyMode(mode: String, promise: Promise) {
        Log.i(TAG, "setProxyMode: switching to $mode")
        // Matching is case- and whitespace-insensitive: " Global " becomes "global". Invalid input
        // rejects synchronously before any thread is started.
        val normalized = mode.lowercase().trim()
        if (normalized !in listOf("rule", "global", "direct")) {
            promise.reject("INVALID_MODE", "mode must be rule|global|direct, got $mode")
            return
        }
        // nativeLoad blocks until the core finishes re-parsing config, so
        // run it on a background thread and only surface the result back
        // on the RN queue.
        Thread {
            try {
                val configFile = File(reactApplicationContext.filesDir, ".config/clash/config.yaml")
                if (!configFile.exists()) {
                    reactApplicationContext.runOnUiQueueThread {
                        Log.e(TAG, "setProxyMode: config.yaml missing at ${configFile.absolutePath}")
                        promise.reject("CONFIG_NOT_FOUND", "config.yaml not found", null as Throwable?)
                    }
                    return@Thread
                }
                val content = configFile.readText()
                // MULTILINE makes ^ and $ match per line, so every line that starts at column 0
                // with "mode:" is replaced whole. For example, "mode: Rule" becomes "mode:
                // global". Indented, nested mode keys do not match. If no line matches, the key is
                // prepended as the first line.
                val modeRegex = Regex("^mode:\\s*.+$", RegexOption.MULTILINE)
                val patched = if (modeRegex.containsMatchIn(content)) {
                    modeRegex.replace(content, "mode: $normalized")
                } else {
                    "mode: $normalized\n$content"
                }
                configFile.writeText(patched)
                // Stamps the source with the current time so copyIfNewer sees it as newer than the
                // mirrored copy and actually copies it.
                configFile.setLastModified(System.currentTimeMillis())

                // Null here means config.yaml vanished after the write. The throw lands in the
                // catch below and rejects with CORE_LOAD_EXCEPTION.
                val clashHome = syncToCmfaHome()
                if (clashHome == null) {
                    Log.e(TAG, "setProxyMode: syncToCmfaHome returned null after writing mode=$normalized")
                    throw IllegalStateException("failed to sync config for mode change")
                }

                val result = CompletableDeferred<Unit>()
                Bridge.nativeLoad(result, clashHome.absolutePath)
                // Unlike startRust, this wait has no timeout; the thread blocks until nativeLoad
                // completes the deferred.
                runBlocking { result.await() }
                Log.i(TAG, "setProxyMode: mode=$normalized applied, core reloaded")
                reactApplicationContext.runOnUiQueueThread { promise.resolve(true) }
            } catch (e: Exception) {
                Log.e(TAG, "setProxyMode failed", e)
                reactApplicationContext.runOnUiQueueThread {
                    promise.reject("CORE_LOAD_EXCEPTION", "proxy mode change failed", e)
                }
            }
        }.start()
    }

    @ReactMethod
    fun startVpn(promise: Promise) {
        Log.i(TAG, "Starting VPN service")
        // Run the permission check and service start off the JS bridge thread.
        Thread {
            try {
                // Three outcomes. If MainActivity takes the promise, this thread returns without
                // settling it. If the system dialog is launched, the promise resolves false. If
                // consent already exists, the service is started and the promise resolves true.
                val intent = VpnService.prepare(reactApplicationContext)
                if (intent != null) {
                    Log.i(TAG, "VPN permission required - launching permission dialog")
                    val activity = currentActivity
                    if (activity is MainActivity) {
                        try {
                            activity.requestVpnPermission(promise)
                            return@Thread
                        } catch (e: Exception) {
                            // If the MainActivity path throws, execution falls through to
                            // launching the system dialog directly.
                            Log.e(TAG, "Failed to use MainActivity permission flow", e)
                        }
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        reactApplicationContext.startActivity(intent)
                        reactApplicationContext.runOnUiQueueThread { promise.resolve(false) }
                        return@Thread
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to start VPN permission activity", e)
                        reactApplicationContext.runOnUiQueueThread {
                            promise.reject("VPN_PERMISSION_DIALOG_FAILED", e.message ?: "failed to open VPN permission dialog", e)
                        }
                        return@Thread
                    }
                } else {
                    Log.i(TAG, "VPN permission already granted - starting service")
                    val serviceIntent = Intent(reactApplicationContext, ClashServiceSimple::class.java)
                    serviceIntent.action = ClashServiceSimple.ACTION_CONNECT
                    // Resolving true below means only that the ACTION_CONNECT intent was
                    // delivered, not that the tunnel is up.
                    reactApplicationContext.startService(serviceIntent)
                }

                reactApplicationContext.runOnUiQueueThread { promise.resolve(true) }
            } catch (e: Exception) {
                Log.e(TAG, "VPN start failed", e)
                reactApplicationContext.runOnUiQueueThread {
                    promise.reject("VPN_START_EXCEPTION", e.message ?: "vpn start failed", e)
                }
            }
        }.start()
    }

    @ReactMethod
    fun stopVpn(promise: Promise) {
        Log.i(TAG, "Stopping VPN service")
        try {
            val intent = Intent(reactApplicationContext, ClashServiceSimple::class.java)
            intent.action = ClashServiceSimple.ACTION_DISCONNECT
            // Resolves true as soon as the ACTION_DISCONNECT intent is sent. The service's own
            // handling decides when the VPN actually stops.
            reactApplicationContext.startService(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop VPN service", e)
            promise.reject("VPN_STOP_EXCEPTION", e.message ?: "vpn stop failed", e)
        }
    }

    /**
     * Perform an HTTP GET through the core's inbound proxy. We ask the
     * RESTful controller (`GET /configs`) what `port`/`mixed-port`/`socks-port`
     * the active profile is listening on and fall back to `(7890, 7891)`
     * when the controller is unreachable or the YAML omits the ports.
     */
    @ReactMethod
    fun httpGetViaMixedPort(url: String, timeoutMs: Int, promise: Promise) {
        // Off the JS bridge thread: resolving the inbound ports hits the
        // RESTful controller (2s connect + 2s read) and then opens a
        // fresh HTTP connection (up to `timeoutMs`).
        Thread {
            // Clamps the caller's timeout into 1000–30000 ms: 500 becomes 1000, and 60000 becomes
            // 30000. The clamped value is used for both connect and read.
            val timeout = timeoutMs.coerceIn(1000, 30000)
            val attempts = readCoreInboundPorts()
            var lastError: Exception? = null
            // Endpoints are tried in the order readCoreInboundPorts returns them, and the first
            // 2xx response wins. A non-2xx response counts as a failure, so the next endpoint is
            // tried. Only the last error is reported.
            for (attempt in attempts) {
                try {
                    val body = httpGetViaProxy(url, attempt, timeout)
                    Log.i(TAG, "httpGetViaMixedPort ok via ${attempt.label}:${attempt.port} url=$url")
                    reactApplicationContext.runOnUiQueueThread { promise.resolve(body) }
                    return@Thread
                } catch (e: Exception) {
                    lastError = e
                    Log.w(TAG, "httpGetViaMixedPort failed via ${attempt.label}:${attempt.port} url=$url", e)
                }
            }
            reactApplicationContext.runOnUiQueueThread {
                promise.reject("PROXY_FETCH_FAILED", lastError?.message ?: "all inbound proxy endpoints failed", lastError)
            }
        }.start()
    }

    private fun httpGetViaProxy(url: String, endpoint: ProxyEndpoint, timeoutMs: Int): String {
        val proxy = Proxy(endpoint.type, InetSocketAddress("127.0.0.1", endpoint.port))
        val serviceUrl = URL(url)
        val conn = serviceUrl.openConnection(proxy) as HttpURLConnection
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.requestMethod = "GET"
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "HsyunPro")
        conn.setRequestProperty("Cache-Control", "no-cache")
        conn.setRequestProperty("Pragma", "no-cache")

        // Reading responseCode is what actually sends the request. Connect and read timeouts
        // surface as exceptions from here.
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // errorStream can be null, in which case the body is read as an empty string.
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        conn.disconnect()
        if (code !in 200..299) {
            throw IllegalStateException("${endpoint.label} HTTP $code")
        }
        return body
    }

    /**
     * label appears only in log lines and error messages, to show which inbound port was used.
     */
    private data class ProxyEndpoint(val type: Proxy.Type, val port: Int, val label: String)

    /**
     * Order is mixed-port, then port, then socks-port, and zero or missing values are dropped.
     * port is skipped when it equals mixed: mixed 7890, port 7890, socks 7891 gives [HTTP 7890,
     * SOCKS 7891].
     */
    private fun readCoreInboundPorts(): List<ProxyEndpoint> {
        val list = ArrayList<ProxyEndpoint>()
        try {
            val conn = URL("http://$CONTROLLER_HOST:$CONTROLLER_PORT/configs")
                .openConnection() as HttpURLConnection
            conn.connectTimeout = 2000
            conn.readTimeout = 2000
            conn.requestMethod = "GET"
            // getInputStream throws on a 4xx or 5xx status, so a controller error reply takes the
            // same fallback path as an unreachable controller.
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            conn.disconnect()
            val obj = JSONObject(body)
            val mixed = obj.optInt("mixed-port", 0)
            val port = obj.optInt("port", 0)
            val socks = obj.optInt("socks-port", 0)
            if (mixed > 0) list.add(ProxyEndpoint(Proxy.Type.HTTP, mixed, "mixed-port"))
            if (port > 0 && port != mixed) list.add(ProxyEndpoint(Proxy.Type.HTTP, port, "port"))
            if (socks > 0) list.add(ProxyEndpoint(Proxy.Type.SOCKS, socks, "socks-port"))
            Log.i(TAG, "readCoreInboundPorts mixed=$mixed http=$port socks=$socks")
        } catch (e: Exception) {
            Log.w(TAG, "readCoreInboundPorts failed, using defaults", e)
            // The failure is also reported through ClashErrorEmitter under
            // CORE_INBOUND_PORT_UNKNOWN, besides the local warning.
            ClashErrorEmitter.emit(
                reactApplicationContext,
                "CORE_INBOUND_PORT_UNKNOWN",
                e.message ?: "readCoreInboundPorts failed",
            )
        }
        /**
         * The defaults apply both when the query failed and when the controller reported no
         * positive port. They are never mixed with ports that were discovered.
         */
        if (list.isEmpty()) {
            list.add(ProxyEndpoint(Proxy.Type.HTTP, 7890, "mixed-port-default"))
            list.add(ProxyEndpoint(Proxy.Type.SOCKS, 7891, "socks-port-default"))
        }
        return list
    }
}
