// Stand-in for the clash core's tun callback interface (outside code that no registry serves).
// See README.md, "Stand-ins".
package com.github.kr328.clash.core.bridge

interface TunInterface {
    fun markSocket(fd: Int)

    fun querySocketUid(protocol: Int, source: String, target: String): Int
}
