/*
 * Shows the progress of background product refreshes as a foreground notification while a partial
 * wake lock keeps the CPU awake. onCreate registers the channel, takes the wake lock and starts
 * collecting the refresh manager's per-shop state map on the main thread. Each emission picks one
 * active shop, looks up its name on the IO dispatcher and reposts a single notification under a
 * fixed id. When no shop is running, waiting on a captcha or queued, the service releases the
 * lock, removes the notification and stops itself. Start commands either forward the pause and
 * stop actions or promote the service to the foreground with the last posted notification.
 */
package com.jalvolix.torob.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import com.jalvolix.torob.App
import com.jalvolix.torob.R
import com.jalvolix.torob.domain.refresh.RefreshState
import com.jalvolix.torob.domain.refresh.Step
import com.jalvolix.torob.ui.MainActivity
import com.jalvolix.torob.ui.captcha.CaptchaActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

class RefreshForegroundService : Service() {

    /**
     * Set in onCreate through acquireWakeLock and null before that. It is released both when no
     * job remains active and in onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    // The notification last posted for the refresh state; later start commands keep it in front.
    private var current: Notification? = null
    /**
     * The Main dispatcher keeps notification posting on the main thread. SupervisorJob stops a
     * failing child from cancelling the scope. onDestroy cancels the scope, which ends the state
     * collection.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    companion object {
        // Must match the channel registered in createNotificationChannel, which happens before any
        // notification on it is posted.
        const val CHANNEL_ID = "jalvolix_refresh_channel"
        // startForeground and notify share this id, so each update replaces the same notification
        // instead of adding another.
        const val NOTIFICATION_ID = 1001
        const val ACTION_PAUSE = "com.jalvolix.torob.service.ACTION_PAUSE"
        const val ACTION_STOP = "com.jalvolix.torob.service.ACTION_STOP"

        // startForegroundService requires the service to call startForeground soon afterwards.
        // onStartCommand does this for every intent that carries neither the pause nor the stop
        // action.
        fun start(context: Context) {
            val intent = Intent(context, RefreshForegroundService::class.java)
            context.startForegroundService(intent)
        }

        // Sent through plain startService with ACTION_STOP, so onStartCommand tears the service
        // down rather than promoting it to the foreground.
        fun stop(context: Context) {
            val intent = Intent(context, RefreshForegroundService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        acquireWakeLock()
        // onCreate runs before the first onStartCommand, so the channel exists before
        // startForeground posts on it.
        observeRefreshState()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PAUSE -> {
                // The safe cast means the pause request is silently ignored if the application is
                // not App.
                val app = application as? App
                app?.refreshManager?.pauseAll()
                return START_STICKY
            }
            ACTION_STOP -> {
                stopForegroundService()
                return START_STICKY
            }
        }

        // Initial display; a later start command re-posts the current progress instead.
        val notification = current ?: buildNotification(
            title = "در حال به‌روزرسانی...",
            content = "لطفاً منتظر بمانید",
            progress = 0,
            max = 100,
            indeterminate = false,
            isCaptcha = false
        )

        // From API 29 the three-argument overload declares the data-sync foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // START_STICKY asks the system to recreate the service after it is killed. The redelivered
        // null intent then takes this foreground path.
        return START_STICKY
    }

    private fun observeRefreshState() {
        val app = application as? App ?: return
        serviceScope.launch {
            // collectLatest cancels the block for an older map when a newer one arrives. A
            // notification built from a stale map is therefore not posted after its database
            // lookup finishes.
            app.refreshManager.states.collectLatest { statesMap ->
                // Find the first running, captcha or queued state
                val activeEntry = statesMap.entries.firstOrNull { 
                    // Selection follows the map's iteration order. For example, if shop A is
                    // Queued and shop B is Running, and A is iterated first, the notification
                    // shows A as queued.
                    it.value is RefreshState.Running || 
                    it.value is RefreshState.CaptchaRequired || 
                    it.value is RefreshState.Queued 
                }

                // An empty map also lands here and stops the service.
                if (activeEntry == null) {
                    // Stop running service if no active jobs
                    stopForegroundService()
                    return@collectLatest
                }

                val shopId = activeEntry.key
                val state = activeEntry.value
                
                // Get shop name
                val shop = withContext(Dispatchers.IO) {
                    app.database.shopDao().byId(shopId)
                }
                // Falls back to a generic label when the shop row is missing.
                val shopName = shop?.displayName ?: "فروشگاه"

                when (state) {
                    is RefreshState.Running -> {
                        val stepText = when (state.step) {
                            Step.Idle -> "در حال آماده‌سازی..."
                            Step.Discovering -> "در حال دریافت اطلاعات پایه"
                            Step.FetchingProducts -> "در حال دریافت لیست محصولات (${state.fetchedCount})"
                            // When totalCount is null, fetchedCount becomes the denominator. With
                            // processedCount 12 and fetchedCount 40, the text reads 12 over 40.
                            Step.RankingProducts -> "محصول ${state.processedCount} از ${state.totalCount ?: state.fetchedCount}"
                        }
                        val title = "در حال به‌روزرسانی $shopName"
                        updateNotification(
                            title = title,
                            content = "$stepText (${state.pct}%)",
                            progress = state.pct,
                            max = 100,
                            indeterminate = false,
                            isCaptcha = false
                        )
                    }
                    is RefreshState.CaptchaRequired -> {
                        // Alert user they must solve CAPTCHA
                        updateNotification(
                            title = "⚠️ نیازمند تایید کپچا - $shopName",
                            content = "برای ادامه به‌روزرسانی، کد امنیتی را تایید کنید.",
                            progress = state.pct,
                            max = 100,
                            indeterminate = false,
                            isCaptcha = true
                        )
                    }
                    is RefreshState.Queued -> {
                        // An indeterminate bar ignores the progress value of 0 passed here.
                        updateNotification(
                            title = "به‌روزرسانی $shopName",
                            content = "در صف شروع...",
                            progress = 0,
                            max = 100,
                            indeterminate = true,
                            isCaptcha = false
                        )
                    }
                    else -> {
                        // Other states are filtered out above
                    }
                }
            }
        }
    }

    private fun updateNotification(
        title: String,
        content: String,
        progress: Int,
        max: Int,
        indeterminate: Boolean,
        isCaptcha: Boolean
    ) {
        val notification = buildNotification(title, content, progress, max, indeterminate, isCaptcha)
        // Keeping this lets a later start command re-post the current state instead of the default
        // text.
        current = notification
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun buildNotification(
        title: String,
        content: String,
        progress: Int,
        max: Int,
        indeterminate: Boolean,
        isCaptcha: Boolean
    ): Notification {
        // Intent for opening CaptchaActivity if captcha is required
        val contentIntent = if (isCaptcha) {
            // A captcha tap opens CaptchaActivity in a new task and clears any activities above an
            // existing instance. Otherwise MainActivity opens, reusing the instance already on
            // top.
            Intent(this, CaptchaActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        } else {
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        }
        // Request code 0 serves the content tap. The immutable flag declares the mutability that
        // Android 12 requires for every PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val pauseIntent = Intent(this, RefreshForegroundService::class.java).apply {
            action = ACTION_PAUSE
        }
        // Request code 1 keeps the pause intent apart from the content intent. Tapping it delivers
        // ACTION_PAUSE to onStartCommand, which pauses all jobs through the refresh manager.
        val pausePendingIntent = PendingIntent.getService(
            this, 1, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // On Android 8 and later the channel's low importance governs alerting rather than
        // setPriority. setOnlyAlertOnce keeps frequent progress reposts from alerting again.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.mipmap.ic_launcher) // using standard launcher icon
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(if (isCaptcha) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW)

        // The captcha variant shows no progress bar and offers only the solve action. The other
        // variant shows the progress bar and the pause action.
        if (isCaptcha) {
            builder.setCategory(NotificationCompat.CATEGORY_ALARM)
            // Action for solving captcha directly
            val solveIntent = PendingIntent.getActivity(
                this,
                2,
                Intent(this, CaptchaActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Request code 2 keeps this PendingIntent apart from the content intent.
            builder.addAction(0, "حل کپچا", solveIntent)
        } else {
            builder.setProgress(max, progress, indeterminate)
            builder.addAction(0, "توقف", pausePendingIntent)
        }

        return builder.build()
    }

    private fun createNotificationChannel() {
        val name = "به‌روزرسانی محصولات"
        val descriptionText = "نمایش پیشرفت به‌روزرسانی محصولات و هشدار کپچا در پس‌زمینه"
        // Low importance makes the ongoing progress notification appear without sound.
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    private fun acquireWakeLock() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Jalvolix:RefreshServiceWakeLock")
        // The 30-minute timeout releases the lock on its own even if stopForegroundService is
        // never reached.
        wakeLock?.acquire(30 * 60 * 1000L) // max 30 min
    }

    private fun releaseWakeLock() {
        try {
            // release is called only while the lock is held, so a lock that already timed out or
            // was released is not released a second time.
            if (wakeLock != null && wakeLock!!.isHeld) {
                wakeLock!!.release()
            }
        } catch (e: Exception) {}
    }

    private fun stopForegroundService() {
        releaseWakeLock()
        // STOP_FOREGROUND_REMOVE drops the notification along with the foreground status, and
        // stopSelf then ends the service.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // Cancelling the scope first stops the collection, so no notification is posted once the
        // service is destroyed.
        serviceScope.cancel()
        releaseWakeLock()
        super.onDestroy()
    }
}
