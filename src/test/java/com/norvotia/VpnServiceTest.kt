/*
 * Drives ClashServiceSimple through start commands under a shadowed VpnService.Builder. The tests
 * check what the service asks of the tun, what it hands to the core's Bridge, and which errors it
 * queues. ShadowVpnBuilder keeps its settings and records in companion fields shared by all tests,
 * so resetTun clears them before each test and the controller on 9090 is stopped after. start()
 * polls the foreground notification until its text reads Connected.
 */
package com.norvotia

import android.app.Notification
import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import com.github.kr328.clash.core.bridge.Bridge
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The tun device: VpnService.Builder cannot parse addresses on the JVM and opens no tun. This
 * checks and records what the service asks for and hands back a descriptor whose fd is [TUN_FD].
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * The builder being shadowed; each setter returns it so chained builder calls keep working.
     */
    @RealObject private lateinit var builder: VpnService.Builder

    companion object {
        const val TUN_FD = 42
        /**
         * false makes establish return null, which drives the service's failure path.
         */
        var establishes = true
        /**
         * Holds the first establish until a second caller arrives, to show whether two close
         * starts both establish.
         */
        var awaitSecond = false
        val establishing = AtomicInteger()
        var mtu = 0
        val asked = ArrayList<String>()
    }

    private fun numeric(address: String): String {
        // Rejects empty strings and characters other than letters, digits, dots and colons.
        // hostAddress then gives the full form, so the IPv6 zero address is recorded as
        // 0:0:0:0:0:0:0:0.
        require(address.isNotEmpty() && address.all { it.isLetterOrDigit() || it in ".:" }) { "bad address '$address'" }
        return InetAddress.getByName(address).hostAddress!!
    }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = builder.also { Companion.mtu = mtu }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { asked.add("address ${numeric(address)}/$prefixLength") }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { asked.add("route ${numeric(address)}/$prefixLength") }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { asked.add("dns ${numeric(address)}") }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder =
        builder.also { asked.add("disallowed $packageName") }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (!establishes) return null
        // With awaitSecond the first start waits here for a second one that got past the service's check.
        val until = System.currentTimeMillis() + 1000
        if (establishing.incrementAndGet() == 1 && awaitSecond) {
            while (establishing.get() == 1 && System.currentTimeMillis() < until) Thread.sleep(10)
        }
        // A real read-only temporary file backs the descriptor, so ParcelFileDescriptor wraps a
        // valid fd.
        val file = File.createTempFile("tun", null)
        return object : ParcelFileDescriptor(ParcelFileDescriptor.open(file, MODE_READ_ONLY)) {
            // detachFd answers TUN_FD, so the test can see that this descriptor's number reached
            // the core.
            override fun detachFd(): Int = TUN_FD
        }
    }
}

