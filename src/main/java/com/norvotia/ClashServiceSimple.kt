package com.norvotia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.github.kr328.clash.core.bridge.Bridge
import com.github.kr328.clash.core.bridge.TunInterface
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

class ClashServiceSimple : VpnService() {
    private val binder = BaseBinder()
    private val notifyID = 1
    private val notifyChannelID = ""

    private var notificationManager: NotificationManager? = null

    private var vpnInterface: ParcelFileDescriptor? = null

    @Volatile private var isConnected = false
    @Volatile private var isStarting = false

    // Native Bridge state. `httpStarted` and `tunStarted` mirror what the
    // clash core's bridge has set up for us; `lock` guards stop/start
    // ordering.
    @Volatile private var httpStarted = false
    @Volatile private var tunStarted = false
    private val lock = Any()

    // Set right before stopVpn() from a user-initiated disconnect, read in
    // onDestroy() to tell a deliberate stop apart from an unexpected service
    // death — only the latter is reported.
    @Volatile private var stoppingByUser = false

    /**
     * Callback Bridge.nativeStartTun needs to `protect()` sockets the core
     * opens, so they bypass the tun instead of being routed back into it.
     * Socket owner uids are not resolved; `-1` is always returned.
     */
    private val tunCallback = object : TunInterface {
        override fun markSocket(fd: Int) {
            try {
                if (!protect(fd)) {
                    Log.w(TAG, "protect(fd=$fd) returned false")
                }
            } catch (e: Exception) {
                Log.w(TAG, "protect(fd=$fd) threw", e)
            }
        }

        override fun querySocketUid(protocol: Int, source: String, target: String): Int = -1
    }

