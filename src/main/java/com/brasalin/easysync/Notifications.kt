package com.brasalin.easysync

/**
 * Each id is passed to NotificationManager.notify, so ids must stay distinct or one notification
 * replaces the other.
 */
enum class Notifications(val id: Int) {
    MISSING_PERMISSIONS(1),
    TRIAL_EXPIRED(2),
}
