/*
 * Picks one IPv4 address of this machine that other devices on the local network can reach.
 */
package com.zenvibex.quickshare

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/** 找本机的局域网地址：启用、非回环、非虚拟网卡上的 IPv4，私网段优先；没有时 null。 */
object LanAddressFinder {
    fun firstLanAddress(): InetAddress? = runCatching {
        // Any SocketException while listing the interfaces turns the whole result into null.
        NetworkInterface.networkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { it.inetAddresses().toList() }
            .filterIsInstance<Inet4Address>()
            .sortedByDescending { it.isSiteLocalAddress }
            .firstOrNull()
    }.getOrNull()
}
