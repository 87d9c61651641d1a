/*
 * Tests the app's startup, OpenVPNApi parsing, connecting and disconnecting, and BlackholeService.
 * The service must start only with the flag set and consent given, route all traffic into a tunnel
 * that leaves out the app itself, and close that tunnel on stop, revoke or destroy. Robolectric
 * only queues started services, so the helpers take the queued intent and drive the service
 * lifecycle by hand. ShadowTunBuilder keeps the last tunnel config and descriptor in static fields
 * for the checks.
 */
package com.github.fenmevan

import android.net.ConnectivityManager
import com.github.beltevex.OpenVPNApi
import de.blinkt.openvpn.core.ProfileManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class KillSwitchTest {
    private val config = "remote vpn.example.org 443 tcp"
    private val app = RuntimeEnvironment.getApplication()
    private val host = shadowOf(app)
    /**
     * Read once per test instance; JUnit makes a new instance for each test method.
     */
    private val watchers = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks

    /**
     * commit() writes synchronously, so the callbacks fired next see the new flag.
     */
    private fun loseVpn(enabled: Boolean) {
        app.getSharedPreferences("APPDATA", 0).edit().putBoolean("isKillSwitchEnabled", enabled).commit()
        watchers.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
    }

    /**
     * Started services are only queued, so the service is built from the queued intent and started
     * with id 1.
     */
    private fun startKillSwitch(): ServiceController<BlackholeService> {
        BlackholeService.start(app)
        return Robolectric.buildService(BlackholeService::class.java, host.nextStartedService).create().startCommand(0, 1)
    }

    @Test
    fun appStartsWithWatcher() {
        assertEquals(app, KillSwitch.getContext())
        assertEquals(1, watchers.size)
    }

    @Test
    fun parsesConfigWithAndWithoutCredentials() {
        val profile = OpenVPNApi.configParser(config)!!
        assertEquals("vpn.example.org 443 tcp DEFAULT:@SECLEVEL=0", profile.run { "$mServerName $mServerPort $mProto $mTlsCipher" })
        val withCredentials = OpenVPNApi.configParser(config, "user", "secret")!!
        assertEquals("vpn.example.org user secret", withCredentials.run { "$mServerName $mUsername $mPassword" })
        // A missing remote line and an unclosed block both make the parser throw, which must
        // surface as null.
        assertNull(OpenVPNApi.configParser("dev tun"))
        assertNull(OpenVPNApi.configParser("$config\n<ca>", "user", "secret"))
    }

    @Test
    fun connectThenDisconnect() {
        val profile = OpenVPNApi.configParser(config)!!
        OpenVPNApi.connect(app, "Work", profile)
        assertEquals(listOf("Work"), ProfileManager.getInstance(app).profiles.map { it.mName })
        assertTrue(app.fileList().contains("${profile.uuid}.vp"))
        assertEquals(profile.uuid, host.nextStartedService.getStringExtra("de.blinkt.openvpn.profileUUID"))
        OpenVPNApi.disconnect(app, "Work", profile)
        assertTrue(ProfileManager.getInstance(app).profiles.isEmpty())
        assertEquals(profile.uuid, host.nextStoppedService.getStringExtra("de.blinkt.openvpn.profileUUID"))
    }

    @Test
    fun lostVpnStartsKillSwitchWithFlagAndConsent() {
        loseVpn(true)
        ShadowVpnService.setPrepareResult(null)
        // nextStartedService takes the oldest queued start, so the null check covers both earlier
        // calls: flag on without consent, and consent with the flag off.
        loseVpn(false)
        assertNull(host.nextStartedService)
        loseVpn(true)
        assertEquals(BlackholeService::class.java.name, host.nextStartedService.component!!.className)
    }

    @Test
    fun killSwitchBlocksAllTraffic() {
        val notification = shadowOf(startKillSwitch().get()).lastForegroundNotification
        assertEquals("Kill Switch has been activated", notification.extras.getString("android.text"))
        assertEquals("Stop Kill Switch", notification.actions[0].title)
        val tun = ShadowTunBuilder.config!!
        assertEquals("[10.1.10.1/32, fd00:1:fd00:1:fd00:1:fd00:1/128]", tun.addresses.toString())
        // Default routes for IPv4 and IPv6 send all traffic into the tunnel, while the app itself
        // is left out of it.
        assertEquals("[0.0.0.0/0, 0:0:0:0:0:0:0:0/0]", tun.routes.map { it.destination }.toString())
        assertEquals(listOf(app.packageName), tun.disallowedApplications)
        assertTrue(BlackholeService.isConnected)
    }

    @Test
    fun killSwitchStopsByCallOrNotification() {
        val stops = listOf<(BlackholeService) -> Unit>({ NetworkMonitor.stopKillSwitch(app) },
            { shadowOf(it).lastForegroundNotification.actions[0].actionIntent.send() })
        for (stop in stops) {
            // Each pass needs a registered watcher, since the previous pass's stop leaves none.
            NetworkMonitor.startWatcher()
            val service = startKillSwitch()
            stop(service.get())
            service.withIntent(host.nextStartedService).startCommand(0, 2)
            assertTrue(watchers.isEmpty())
            // An invalid descriptor shows that the service closed the tunnel from the latest
            // establish().
            assertFalse(ShadowTunBuilder.tun!!.fileDescriptor.valid())
            assertTrue(shadowOf(service.get()).isForegroundStopped && shadowOf(service.get()).isStoppedBySelf)
        }
    }

    @Test
    fun revokeAndDestroyCloseTunnel() {
        // Revoking the VPN permission and destroying the service must each close the tunnel and
        // clear isConnected.
        for (end in listOf<(ServiceController<BlackholeService>) -> Unit>({ it.get().onRevoke() }, { it.destroy() })) {
            end(startKillSwitch())
            assertFalse(ShadowTunBuilder.tun!!.fileDescriptor.valid())
            assertFalse(BlackholeService.isConnected)
        }
    }
}
