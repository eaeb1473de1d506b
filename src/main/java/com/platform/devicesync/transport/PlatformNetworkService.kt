package com.platform.devicesync.transport

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import com.platform.devicesync.R
import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.ui.probeSocks
import com.platform.runtime.RuntimeService
import com.platform.runtime.ipc.IpcContract
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/**
 * Foreground service that brings the transport up: it hands the start to [RuntimeService], then
 * waits for the local SOCKS5 proxy and reports readiness ([isReady] and package-local broadcasts).
 */
class PlatformNetworkService : Service() {
    companion object {
        const val ACTION_TRANSPORT_READY = "com.platform.devicesync.transport.ACTION_TRANSPORT_READY"
        const val ACTION_TRANSPORT_FAILED = "com.platform.devicesync.transport.ACTION_TRANSPORT_FAILED"
        const val ACTION_SOCKS_FAILED = "com.platform.devicesync.transport.ACTION_SOCKS_FAILED"
        const val KEY_LAST_ROLLBACK_AT_MS = "flp_last_rollback_at_ms"
        private const val TAG = "PlatformNetworkService"
        private const val CHANNEL_ID = "transport"
        private const val NOTIFICATION_ID = 7201
        private const val SOCKS_WAIT_MS = 15_000L

        @Volatile
        private var ready = false

        fun isReady(): Boolean = ready

        /** The proxy is up when it answers a no-authentication greeting with 05 00. */
        fun socksAnswers(): Boolean = probeSocks(InetSocketAddress(CoreConfig.LOCALHOST, CoreConfig.LOCAL_SOCKS_PORT))
    }

    /**
     * Each start takes a new number. A waiting thread whose number is no longer current ends
     * without setting ready or broadcasting, so only the latest start reports.
     */
    @Volatile private var generation = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title_hotline))
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()
        // This runs before any early return. The service is started with startForegroundService,
        // so it must enter the foreground even when it only reports failure.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // Readiness is cleared on every start, so isReady stays false until this start's probe
        // succeeds.
        ready = false
        val extras = intent?.extras
        if (extras == null) {
            report(ACTION_TRANSPORT_FAILED)
            return START_NOT_STICKY
        }
        // The extras go to RuntimeService unchanged. The wait below depends only on the proxy
        // answering, not on that start.
        startForegroundService(Intent(this, RuntimeService::class.java).setAction(IpcContract.ACTION_START).putExtras(extras))
        val mine = ++generation
        thread(isDaemon = true, name = "transport-ready") {
            // Probes every 200 ms for up to 15 s, about 75 tries. A newer start or onDestroy ends
            // the loop early.
            val deadline = System.currentTimeMillis() + SOCKS_WAIT_MS
            var up = socksAnswers()
            while (!up && System.currentTimeMillis() < deadline && mine == generation) {
                Thread.sleep(200)
                up = socksAnswers()
            }
            if (mine != generation) return@thread
            ready = up
            if (!up) {
                // A failed wait records its time. TransportManager reads this key from the same
                // "hotline" prefs as the last rollback time for the restart policy.
                getSharedPreferences("hotline", Context.MODE_PRIVATE).edit()
                    .putLong(KEY_LAST_ROLLBACK_AT_MS, System.currentTimeMillis()).apply()
            }
            report(if (up) ACTION_TRANSPORT_READY else ACTION_SOCKS_FAILED)
        }
        return START_NOT_STICKY
    }

    private fun report(action: String) {
        Log.i(TAG, "transport $action")
        // setPackage limits the broadcast to receivers in this app.
        sendBroadcast(Intent(action).setPackage(packageName))
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Invalidates any waiting thread, so nothing sets ready or broadcasts after the service is
        // gone.
        generation++
        ready = false
        super.onDestroy()
    }
}
