/*
 * Application subclass that builds the app database lazily, gives WorkManager its configuration
 * and offers trial-period checks. Remaining days are whole days since first install taken off the
 * trial length, never below zero, and expiry only counts while isTrial returns true.
 */
package com.brasalin.easysync

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import com.brasalin.easysync.db.AppDatabaseFactory
import kotlin.math.floor
import kotlin.math.max

class MyApp : Application(), Configuration.Provider {
    /**
     * Built on first access and then reused for the rest of the process.
     */
    val database by lazy { AppDatabaseFactory.build(this) }

    // WorkManager starts on first use with this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    companion object {
        fun getTrialRemainingDays(context: Context): Int {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val installedMs: Long = packageInfo.firstInstallTime
            val installedDiffMs: Long = System.currentTimeMillis() - installedMs
            // The divisor is the milliseconds in a day as a Float, and floor drops part-days: 36
            // hours gives 1.5, which becomes 1.
            val installedDiffDays = floor(installedDiffMs / (1000 * 60 * 60 * 24f))
            // Clamped at zero: after 45 days, 30 - 45 = -15 becomes 0.
            return max(0, TRIAL_DURATION_DAYS - installedDiffDays.toInt())
        }

        fun isTrialExpired(context: Context): Boolean {
            // The && short-circuits, so the package lookup runs only when isTrial is true.
            return isTrial() && getTrialRemainingDays(context) == 0
        }

        fun isTrial(): Boolean {
            // Replace with `true` to compile a trial version
            return false
        }
    }
}
