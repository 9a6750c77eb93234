/*
 * Swaps a dnsjava Lookup's resolver for one built from the active network's link properties, so it
 * must be called before the lookup runs.
 */
package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/**
 * Points the lookup at the DNS servers of the device's active network, over TCP,
 * since dnsjava can't find them by itself on Android. Where the network names none,
 * the resolver already set on the lookup stays.
 */
fun Lookup.prepare(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network, return early and leave the resolver untouched.
    val network = connectivityManager.activeNetwork ?: return
    val dnsServers = connectivityManager.getLinkProperties(network)?.dnsServers.orEmpty()
    if (dnsServers.isNotEmpty()) {
        // ExtendedResolver combines one SimpleResolver per listed server, and each of them is
        // forced onto TCP.
        setResolver(ExtendedResolver(dnsServers.map { SimpleResolver(it).apply { setTCP(true) } }))
    }
}
