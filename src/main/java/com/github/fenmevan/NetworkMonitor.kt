/*
 * Watches VPN networks and, when one is lost, brings up BlackholeService if the kill switch
 * preference is on and VPN permission is already held. A single callback object is shared by
 * startWatcher and stopWatcher, so unregistering passes the same instance that was registered.
 */
package com.github.fenmevan

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.util.Log

object NetworkMonitor {

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Log.d("Connectivity Monitor", "VPN Available $network")
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            Log.d("Connectivity Monitor", "VPN LOST $network")
            startBlackHole(KillSwitch.getContext())
        }
    }
    private const val SHARED_PREFERENCES_NAME = "APPDATA"

    private fun startBlackHole(context: Context) {
        val sharedPreferences = context.getSharedPreferences(
            SHARED_PREFERENCES_NAME,
            Context.MODE_PRIVATE
        )
        // Defaults to false, so nothing starts until the preference has been written as true.
        // prepare returning null means consent already exists; otherwise the service is not
        // started from this callback.
        val isKillSwitchEnabled = sharedPreferences.getBoolean("isKillSwitchEnabled", false)
        if (isKillSwitchEnabled && VpnService.prepare(context) == null) {
            BlackholeService.start(context)
        }
    }

    fun startWatcher() {
        Log.d(this.javaClass.toString(), "Starting Watcher")
        val connectivityManager = KillSwitch.getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Default requests carry NOT_VPN, so that capability is removed and the VPN transport
        // added, matching VPN networks only.
        val networkRequest = NetworkRequest.Builder()
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .build()

        connectivityManager.registerNetworkCallback(
            networkRequest,
            networkCallback
        )
    }

    /**
     * Stops the watcher before the black hole so the service's own teardown cannot reach onLost
     * and restart it.
     */
    fun stopKillSwitch(context: Context){
        stopWatcher()
        BlackholeService.stop(context)
    }

    fun stopWatcher() {
        try {
            val connectivityManager = KillSwitch.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Throws if the callback is not registered. That and any other failure is ignored, so
            // repeated calls do nothing further.
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (ignored: Exception) {

        }
    }

}
