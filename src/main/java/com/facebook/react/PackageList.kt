/*
 * Supplies the host's package list; every read of packages builds a new list holding one new
 * MainReactPackage.
 */
package com.facebook.react

import com.facebook.react.shell.MainReactPackage

/**
 * The package list that React Native's autolinking writes for the app. No JS library with native
 * code is linked, so React Native's own MainReactPackage is the only entry.
 */
class PackageList(reactNativeHost: ReactNativeHost) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
