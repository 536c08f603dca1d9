// Stand-in for the clash core's bridge (outside code that no registry serves). It loads
// config.yaml, serves the RESTful controller's GET /configs and forwards HTTP requests on the
// config's mixed-port and port, straight to their target whatever the mode. The core's userspace
// network stack over the tun is a device side and is not rebuilt: nativeStartTun keeps what it is
// handed. See README.md, "Stand-ins".
package com.github.kr328.clash.core.bridge

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import org.yaml.snakeyaml.Yaml

object Bridge {
    private val MODES = listOf("rule", "global", "direct")

    class Tun(
        val fd: Int,
        val stack: String,
        val address: String,
        val dns: String,
        val portal: String,
        val callback: TunInterface,
    )

    private class Config(
        val mode: String,
        val port: Int,
        val socksPort: Int,
        val mixedPort: Int,
        val externalController: String?,
    )

    private val lock = Any()
    @Volatile private var config: Config? = null
    private var controller: HttpServer? = null
    private var controllerAddress: String? = null
    private val proxies = ArrayList<HttpServer>()

    /** What the last nativeStartTun handed over; null when no tun is running. */
    @Volatile var tun: Tun? = null
        private set

    /**
     * Loads path/config.yaml and applies it: the controller at its external-controller and a
     * proxy on its mixed-port and port, replacing those of the previous load. Completes
     * [completable] exceptionally when the config is missing, unreadable or has an unknown mode.
     */
    fun nativeLoad(completable: CompletableDeferred<Unit>, path: String) {
        try {
            val loaded = readConfig(File(path, "config.yaml"))
            synchronized(lock) {
                config = loaded
                val address = loaded.externalController
                if (address != null && address != controllerAddress) {
                    stopController()
                    startController(address)
                }
                proxies.forEach { it.stop(0) }
                proxies.clear()
                // Only plain HTTP is served on these ports, and socks-port gets no listener,
                // whereas the core accepts HTTP and SOCKS5 on mixed-port and SOCKS5 on socks-port.
                for (port in setOf(loaded.mixedPort, loaded.port)) {
                    if (port > 0) proxies.add(startProxy(port))
                }
            }
            completable.complete(Unit)
        } catch (e: Exception) {
            completable.completeExceptionally(e)
        }
    }

    /**
     * Makes sure the controller is up at [listenAt], or at the loaded config's
     * external-controller when [listenAt] is blank, and returns its address.
     */
    fun nativeStartHttp(listenAt: String): String? {
        synchronized(lock) {
            val address = listenAt.ifBlank { config?.externalController ?: return null }
            if (address != controllerAddress) {
                stopController()
                startController(address)
            }
            return controllerAddress
        }
    }

    fun nativeStopHttp() {
        synchronized(lock) { stopController() }
    }

    fun nativeStartTun(
        fd: Int,
        stack: String,
        address: String,
        dns: String,
        portal: String,
        callback: TunInterface,
    ) {
        tun = Tun(fd, stack, address, dns, portal, callback)
    }

    fun nativeStopTun() {
        tun = null
    }

    private fun readConfig(file: File): Config {
        val yaml = file.reader().use { Yaml().load<Any?>(it) } as? Map<*, *>
            ?: throw IllegalArgumentException("${file.path} is not a YAML map")
        val mode = (yaml["mode"] ?: "rule").toString().lowercase()
        require(mode in MODES) { "unsupported mode: $mode" }
        fun port(key: String): Int = yaml[key]?.toString()?.toIntOrNull() ?: 0
        return Config(
            mode,
            port("port"),
            port("socks-port"),
            port("mixed-port"),
            yaml["external-controller"]?.toString()?.takeIf { it.isNotBlank() },
        )
    }

    private fun startController(address: String) {
        val host = address.substringBeforeLast(':', "")
        val port = address.substringAfterLast(':').toInt()
        val bindTo = if (host.isEmpty()) InetSocketAddress(port) else InetSocketAddress(host, port)
        val server = HttpServer.create(bindTo, 0)
        // Any method on /configs gets this JSON, so a PATCH changes nothing, whereas the core's
        // controller applies a PATCH /configs body; the core's other endpoints, such as /proxies,
        // are not served here.
        server.createContext("/configs") { exchange ->
            val current = config
            val body = JSONObject()
                .put("port", current?.port ?: 0)
                .put("socks-port", current?.socksPort ?: 0)
                .put("mixed-port", current?.mixedPort ?: 0)
                .put("mode", current?.mode ?: "rule")
            exchange.responseHeaders.add("Content-Type", "application/json")
            respond(exchange, 200, body.toString().toByteArray())
        }
        server.start()
        controller = server
        controllerAddress = address
    }

    private fun stopController() {
        controller?.stop(0)
        controller = null
        controllerAddress = null
    }

    private fun startProxy(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> forward(exchange) }
        server.start()
        return server
    }

    /** Sends a proxied request (its URI in absolute form) on to its target and relays the answer. */
    private fun forward(exchange: HttpExchange) {
        try {
            // Only the method and URI go out: request headers and body are dropped, and only
            // status and body come back, whereas the core relays the full request and response. A
            // CONNECT request has no URL form, so HTTPS gets a 502 instead of a tunnel.
            val conn = exchange.requestURI.toURL().openConnection(Proxy.NO_PROXY) as HttpURLConnection
            conn.requestMethod = exchange.requestMethod
            conn.instanceFollowRedirects = false
            val code = conn.responseCode
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            val body = stream?.use { it.readBytes() } ?: ByteArray(0)
            conn.disconnect()
            respond(exchange, code, body)
        } catch (e: Exception) {
            respond(exchange, 502, (e.message ?: "proxy error").toByteArray())
        }
    }

    private fun respond(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