/** ClashServiceSimple's START, STOP, revoke and death. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class VpnServiceTest {
    @Before
    fun resetTun() {
        ShadowVpnBuilder.establishes = true
        ShadowVpnBuilder.awaitSecond = false
        ShadowVpnBuilder.establishing.set(0)
        ShadowVpnBuilder.asked.clear()
    }

    @After
    fun stopController() = Bridge.nativeStopHttp()

    private fun writeConfig() {
        // Writes a free mixed-port straight into the core's home, not the source directory.
        val mixed = ServerSocket(0).use { it.localPort }
        File(app().filesDir, "clash").mkdirs()
        File(app().filesDir, "clash/config.yaml").writeText("mixed-port: $mixed\nexternal-controller: 127.0.0.1:9090\n")
    }

    /**
     * Without a controller a new service is built and created; startCommand delivers the intent
     * with flags 0 and start id 1.
     */
    private fun send(action: String, controller: ServiceController<ClashServiceSimple>? = null) =
        (controller ?: Robolectric.buildService(ClashServiceSimple::class.java).create())
            .withIntent(Intent(action)).startCommand(0, 1)

    private fun start(): ServiceController<ClashServiceSimple> {
        writeConfig()
        val controller = send(ClashServiceSimple.ACTION_CONNECT)
        waitFor { connected(controller.get()) }
        return controller
    }

    private fun connected(service: ClashServiceSimple) =
        shadowOf(service).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "Connected"

    private fun queuedCodes(): List<String?> {
        val queue = ClashErrorEmitter.drain(app())
        return (0 until queue.size()).map { queue.getMap(it).getString("code") }
    }

    @Test
    fun startLoadsTheCoreAndHandsItTheTun() {
        start()

        assertTrue(URL("http://127.0.0.1:9090/configs").readText().contains("mixed-port"))
        assertEquals(1500, ShadowVpnBuilder.mtu)
        // The expected requests are a /30 address, routes covering all IPv4 and IPv6 traffic, one
        // DNS server, and the app's own package kept out of the tunnel.
        assertEquals(
            listOf("address 172.19.0.1/30", "route 0.0.0.0/0", "route 0:0:0:0:0:0:0:0/0", "dns 172.19.0.2", "disallowed com.norvotia"),
            ShadowVpnBuilder.asked,
        )
        val tun = Bridge.tun!!
        assertEquals(ShadowVpnBuilder.TUN_FD, tun.fd)
        // The tun given to the core uses the gvisor stack, with dns and portal on the same
        // address.
        assertEquals(listOf("gvisor", "172.19.0.1", "172.19.0.2", "172.19.0.2"), listOf(tun.stack, tun.address, tun.dns, tun.portal))
        assertEquals(emptyList<String>(), queuedCodes())
    }

    @Test
    fun twoConnectsCloseTogetherStartOnce() {
        writeConfig()
        // The second connect arrives while the first is held in establish; a single establish call
        // shows the second was turned away.
        ShadowVpnBuilder.awaitSecond = true
        val controller = send(ClashServiceSimple.ACTION_CONNECT)
        send(ClashServiceSimple.ACTION_CONNECT, controller)
        waitFor { connected(controller.get()) }
        assertEquals(1, ShadowVpnBuilder.establishing.get())
    }

    @Test
    fun startWithoutConfigOrTunReportsAndStops() {
        val noConfig = send(ClashServiceSimple.ACTION_CONNECT).get()
        waitFor { shadowOf(noConfig).isStoppedBySelf }
        assertEquals(listOf("SERVICE_CONFIG_MISSING"), queuedCodes())
        // It went foreground before failing, as a start through startForegroundService must.
        assertNotNull(shadowOf(noConfig).lastForegroundNotification)

        writeConfig()
        ShadowVpnBuilder.establishes = false
        val noTun = send(ClashServiceSimple.ACTION_CONNECT).get()
        waitFor { shadowOf(noTun).isStoppedBySelf }
        assertEquals(listOf("SERVICE_ESTABLISH_NULL"), queuedCodes())
        assertNull(Bridge.tun)
    }

    @Test
    fun stopTearsEverythingDownWithoutReport() {
        val controller = start()
        send(ClashServiceSimple.ACTION_DISCONNECT, controller)
        waitFor { shadowOf(controller.get()).isForegroundStopped }

        assertNull(Bridge.tun)
        // The controller has been shut down, so its port refuses the connection.
        assertThrows(IOException::class.java) { URL("http://127.0.0.1:9090/configs").readText() }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // Destroying after a requested stop queues nothing, unlike the destroy further down.
        controller.destroy()
        assertEquals(emptyList<String>(), queuedCodes())
    }

    @Test
    fun revokeAndUnexpectedDeathAreReported() {
        // Android revokes consent through the binder that VpnService gives it for its interface.
        val vpn = start().get().onBind(Intent(VpnService.SERVICE_INTERFACE))!!
        // VpnService's binder treats LAST_CALL_TRANSACTION as the revoke call, so this runs the
        // service's onRevoke.
        vpn.transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), null, 0)
        assertEquals(listOf("SERVICE_REVOKED"), queuedCodes())

        // A running service destroyed with no disconnect first is the unexpected case.
        start().destroy()
        assertEquals(listOf("SERVICE_DESTROYED_UNEXPECTED"), queuedCodes())
    }
}
