package id.valviria.ai.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import id.valviria.ai.R

/**
 * Layanan latar depan (foreground) yang menjaga proses tetap hidup selama AI menjawab atau model
 * diunduh/dipasang, dengan notifikasi berisi label kegiatan. [set] menyalakan dan mematikannya.
 */
class KeepAliveService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val label = intent?.getStringExtra(EXTRA_LABEL).orEmpty()
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from API 26 (the app's minimum); creating one again only updates its name.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Proses latar", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(label)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        // A second start while running only replaces the notification text with the new label.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
        // Not restarted after the process dies: the work it guarded died with it.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "keep_alive"
        private const val NOTIFICATION_ID = 1001
        private const val EXTRA_LABEL = "label"

        /** [on] true: jalankan layanan dengan notifikasi [label]; false: hentikan. */
        fun set(context: Context, on: Boolean, label: String) {
            val intent = Intent(context, KeepAliveService::class.java)
            if (on) {
                ContextCompat.startForegroundService(context, intent.putExtra(EXTRA_LABEL, label))
            } else {
                // Stopping a service that is not running does nothing.
                context.stopService(intent)
            }
        }
    }
}
