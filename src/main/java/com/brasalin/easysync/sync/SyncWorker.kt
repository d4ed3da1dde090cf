/*
 * Runs the two-way sync as WorkManager work, either once through syncNow or on a schedule through
 * schedulePeriodicSync. doWork stops with a notification and a failed result when the trial is
 * over or a permission is missing; otherwise it runs sync under a process-wide Mutex. sync
 * compares three views of every path: the local tree, the recursive server listing and the rows
 * saved after the last sync. It walks them in sorted order, copies, deletes or records a conflict
 * per path, updates each row, reports progress, and finally saves a SyncReport.
 */
package com.brasalin.easysync.sync

import android.content.Context
import android.os.Environment
import androidx.work.*
import com.brasalin.easysync.*
import com.brasalin.easysync.R
import com.brasalin.easysync.dav.*
import com.brasalin.easysync.db.File
import com.brasalin.easysync.settings.*
import kotlinx.coroutines.sync.*
import java.util.concurrent.TimeUnit

const val SYNC_NOW = "sync_now"
const val SYNC_PERIODIC = "sync_periodic"
/**
 * Keys of the progress data: files found locally at the start, files finished, and file paths
 * still to visit.
 */
const val TOTAL = "total"
const val DONE = "done"
const val REMAINING = "remaining"

fun syncNow(context: Context) {
    val request = OneTimeWorkRequestBuilder<SyncWorker>().addTag(SYNC_NOW).build()
    // KEEP drops a new Sync now request while one with this name is still pending or running.
    WorkManager.getInstance(context).enqueueUniqueWork(SYNC_NOW, ExistingWorkPolicy.KEEP, request)
}

/** Enqueues the periodic sync, or updates its interval and constraints from [settings]. */
fun schedulePeriodicSync(context: Context, settings: Settings = loadSettings(context)) {
    // The second argument is requiresCharging, so turning syncOnBattery off makes the work wait
    // for charging; syncOnCellular chooses any network over unmetered only.
    val constraints = Constraints(if (settings.syncOnCellular) NetworkType.CONNECTED else NetworkType.UNMETERED, !settings.syncOnBattery)
    // The initial delay equals the interval, so the first periodic run comes one full interval
    // after scheduling.
    val request = PeriodicWorkRequestBuilder<SyncWorker>(settings.syncIntervalMinutes, TimeUnit.MINUTES)
        .setInitialDelay(settings.syncIntervalMinutes, TimeUnit.MINUTES)
        .setConstraints(constraints)
        .build()
    // UPDATE keeps already-enqueued work and applies the new interval and constraints to it.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(SYNC_PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, request)
}

