package com.norvotia

import com.facebook.react.M_2
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import u3.n_2

/**
 * Registers only CustomDeviceInfoModule, built with the React context it is given.
 */
class CustomDeviceInfoPackage : M_2 {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        val modules: MutableList<NativeModule> = ArrayList()
        modules.add(CustomDeviceInfoModule(reactContext))
        return modules
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return n_2.i()
    }
}
