/*
 * Exposes the app's native code to React Native. Each createNativeModules call builds a new
 * ClashModuleSimple on the given context, and the package adds no native views.
 */
package com.norvotia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers only ClashModuleSimple, which JavaScript reaches as "ClashModule".
 */
class ClashPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // A new list and module are made per call, so each React context gets its own module
        // instance.
        val modules: MutableList<NativeModule> = ArrayList()
        modules.add(ClashModuleSimple(reactContext))
        return modules
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
