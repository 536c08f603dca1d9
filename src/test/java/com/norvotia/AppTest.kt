/*
 * Checks app start-up under Robolectric. The application registers itself in Global, and its React
 * host lists the expected packages and settings. An uncaught crash is queued for JavaScript and
 * also passed to the handler that was set before. MainActivity shows the React root with an
 * orientation chosen by screen size. All tests share one MainApplication through app(), so the
 * error queue is drained before entries are counted.
 */
package com.norvotia

import android.content.pm.ActivityInfo
import android.view.ViewGroup
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactRootView
import com.facebook.react.shell.MainReactPackage
import com.github.kr328.clash.common.Global
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class AppTest {
    @Test
    fun appStartsWithItsReactHostAndPackages() {
        val app = app()
        // Global.application must be the very instance Robolectric created.
        assertSame(app, Global.application)

        val packages = reactPackages()
        // Order matters: packages[1] and packages[2] below rely on ClashPackage and
        // CustomDeviceInfoPackage following MainReactPackage.
        assertEquals(
            listOf(MainReactPackage::class, ClashPackage::class, CustomDeviceInfoPackage::class),
            packages.map { it::class },
        )
        val context = reactContext()
        assertEquals(listOf("ClashModule"), packages[1].createNativeModules(context).map { it.name })
        assertEquals(listOf("CustomDeviceInfo"), packages[2].createNativeModules(context).map { it.name })

        val host = app.reactNativeHost
        // getJSMainModuleName is protected on ReactNativeHost, so reflection with forced access
        // reads it.
        val mainModule = ReactNativeHost::class.java.getDeclaredMethod("getJSMainModuleName")
            .apply { isAccessible = true }
        assertEquals("index", mainModule.invoke(host))
        assertFalse(host.useDeveloperSupport)
    }

    @Test
    fun uncaughtExceptionIsQueuedAndHandedOn() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = ArrayList<Throwable>()
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
            // onCreate runs again after the recording handler is installed, so the handler it
            // installs finds that one as the previous default to hand crashes on to.
            app().onCreate()
            ClashErrorEmitter.drain(app())

            // 300 characters and 50 nested frames go past the expected limits. The message is cut
            // to 200 characters followed by " @" and the thread name, and the detail to 1500
            // characters.
            val crash = IllegalStateException("x".repeat(300))
            fun deep(depth: Int): Unit = if (depth == 0) throw crash else deep(depth - 1)
            val thread = Thread({ deep(50) }, "worker")
            thread.start()
            thread.join()

            assertEquals(listOf<Throwable>(crash), handedOn)
            val drained = ClashErrorEmitter.drain(app())
            assertEquals(1, drained.size())
            val queued = drained.getMap(0)
            assertEquals("NATIVE_CRASH", queued.getString("code"))
            assertEquals(
                "java.lang.IllegalStateException: ${"x".repeat(200)} @worker",
                queued.getString("message"),
            )
            assertEquals(1500, queued.getString("detail")!!.length)
        } finally {
            // Restores the process-wide handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun mainScreenShowsReactRootInPortraitOnAPhone() {
        // Started as Android's launcher starts it: the manifest's MAIN/LAUNCHER activity.
        val launch = app().packageManager.getLaunchIntentForPackage(app().packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
        assertEquals("NorvoTia", root.jsModuleName)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun mainScreenTurnsSensorLandscapeOnATablet() {
        // A smallest width of 600dp with a 960 by 600 dp screen is a landscape tablet, so sensor
        // landscape is expected instead of portrait.
        RuntimeEnvironment.setQualifiers("sw600dp-w960dp-h600dp")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    }
}
