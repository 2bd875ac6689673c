/*
 * Posts notifications that open MainActivity when tapped, on either a high-importance or a
 * default-importance channel. Creating an instance registers both channels, so it can post right
 * away. showNotification checks the runtime permission, builds one shared PendingIntent and the
 * notification, then posts it under an ID taken from a per-instance counter. Nothing is posted
 * when permission is missing.
 */
package com.belmevik.magicadminpro.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.belmevik.magicadminpro.BuildConfig
import com.belmevik.magicadminpro.MainActivity
import com.belmevik.magicadminpro.R
import java.util.concurrent.atomic.AtomicInteger

class NativeNotificationHelper(private val context: Context) {

    companion object {
        const val CHANNEL_GENERAL = "magic_radius_general_alerts"
        const val CHANNEL_IMPORTANT = "magic_radius_important_alerts"
    }

    /**
     * Each post takes the next value, so the first ID is 2001 and later posts do not replace
     * earlier ones. A separate instance has its own counter and starts again at 2001.
     */
    private val notifIdGen = AtomicInteger(2000)

    // نشيد إعداد قنوات التنبيهات فوراً عند تهيئة الكلاس
    init {
        ensureChannels()
    }

    private fun ensureChannels() {
        // Channels exist only from API 26; below that, the builder's setPriority sets how
        // prominent the alert is. Creating a channel ID that already exists keeps any settings the
        // user changed, so running this on every construction does not reset them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        val importantChannel = NotificationChannel(
            CHANNEL_IMPORTANT,
            "تنبيهات هامة (Magic Admin Pro)",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "تنبيهات فورية لحالة الاشتراك، الأجهزة، والتذاكر"
            enableVibration(true)
        }
        
        val generalChannel = NotificationChannel(
            CHANNEL_GENERAL,
            "إشعارات عامة (Magic Admin Pro)",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "تحديثات النظام والعمليات"
        }
        
        nm.createNotificationChannel(importantChannel)
        nm.createNotificationChannel(generalChannel)
    }

    fun hasNotificationPermission(): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions report
        // true without checking.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    fun showNotification(title: String, body: String, highPriority: Boolean = true) {
        // Without permission this returns quietly, and the caller gets no sign that nothing was
        // shown.
        if (!hasNotificationPermission()) return
        
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
            // stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Every notification uses request code 0 with the same intent, so all of them share one
        // PendingIntent that UPDATE_CURRENT refreshes. IMMUTABLE is required when targeting API 31
        // or later.
        val pendingIntent = PendingIntent.getActivity(
            context, 
            0, 
            intent, 
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // highPriority picks both the channel, used on API 26+, and the builder priority, used
        // below it, so the two stay in step.
        val channelId = if (highPriority) CHANNEL_IMPORTANT else CHANNEL_GENERAL
        
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title.ifBlank { BuildConfig.APP_DISPLAY_NAME })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(if (highPriority) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            
        try {
            NotificationManagerCompat.from(context).notify(notifIdGen.incrementAndGet(), builder.build())
        } catch (e: SecurityException) {
            // Ignore if permission is missing
        }
    }
}
