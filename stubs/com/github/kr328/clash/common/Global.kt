// Stand-in for the clash core's Global (outside code that no registry serves): keeps the
// application for the core. See README.md, "Stand-ins".
package com.github.kr328.clash.common

import android.app.Application

object Global {
    lateinit var application: Application
        private set

    fun init(application: Application) {
        this.application = application
    }
}
