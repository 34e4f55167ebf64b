// Stand-in for the pop library's PopControlService: a foreground service that shows the pop's notification,
// whose tap opens the pop's feed screen.
package com.zenvitec.buzzad.benefit.pop

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.zenvitec.buzzad.benefit.pop.presentation.PopFeedActivity

abstract class PopControlService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
    }

    override fun onDestroy() {
        isRunning = false
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val popConfig = BuzzAdPop.getInstance().popConfig
        val popId = popConfig.getUnitId()
        startForeground(NOTIFICATION_ID, buildForegroundNotification(popId, popConfig.getPopNotificationConfig(this)))
        return START_NOT_STICKY
    }

    protected open fun buildForegroundNotification(popId: String, config: PopNotificationConfig): Notification {
        createNotificationChannelIfNeeded()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(config.smallIconResId)
            .setContentTitle(getString(R.string.zenvitec_pop_name))
            .setContentIntent(getPopPendingIntent(popId, this))
            .build()
    }

    protected fun getPopPendingIntent(popId: String, context: Context): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            Intent(context, PopFeedActivity::class.java)
                .putExtra(PopFeedActivity.KEY_POP_ID, popId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    protected fun createNotificationChannelIfNeeded() {
        val manager = getSystemService(NotificationManager::class.java)!!
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.zenvitec_pop_name), NotificationManager.IMPORTANCE_LOW),
            )
        }
    }

    companion object {
        const val CHANNEL_ID = "BuzzAdBenefitPop"
        private const val NOTIFICATION_ID = 1001
        internal var isRunning = false
    }
}