/** Two-way sync between the external storage root and Settings.url + davPath. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        if (MyApp.isTrialExpired(applicationContext)) {
            return stop(R.string.notification_trial_over_title, R.string.notification_trial_over_text, Notifications.TRIAL_EXPIRED)
        }
        if (!permissionsGranted(applicationContext)) {
            return stop(R.string.notification_missing_permissions_title, R.string.notification_missing_permissions_text, Notifications.MISSING_PERMISSIONS)
        }
        // doWork returns success even when paths failed; those failures are in the saved
        // SyncReport.
        lock.withLock { sync() }
        return Result.success()
    }

    private fun stop(title: Int, text: Int, notification: Notifications): Result {
        showNotification(applicationContext, applicationContext.getString(title), applicationContext.getString(text), notification)
        return Result.failure()
    }

    private suspend fun sync() {
        val settings = loadSettings(applicationContext)
        val dao = (applicationContext as MyApp).database.fileDao()
        val root = Environment.getExternalStorageDirectory()
        val errors = mutableListOf<SyncError>()
        // An exclusion is trimmed of slashes and matches the path itself or anything under it.
        // Example: "/private" matches "private" and "private/mine.txt" but not "privateer".
        fun excluded(path: String) = settings.pathExclusions.any { it.trim('/').let { e -> path == e || path.startsWith("$e/") } }
        // onEnter prunes excluded folders so their contents are never walked; the filter drops the
        // root and excluded entries, and keys are paths relative to the root.
        fun scan() = root.walkTopDown().onEnter { it == root || !excluded(it.relativeTo(root).path) }
            .filter { it != root && !excluded(it.relativeTo(root).path) }.associateBy { it.relativeTo(root).path }
        var done = 0
        // Errors outside the per-path loop, such as a failed connection or listing, are recorded
        // under "/".
        try {
            val dav = DavClient(settings)
            val local = scan()
            val remote = mutableMapOf<String, DavEntry>()
            // Lists depth first with one Depth 1 PROPFIND per folder, skipping excluded entries
            // and never descending into them.
            fun listRemote(path: String) {
                for (entry in dav.propfind(path, "1").filter { !excluded(it.path) }) {
                    remote[entry.path] = entry
                    if (entry.isCollection) listRemote(entry.path)
                }
            }
            listRemote("")
            val rows = dao.getAll().associateBy { it.path }
            // Sorted, a folder comes before what it holds.
            val paths = (local.keys + remote.keys + rows.keys).filter { !excluded(it) }.sorted()
            val total = local.values.count { it.isFile }
            // Local state wins, then the server's, then the saved row; every path comes from one
            // of these three maps.
            fun isDir(path: String) = local[path]?.isDirectory ?: remote[path]?.isCollection ?: rows[path]!!.isCollection
            var remaining = paths.count { !isDir(it) }
            // Paths deleted on either side during this run, so rows below them are only dropped.
            val gone = mutableListOf<String>()

            // A folder's row keeps zeros and a null etag; a file's row keeps its current modified
            // time and size, which later runs compare against.
            fun put(path: String, file: java.io.File, etag: String?) {
                dao.put(if (file.isDirectory) File(path, 0, 0, null, true) else File(path, file.lastModified(), file.length(), etag))
                if (file.isFile) done++
            }

            fun upload(path: String, file: java.io.File) {
                if (file.isDirectory) dav.mkcol(path) else dav.put(path, file)
                // After a PUT, a Depth 0 PROPFIND fetches the server's new ETag, so the next run
                // does not take the upload for a remote change.
                put(path, file, if (file.isFile) dav.propfind(path, "0").first().etag else null)
            }

            fun download(path: String, entry: DavEntry) {
                val file = java.io.File(root, path)
                if (entry.isCollection) file.mkdirs() else dav.get(path, file.apply { parentFile!!.mkdirs() })
                // Runs after the write, so the row holds the modified time and size of the
                // downloaded file.
                put(path, file, entry.etag)
            }

            for (path in paths) {
                val l = local[path]
                val r = remote[path]
                val row = rows[path]
                val dir = isDir(path)
                try {
                    // Folders only count as changed when new.
                    val localChanged = l != null && (row == null || !dir && (l.lastModified() != row.localModified || l.length() != row.localSize))
                    val remoteChanged = r != null && (row == null || !dir && r.etag != row.remoteEtag)
                    when {
                        // Example: once "docs" is deleted, the row for "docs/b.txt" is just
                        // dropped. A path missing on both sides loses its row too.
                        gone.any { path.startsWith("$it/") } || l == null && r == null -> row?.let(dao::delete)
                        // The path was synced before and is now missing on one side while
                        // unchanged on the other, so the deletion is carried over. A folder with a
                        // row never counts as changed, so deleting it on one side removes it and
                        // everything in it on the other.
                        row != null && (l == null && !remoteChanged || r == null && !localChanged) -> {
                            if (l == null) dav.delete(path) else l.deleteRecursively()
                            gone += path
                            dao.delete(row)
                        }
                        // Reached when the path is new on the server, or changed there after a
                        // local delete; either way the server copy is fetched.
                        l == null -> download(path, r!!)
                        r == null -> upload(path, l)
                        // A folder present on both sides only needs its row.
                        dir -> put(path, l, null)
                        localChanged && remoteChanged -> when (settings.conflictStrategy) {
                            ConflictStrategy.KEEP_LOCAL -> upload(path, l)
                            ConflictStrategy.KEEP_REMOTE -> download(path, r)
                            ConflictStrategy.IGNORE -> errors += SyncError(path, "Changed on both sides")
                        }
                        localChanged -> upload(path, l)
                        remoteChanged -> download(path, r)
                        else -> done++
                    }
                } catch (e: Exception) {
                    // A failure on one path is recorded and the loop goes on with the next path.
                    errors += SyncError(path, e.message ?: e.toString())
                }
                // Progress is sent only after file paths, with remaining decremented first.
                if (!dir) setProgress(workDataOf(TOTAL to total, DONE to done, REMAINING to --remaining))
            }
        } catch (e: Exception) {
            errors += SyncError("/", e.message ?: e.toString())
        }
        // The report's total is a fresh local count taken after the sync, and the report is saved
        // even when the run failed early.
        SyncReport(scan().values.count { it.isFile }, done, errors).save(applicationContext)
    }

    /**
     * Kept in the companion, so every SyncWorker in the process shares one Mutex.
     */
    private companion object {
        // The periodic sync and Sync now never run at once.
        val lock = Mutex()
    }
}
