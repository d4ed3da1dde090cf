/*
 * Posts a quiet notification that opens MainActivity when tapped. Each enum entry has its own id,
 * so a new post of the same kind replaces the earlier one and does not stack.
 */
package com.brasalin.easysync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.brasalin.easysync.ui.MainActivity

enum class Notifications(val id: Int) {
    MISSING_PERMISSIONS(1),
    TRIAL_EXPIRED(2),
}

fun showNotification(context: Context, title: String, text: String, notificationId: Notifications) {
    val notificationsManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val notificationIntent = Intent(context, MainActivity::class.java)
    // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK makes the activity
    // start in a fresh task.
    notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    // Request code 0 and the same intent on every call give one PendingIntent shared by all
    // notifications.
    val pendingIntent = PendingIntent.getActivity(
        context, 0, notificationIntent,
        PendingIntent.FLAG_IMMUTABLE
    )

    val channelId = context.getString(R.string.notification_channel_id)
    val channel = NotificationChannel(channelId, "Synchronization status", NotificationManager.IMPORTANCE_LOW)
    // Runs on every post; calling it again with the same id does not add a second channel.
    notificationsManager.createNotificationChannel(channel)

    val notificationBuilder = Notification.Builder(context, channelId)
        .setContentTitle(title)
        .setContentText(text)
        .setTicker(title)
        .setSmallIcon(R.drawable.ic_launcher_foreground)
        .setOnlyAlertOnce(true)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)

    // With setOnlyAlertOnce, replacing a shown notification under the same id does not alert
    // again.
    notificationsManager.notify(notificationId.id, notificationBuilder.build())
}
