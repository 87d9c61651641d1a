/*
 * Runs a VPN that claims every IPv4 and IPv6 route but never reads its tunnel, so traffic from
 * other apps goes nowhere while it is up. Callers use the companion's start and stop, which send a
 * Command extra to onStartCommand. Start builds the tunnel once and keeps its descriptor in vpn,
 * while the stop command, onRevoke and onDestroy close it. A foreground notification is shown
 * before the tunnel is built, and its action sends the stop command back to this service.
 */
package com.github.fenmevan

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.IOException

class BlackholeService : VpnService() {
    companion object {
        /**
         * startForeground rejects an id of zero, so this value must stay non-zero.
         */
        private const val NOTIFICATION_ID = 0x100001
        private const val EXTRA_COMMAND = "Command"
        private const val TAG = "BlackHole"

        /**
         * Process-wide flag that is true only after establish returned a descriptor. It is cleared
         * in onRevoke and onDestroy.
         */
        var isConnected = false

        /**
         * startForegroundService obliges the service to call startForeground soon after starting.
         * vpnStart does this through showNotification before anything else.
         */
        fun start(context: Context) {
            val intent = Intent(context, BlackholeService::class.java).apply {
                putExtra(EXTRA_COMMAND, Command.start)
            }

            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, BlackholeService::class.java).apply {
                putExtra(EXTRA_COMMAND, Command.stop)
            }

            context.startService(intent)
        }
    }

    private var vpn: ParcelFileDescriptor? = null
    /**
     * Stays empty below Android O, where channels do not exist and the compat builder ignores the
     * id.
     */
    private var ChannelID = ""

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        val ChannelID = "com.github.fenmevan.client"
        val channel = NotificationChannel(
            ChannelID, "Kill Switch",
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.lightColor = Color.BLUE
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        val service = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(channel)
        return ChannelID
    }

    private fun showNotification() {
        val stopIntent = Intent(this.applicationContext, BlackholeService::class.java)
        stopIntent.putExtra(EXTRA_COMMAND, Command.stop)
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code. The
        // intent is immutable because nothing fills it in later.
        val pendingIntent = PendingIntent.getService(
            this,
            0, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
        )
        val notification: Notification = NotificationCompat.Builder(this, this.ChannelID)
            .setContentTitle("Kill Switch")
            .setContentText("Kill Switch has been activated")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setWhen(System.currentTimeMillis())
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(android.R.drawable.ic_delete, "Stop Kill Switch", pendingIntent)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Returns null if establish fails or throws, for example when VPN permission has not been
     * granted. onStartCommand then leaves vpn null, so a later start tries again.
     */
    private fun vpnStart(): ParcelFileDescriptor? {
        showNotification()

        val builder = Builder()
        builder.setSession("Kill Switch")
        // The single-host /32 and /128 addresses give the interface one address per family. The
        // two /0 routes below then capture all IPv4 and IPv6 traffic.
        builder.addAddress("10.1.10.1", 32)
        builder.addAddress("fd00:1:fd00:1:fd00:1:fd00:1", 128)
        builder.addRoute("0.0.0.0", 0)
        builder.addRoute("::", 0)

        // Keep this app itself outside the blocking tunnel
        try {
            // If this fails, the tunnel is built anyway and also captures this app's traffic.
            builder.addDisallowedApplication(packageName)
        } catch (e: Exception) {
        }

        var pfd: ParcelFileDescriptor? = null
        try {
            pfd = builder.establish()
            isConnected = pfd != null
        } catch (t: Throwable) {
        }

        return pfd
    }

    /**
     * Closing the descriptor tears down the interface. An IOException is only logged, and the
     * caller still drops its reference.
     */
    private fun vpnStop(pfd: ParcelFileDescriptor) {
        Log.i(TAG, "Stopping")
        try {
            pfd.close()
        } catch (ex: IOException) {
            Log.e(TAG, "$ex\n${Log.getStackTraceString(ex)}")
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Create")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelID = createNotificationChannel()
        }
    }

    override fun onDestroy() {
        Log.i(TAG, "Destroy")

        if (vpn != null) {
            vpnStop(vpn!!)
            vpn = null
        }

        isConnected = false

        super.onDestroy()
    }

    override fun onRevoke() {
        Log.i(TAG, "Revoke")
        if (vpn != null) {
            vpnStop(vpn!!)
            vpn = null
        }
        isConnected = false
        super.onRevoke()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as when the system restarts a sticky service, is treated as start.
        val command = if (intent != null) intent.getSerializableExtra(EXTRA_COMMAND) as Command else Command.start

        when (command) {
            Command.start -> {
                // The null check makes repeated start commands keep the existing tunnel instead of
                // building a second one.
                if (vpn == null) {
                    vpn = vpnStart()
                }
            }
            Command.stop -> {
                // The watcher is unregistered first because this tunnel is itself a VPN network
                // matching the watcher's request. Its loss could otherwise trigger onLost and
                // start the service again.
                NetworkMonitor.stopWatcher()
                if (vpn != null) {
                    vpnStop(vpn!!)
                    vpn = null
                }
                stopForeground(true)
                stopSelf()
            }
        }

        // START_STICKY lets the system recreate the service after it is killed. It then arrives
        // with the null intent handled above.
        return START_STICKY
    }

    private enum class Command {
        start, stop
    }
}
