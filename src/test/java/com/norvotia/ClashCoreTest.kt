package com.norvotia

import com.facebook.react.bridge.Promise
import com.github.kr328.clash.core.bridge.Bridge
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** startRust, setProxyMode and httpGetViaMixedPort, through ClashModule and the core. */
@RunWith(AppTestRunner::class)
class ClashCoreTest {
    /**
     * source is where the module reads the config; home is the core's copy, and the tests compare
     * the two.
     */
    private val source = File(app().filesDir, ".config/clash")
    private val home = File(app().filesDir, "clash")

    @After
    fun stopController() = Bridge.nativeStopHttp()

    /**
     * Binding port 0 lets the system pick a free port, which is closed at once so the core can
     * bind it.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    private fun writeConfig(text: String) {
        source.mkdirs()
        File(source, "config.yaml").writeText(text)
    }

    private fun configs(): JSONObject = JSONObject(URL("http://127.0.0.1:9090/configs").readText())

    /**
     * Looks the module up by its JavaScript name in a fresh React context, so each call gets a new
     * module instance.
     */
    private fun call(method: ClashModuleSimple.(Promise) -> Unit) = module<ClashModuleSimple>("ClashModule").call(method)

    @Test
    fun startRustSyncsTheConfigAndLoadsTheCore() {
        val mixed = freePort()
        val port = freePort()
        writeConfig("mixed-port: $mixed\nport: $port\nsocks-port: 7991\nexternal-controller: 127.0.0.1:9090\n")
        File(source, "Country.mmdb").writeText("geo")

        assertEquals("127.0.0.1:9090", call { startRust("127.0.0.1:9090", it) }.value)
        assertEquals(File(source, "config.yaml").readText(), File(home, "config.yaml").readText())
        assertEquals("geo", File(home, "Country.mmdb").readText())
        val configs = configs()
        assertEquals(mixed, configs.getInt("mixed-port"))
        assertEquals(port, configs.getInt("port"))
        assertEquals(7991, configs.getInt("socks-port"))

        // A copy in the core's home that is newer than the source is kept.
        File(home, "config.yaml").writeText("mixed-port: $mixed\nexternal-controller: 127.0.0.1:9090\n")
        // Backdates the source by ten seconds so the home copy, which has no port line, is newer.
        // A port of 0 afterwards shows the older source was not copied over it.
        File(source, "config.yaml").setLastModified(File(home, "config.yaml").lastModified() - 10_000)
        call { startRust("127.0.0.1:9090", it) }
        assertEquals(0, configs().getInt("port"))
    }

    @Test
    fun startRustRejectsAMissingOrRefusedConfig() {
        assertEquals("CORE_CONFIG_MISSING", call { startRust("127.0.0.1:9090", it) }.code)

        // turbo is not a mode the core accepts, so the load itself fails.
        writeConfig("mode: turbo\nexternal-controller: 127.0.0.1:9090\n")
        assertEquals("CORE_LOAD_EXCEPTION", call { startRust("127.0.0.1:9090", it) }.code)
    }

    @Test
    fun setProxyModeRewritesTopLevelModeAndReloads() {
        writeConfig("mode: Rule\nexternal-controller: 127.0.0.1:9090\ndns:\n  mode: fake-ip\n")
        call { startRust("127.0.0.1:9090", it) }
        assertEquals("rule", configs().getString("mode"))

        // Spaces and capitals are normalized, so " Global " becomes global. Only the top-level
        // mode line changes; the indented dns mode stays as it is.
        assertEquals(true, call { setProxyMode(" Global ", it) }.value)
        assertEquals(
            "mode: global\nexternal-controller: 127.0.0.1:9090\ndns:\n  mode: fake-ip\n",
            File(source, "config.yaml").readText(),
        )
        assertEquals("global", configs().getString("mode"))

        // A config without a mode line gets one added as its first line.
        writeConfig("external-controller: 127.0.0.1:9090\n")
        call { setProxyMode("direct", it) }
        assertEquals("mode: direct\nexternal-controller: 127.0.0.1:9090\n", File(source, "config.yaml").readText())
        assertEquals("direct", configs().getString("mode"))
    }

    @Test
    fun setProxyModeRejectsAnUnknownModeOrMissingConfig() {
        // The mode is checked before the config is looked for, so turbo fails with INVALID_MODE
        // although no config exists.
        assertEquals("INVALID_MODE", call { setProxyMode("turbo", it) }.code)
        assertEquals("CONFIG_NOT_FOUND", call { setProxyMode("rule", it) }.code)
    }

    @Test
    fun httpGetViaMixedPortFetchesThroughTheCore() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/hello") { exchange ->
            val body = "hello via proxy".toByteArray()
            // A ?fail query answers 503, so a non-success status must reject instead of resolving
            // with the body.
            exchange.sendResponseHeaders(if (exchange.requestURI.query == "fail") 503 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            writeConfig("mixed-port: ${freePort()}\nexternal-controller: 127.0.0.1:9090\n")
            call { startRust("127.0.0.1:9090", it) }
            val url = "http://127.0.0.1:${server.address.port}/hello"

            assertEquals("hello via proxy", call { httpGetViaMixedPort(url, 5000, it) }.value)
            assertEquals("PROXY_FETCH_FAILED", call { httpGetViaMixedPort("$url?fail", 5000, it) }.code)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun httpGetViaMixedPortWithoutControllerQueuesUnknownPorts() {
        ClashErrorEmitter.drain(app())
        // No core and no controller are running, so the module cannot learn the mixed port. It
        // queues CORE_INBOUND_PORT_UNKNOWN and rejects the fetch.
        val result = call { httpGetViaMixedPort("http://127.0.0.1:1/", 1000, it) }

        assertEquals("PROXY_FETCH_FAILED", result.code)
        val queued = ClashErrorEmitter.drain(app())
        assertEquals(1, queued.size())
        assertEquals("CORE_INBOUND_PORT_UNKNOWN", queued.getMap(0).getString("code"))
    }
}
