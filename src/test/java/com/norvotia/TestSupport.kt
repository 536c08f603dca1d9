/*
 * Lets React Native run on the JVM for the tests, through a runner and shadows, and gives helpers
 * that reach the app's native modules and settle their promises. module() builds modules from the
 * host's package list in a fresh bridge context. call() passes a TestPromise and waits for it.
 * waitFor() drives the main looper while worker threads finish, so results posted back to the main
 * thread arrive.
 */
package com.norvotia

import android.os.Looper
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.internal.bytecode.Sandbox

/**
 * React Native's native libraries (.so, Hermes) are the host's side and do not load on the JVM:
 * SoLoader is put in test mode in the sandbox before Robolectric creates MainApplication.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // The sandbox loads its own copy of SoLoader, so test mode has to be set on that copy;
        // setting it on the test's own class would not reach the app.
        sandbox.bootstrappedClass<Any>(SoLoader::class.java).getMethod("setInTestMode").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/** The merged libraries' JNI_OnLoad is native code. */
@Implements(OpenSourceMergedSoMapping::class)
class ShadowOpenSourceMergedSoMapping {
    @Implementation
    fun invokeJniOnload(libraryName: String) {}
}

/** Arguments builds native maps; React Native's JVM-only maps stand in for them. */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()

        @JvmStatic @Implementation
        fun createArray(): WritableArray = JavaOnlyArray()
    }
}

/** A promise as the bridge hands it to a module; await() runs the main looper until it settles. */
class TestPromise : Promise {
    /**
     * Volatile because resolve or reject may run on a worker thread while await polls from the
     * test thread.
     */
    @Volatile var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    /**
     * Waits up to waitFor's ten-second limit and returns this so calls can chain.
     */
    fun await(): TestPromise {
        waitFor { settled }
        return this
    }

    override fun resolve(value: Any?) {
        this.value = value
        settled = true
    }

    /**
     * Every other overload ends here; only code and message are kept, and the throwable and
     * userInfo are dropped.
     */
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        this.code = code
        this.message = message
        settled = true
    }

    override fun reject(code: String, message: String?) = reject(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    /**
     * A throwable alone leaves code null and takes the throwable's message.
     */
    override fun reject(throwable: Throwable) = reject(null, throwable.message, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, throwable.message, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, throwable?.message, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    override fun reject(message: String) = reject(null, message, null, null)
}

/** Runs the main looper until [condition] holds, as the app's worker threads post back to it. */
fun waitFor(condition: () -> Boolean) {
    // Fails with IllegalStateException after ten seconds, so a promise that never settles fails
    // the test instead of hanging it.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Runs every task queued on the main looper, then sleeps briefly so background threads can
        // progress.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun app(): MainApplication = RuntimeEnvironment.getApplication() as MainApplication

@Suppress("UNCHECKED_CAST")
fun reactPackages(): List<ReactPackage> {
    // getPackages is protected, so reflection reads the full list the host builds.
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    return getPackages.invoke(app().reactNativeHost) as List<ReactPackage>
}

/** React Native's context for the bridge, with its message queue threads. */
fun reactContext(): BridgeReactContext =
    BridgeReactContext(app()).apply {
        // Gives the context its JavaScript and native queue threads; the handler rethrows any
        // exception raised on them.
        initializeMessageQueueThreads(
            ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { throw it },
        )
    }

/** Calls a module's method with a promise, as the bridge does, and waits until it settles. */
fun <M : NativeModule> M.call(method: M.(Promise) -> Unit): TestPromise = TestPromise().also { method(it) }.await()

/** The native module that JavaScript reaches under [name], from the app's own package list. */
@Suppress("UNCHECKED_CAST")
fun <T : NativeModule> module(name: String, context: ReactApplicationContext = reactContext()): T =
    reactPackages().filter { it is ClashPackage || it is CustomDeviceInfoPackage }
        .flatMap { it.createNativeModules(context) }
        .first { it.name == name } as T
