/*
 * Walks once through the app under Robolectric and prints each result instead of asserting it. It
 * parses a config file, connects, then loses the network with the kill switch enabled and consent
 * granted. It starts the queued kill-switch service and reads its notification and tunnel, then
 * taps its stop action and disconnects.
 */
package com.github.fenmevan

import android.net.ConnectivityManager
import com.github.beltevex.OpenVPNApi
import de.blinkt.openvpn.core.ProfileManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService
import java.io.File

// The start (see the README): the user's and the host's part, around the app's own code.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val host = shadowOf(app)
        // Needs the config system property to name a readable file.
        val config = File(System.getProperty("config")).readText()
        val username = System.getProperty("username")
        // Credentials are passed only when username is set, with an empty password by default; a
        // rejected config ends the run.
        val profile = (if (username == null) OpenVPNApi.configParser(config)
        else OpenVPNApi.configParser(config, username, System.getProperty("password", "")))
            ?: return println("The config was rejected")
        println("${app.javaClass.name} parsed: ${profile.run { "$mServerName $mServerPort $mProto $mTlsCipher $mUsername" }}")

        OpenVPNApi.connect(app, "Example", profile)
        println("Connected: ${ProfileManager.getInstance(app).profiles.map { it.mName }} ${app.fileList().toList()} ${host.nextStartedService}")

        // A null prepare result means VPN consent is already given.
        ShadowVpnService.setPrepareResult(null)
        app.getSharedPreferences("APPDATA", 0).edit().putBoolean("isKillSwitchEnabled", true).commit()
        val watchers = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        // Fires every registered network callback as if network 1 were lost.
        watchers.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        val start = host.nextStartedService
        // Robolectric only queues started services, so the captured intent is run by hand with
        // start id 1.
        val service = Robolectric.buildService(BlackholeService::class.java, start).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        val tun = ShadowTunBuilder.config!!
        println("VPN lost, started ${start?.component?.className}: ${notification.extras.getString("android.text")}, ${notification.actions[0].title}")
        println("Tunnel ${tun.addresses} ${tun.routes} without ${tun.disallowedApplications}, isConnected ${BlackholeService.isConnected}")

        // The action's PendingIntent queues another service intent, which is delivered next with
        // start id 2.
        notification.actions[0].actionIntent.send()
        service.withIntent(host.nextStartedService).startCommand(0, 2)
        println("Stopped: ${shadowOf(service.get()).isStoppedBySelf}, watchers ${watchers.size}, tun open ${ShadowTunBuilder.tun!!.fileDescriptor.valid()}")

        OpenVPNApi.disconnect(app, "Example", profile)
        println("Disconnected: ${ProfileManager.getInstance(app).profiles} ${host.nextStoppedService}")
    }
}