    // Android binds with SERVICE_INTERFACE to reach VpnService's own binder, which delivers onRevoke.
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "ClashService created")

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()
        // NOTE: Bridge load + native controller start happens on the
        // first ACTION_CONNECT.
    }

    override fun onDestroy() {
        Log.d(TAG, "ClashService destroyed")
        // Only report it when we died while believing we were connected;
        // a user-initiated disconnect sets stoppingByUser first so it must
        // NOT be emitted here.
        if (isConnected && !stoppingByUser) {
            ClashErrorEmitter.emit(
                this,
                "SERVICE_DESTROYED_UNEXPECTED",
                "service destroyed while connected"
            )
        }
        stopVpn()
        super.onDestroy()
    }

    override fun onRevoke() {
        Log.w(TAG, "VPN permission revoked")
        ClashErrorEmitter.emit(this, "SERVICE_REVOKED", "VPN permission revoked")
        stopVpn()
        super.onRevoke()
    }

    /**
     * Starts or stops the VPN on a worker thread. Returns START_NOT_STICKY,
     * so the OS does not restart the service after killing it.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        val action = intent?.action
        Log.d(TAG, "onStartCommand: $action")

        when (action) {
            ACTION_CONNECT -> {
                Thread { startVpn() }.start()
            }
            ACTION_DISCONNECT -> {
                stoppingByUser = true
                Thread { stopVpn() }.start()
            }
            else -> Log.w(TAG, "Unknown action: $action")
        }

        return START_NOT_STICKY
    }

    /**
     * Brings up the clash core and the Android TUN. Order matters:
     *
     *   1. `nativeLoad(cfgDir)`      — load config.yaml.
     *   2. `nativeStartHttp(...)`    — start the controller HTTP server.
     *   3. `VpnService.Builder.establish()` — Android opens its own TUN fd.
     *   4. `nativeStartTun(fd, ...)` — hand the fd to the core's userspace
     *                                  gvisor stack.
     *
     * On failure we emit a structured error event via ClashErrorEmitter,
     * each with a distinct code, and stop the service.
     */
    private fun startVpn() {
        stoppingByUser = false
        synchronized(lock) {
            if (isConnected || isStarting) {
                Log.d(TAG, "Already connected or starting, ignoring start")
                return
            }
            isStarting = true
        }

        try {
            // startForeground must fire within 5 seconds of startForegroundService, even when a
            // later step is slow or fails, or the framework terminates us.
            try {
                startForeground(notifyID, buildNotification(false))
            } catch (e: Exception) {
                Log.e(TAG, "startForeground failed", e)
                ClashErrorEmitter.emit(this, "SERVICE_FOREGROUND_FAILED", e.message)
                stopVpn()
                return
            }

            // Step 1: resolve the config dir & load.
            val configDir = resolveConfigPath()
            if (configDir == null) {
                Log.e(TAG, "No config.yaml found; aborting")
                ClashErrorEmitter.emit(
                    this,
                    "SERVICE_CONFIG_MISSING",
                    "no config.yaml in resolveConfigPath candidates",
                )
                stopSelf()
                return
            }
            Log.d(TAG, "Loading config from dir: $configDir")

            val loadDeferred = CompletableDeferred<Unit>()
            Bridge.nativeLoad(loadDeferred, configDir)
            runBlocking { loadDeferred.await() }
            Log.d(TAG, "Config loaded")

            // Step 2: start the controller so the UI's REST calls work.
            synchronized(lock) {
                if (!httpStarted) {
                    val httpAddr = Bridge.nativeStartHttp("")
                    Log.d(TAG, "Controller HTTP listening at: $httpAddr")
                    httpStarted = true
                }
            }

            // Step 3: ask Android for the TUN fd. Android's own VPN
            // dialog must have been accepted by the user before this code
            // runs — VpnService.Builder.establish() returns null otherwise.
            val iface =
                buildVpnInterface()
                    ?: run {
                        Log.e(TAG, "VpnService.Builder.establish() returned null — permission?")
                        ClashErrorEmitter.emit(
                            this,
                            "SERVICE_ESTABLISH_NULL",
                            "VpnService.Builder.establish returned null",
                        )
                        stopSelf()
                        return
                    }
            synchronized(lock) { vpnInterface = iface }

            // Step 4: hand the TUN fd to the core. detachFd() transfers
            // ownership of the fd number out of the PFD object, so closing
            // the PFD in stopVpn() does not close the core's fd; if the core
            // does not take it, it is closed here.
            val tunFd = iface.detachFd()
            try {
                Bridge.nativeStartTun(
                    fd = tunFd,
                    stack = TUN_STACK,
                    address = VPN_ADDRESS,
                    dns = VPN_DNS,
                    portal = VPN_PORTAL,
                    callback = tunCallback,
                )
            } catch (e: Exception) {
                ParcelFileDescriptor.adoptFd(tunFd).close()
                throw e
            }
            synchronized(lock) {
                tunStarted = true
                isConnected = true
            }
            Log.d(TAG, "TUN started with fd=$tunFd stack=$TUN_STACK")

            // The foreground notification now shows "Connected". It is required on API 26+.
            try {
                startForeground(notifyID, buildNotification(true))
            } catch (e: Exception) {
                Log.e(TAG, "startForeground failed", e)
                ClashErrorEmitter.emit(this, "SERVICE_FOREGROUND_FAILED", e.message)
                // VPN is up but we don't own a foreground notification;
                // tear it back down.
                stopVpn()
                return
            }
        } catch (e: Exception) {
            Log.e(TAG, "startVpn failed", e)
            ClashErrorEmitter.emit(this, "SERVICE_START_EXCEPTION", e.message)
            stopVpn()
        } finally {
            isStarting = false
        }
    }

    /**
     * Tear the VPN down: stop the TUN, then the controller HTTP server,
     * then close the interface and leave the foreground.
     *
     * Every step is its own try/catch so one failure doesn't leave the
     * others dangling. Never rethrows.
     */
    private fun stopVpn() {
        Log.d(TAG, "")
        synchronized(lock) {
            if (!isConnected && !tunStarted && !httpStarted) {
                stopSelf()
                return
            }
        }

        try {
            if (tunStarted) {
                Bridge.nativeStopTun()
                tunStarted = false
            }
        } catch (e: Exception) {
            Log.w(TAG, "nativeStopTun failed", e)
            ClashErrorEmitter.emit(this, "SERVICE_STOP_TUN_FAILED", e.message)
        }

        try {
            if (httpStarted) {
                Bridge.nativeStopHttp()
                httpStarted = false
            }
        } catch (e: Exception) {
            Log.w(TAG, "nativeStopHttp failed", e)
            ClashErrorEmitter.emit(this, "SERVICE_STOP_HTTP_FAILED", e.message)
        }

        synchronized(lock) {
            val pfd = vpnInterface
            if (pfd != null) {
                try {
                    pfd.close()
                } catch (e: Exception) {
                    Log.w(TAG, "pfd close", e)
                }
            }
            vpnInterface = null
            isConnected = false
        }

        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
            Log.w(TAG, "stopForeground", e)
        }
        stopSelf()
    }

    /**
     * Builds the TUN interface: MTU [VPN_MTU], a single /30 address,
     * default IPv4 and IPv6 routes, [VPN_DNS] as DNS server, and this
     * app's own traffic excluded from the tunnel.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun buildVpnInterface(): ParcelFileDescriptor? =
        Builder()
            .setSession("NorvoTia VPN")
            .setMtu(VPN_MTU)
            .addAddress(VPN_ADDRESS, 30)
            // Default route: send everything through the tun. The clash
            // core's rule engine decides DIRECT / PROXY / REJECT per-packet
            // rather than Android deciding per-route upfront.
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .addDnsServer(VPN_DNS)
            .addDisallowedApplication(packageName)
            .setBlocking(false)
            .establish()

    /**
     * Resolve the configuration directory Bridge.nativeLoad should open:
     * the parent directory of the first existing config.yaml candidate,
     * or null if none exists.
     */
    private fun resolveConfigPath(): String? {
        val candidates =
            listOf(
                File(filesDir, "clash/config.yaml"),
                File(filesDir, ".config/clash/config.yaml"),
            )
        val hit = candidates.firstOrNull { it.exists() }
        return hit?.parentFile?.absolutePath
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val channel =
            NotificationChannel(
                notifyChannelID,
                "VPN Status",
                NotificationManager.IMPORTANCE_LOW,
            )
        notificationManager?.createNotificationChannel(channel)
    }

    private fun buildNotification(isConnected: Boolean): Notification =
        NotificationCompat
            .Builder(this, notifyChannelID)
            .setContentTitle("NorvoTia VPN")
            .setContentText(if (isConnected) "Connected" else "Disconnected")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(isConnected)
            .build()

    inner class BaseBinder : Binder() {
        fun getService(): ClashServiceSimple = this@ClashServiceSimple
    }

    companion object {
        private const val TAG = "ClashServiceSimple"

        const val ACTION_CONNECT = "com.norvotia.START"
        const val ACTION_DISCONNECT = "com.norvotia.STOP"

        private const val CONTROLLER_ADDR = ""

        // TUN parameters for the Android VpnService path.
        private const val VPN_MTU = 1500
        private const val VPN_ADDRESS = "172.19.0.1"
        private const val VPN_DNS = "172.19.0.2"
        private const val TUN_STACK = "gvisor"
        private const val VPN_PORTAL = "172.19.0.2"
        private const val VPN_GATEWAY = ""
    }
}
