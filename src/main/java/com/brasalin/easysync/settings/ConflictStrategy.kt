package com.brasalin.easysync.settings

/** What the sync does with a file changed on both sides since the last sync. */
enum class ConflictStrategy {
    /**
     * Leaves both copies as they are and records a SyncError for the path.
     */
    IGNORE,
    KEEP_LOCAL,
    KEEP_REMOTE,
}
