/*
 * Robolectric tests that drive the activities and view models and run real syncs against an
 * embedded Tomcat WebdavServlet. The local side is the emulated external storage root, and the
 * remote side is davDir/sync, which davPath "/sync" points at. Helpers grant permissions through
 * shadows, wait in real time for background threads, and run Sync now until its work finishes.
 * Every test gets fresh WorkManager and view-model singletons and a server that is stopped
 * afterwards.
 */
package com.brasalin.easysync

import android.Manifest
import android.app.*
import android.database.sqlite.SQLiteDatabase
import android.os.*
import android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
import android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.*
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.work.*
import androidx.work.impl.WorkManagerImpl
import com.brasalin.easysync.db.AppDatabaseFactory
import com.brasalin.easysync.db.File as FileRow
import com.brasalin.easysync.settings.*
import com.brasalin.easysync.sync.*
import com.brasalin.easysync.ui.*
import kotlinx.coroutines.*
import org.apache.catalina.servlets.WebdavServlet
import org.apache.catalina.startup.Tomcat
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication as app
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Temporary folder served as the WebDAV root; each test instance gets its own.
     */
    private val davDir = Files.createTempDirectory("dav").toFile()
    /** A real WebDAV server on 127.0.0.1 that serves [davDir]. */
    private val tomcat = Tomcat().apply {
        setBaseDir(Files.createTempDirectory("tomcat").toString())
        // Port 0 lets the system pick a free port, read back below from the connector.
        setPort(0)
        // Reading connector creates the default connector, so start has something to listen on.
        connector
        val context = addContext("", davDir.path)
        // readonly false allows PUT, DELETE and MKCOL; listings true allows folder listings.
        Tomcat.addServlet(context, "dav", WebdavServlet()).apply { addInitParameter("readonly", "false"); addInitParameter("listings", "true") }
        context.addServletMappingDecoded("/*", "dav")
        start()
        // Turning caching off after start lets the server see files the tests write straight into
        // davDir.
        context.resources.isCachingAllowed = false
    }
    private val url = "http://127.0.0.1:${tomcat.connector.localPort}"
    private val local = Environment.getExternalStorageDirectory()
    private val remote = File(davDir, "sync")

    @Before fun setUp() {
        // Robolectric keeps statics between tests: each test starts its own WorkManager and view models.
        WorkManagerImpl.setDelegate(null)
        // Reflection clears the cached singletons, so the next getInstance builds new ones for
        // this test.
        for ((type, field) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", AndroidViewModelFactory::class.java to "_instance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        local.mkdirs()
        remote.mkdirs()
    }

    @After fun tearDown() = tomcat.stop()

    /**
     * Files access is set through the app-op behind all-files access, and battery optimization is
     * set either way. Passing notifications false only skips granting, so an earlier grant stays.
     */
    private fun grant(files: Boolean = true, notifications: Boolean = true, doze: Boolean = true) = with(app()) {
        val mode = if (files) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
        shadowOf(getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, applicationInfo.uid, packageName, mode)
        if (notifications) shadowOf(this).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(packageName, doze)
    }

    /** Waits in real time, not the test clock's, for what a background thread brings. */
    private fun await(condition: () -> Boolean) {
        // A 10 second deadline, checked against the wall clock.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(20)
            // Lets Compose recompose after each pause, so new state shows before the next check.
            compose.waitForIdle()
        }
    }

    private fun awaitText(text: String) = await { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads isFinishing on the activity's thread.
     */
    private fun finishing(scenario: ActivityScenario<*>): Boolean {
        var finishing = false
        scenario.onActivity { finishing = it.isFinishing }
        return finishing
    }

    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * single fails unless exactly one work item exists under that unique name.
     */
    private fun work(name: String) = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(name).get().single()

    private fun saveDavPath(path: String) {
        compose.onNodeWithText("Remote folder").performTextReplacement(path)
        click("Save")
    }

    /** Sync now, run to its end. */
    private fun sync(strategy: ConflictStrategy = ConflictStrategy.IGNORE, exclusions: Set<String> = emptySet()): WorkInfo.State {
        // Stores the server URL, davPath "/sync", strategy and exclusions before queueing Sync
        // now.
        saveSettings(app(), Settings(url, "/sync", conflictStrategy = strategy, pathExclusions = exclusions))
        syncNow(app())
        while (!work(SYNC_NOW).state.isFinished) {
            // Idling the main looper lets WorkManager's main-thread steps run while the worker
            // works on its own thread.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return work(SYNC_NOW).state
    }

    private fun write(root: File, path: String, text: String) = File(root, path).apply { parentFile!!.mkdirs() }.writeText(text)

    /**
     * Maps each relative path to its text, or to "/" for a folder, so whole trees can be compared
     * with one assertEquals.
     */
    private fun tree(root: File) = root.walkTopDown().filter { it != root }
        .associate { it.relativeTo(root).path to if (it.isDirectory) "/" else it.readText() }

    @Test fun launcherIntentOpensHomeAndSchedulesSync() {
        ActivityScenario.launch<MainActivity>(app().packageManager.getLaunchIntentForPackage(app().packageName)!!).use {
            listOf("EasySync", "Server not configured", "Start first sync").forEach(::shows)
            // Opening the home screen has enqueued the periodic sync.
            assertEquals(WorkInfo.State.ENQUEUED, work(SYNC_PERIODIC).state)
        }
    }

    @Test fun homePermissionsLineFollowsTheCheck() {
        // Notifications are withheld first, so the home screen reports missing permissions; after
        // granting and recreating, it reports them granted.
        grant(notifications = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            listOf("Permissions missing", "Fix").forEach(::shows)
            grant()
            it.recreate()
            shows("Permissions granted")
        }
    }

    /**
     * The first switch turns cellular sync on and the second turns battery sync off. The stored
     * JSON must then hold both values and the strategy, and the periodic work must carry the new
     * network and charging constraints.
     */
    @Test fun syncSettingsScreenSavesAndShowsThem() {
        val scenario = ActivityScenario.launch(SyncSettingsActivity::class.java)
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        click("Keep the server file")
        scenario.recreate()
        compose.onAllNodes(isToggleable())[0].assertIsOn()
        compose.onAllNodes(isToggleable())[1].assertIsOff()
        compose.onNodeWithText("Keep the server file").assertIsSelected()
        val json = File(app().filesDir, "settings.json").readText()
        assertTrue(json, """"syncOnCellular":true""" in json && """"syncOnBattery":false""" in json && "KEEP_REMOTE" in json)
        assertEquals(NetworkType.CONNECTED, work(SYNC_PERIODIC).constraints.requiredNetworkType)
        assertTrue(work(SYNC_PERIODIC).constraints.requiresCharging())
        scenario.close()
    }

    @Test fun storedJsonLackingKeysReadsDefaults() {
        // "removed" is an unknown key and is ignored; every key not given takes its default.
        File(app().filesDir, "settings.json").writeText("""{"url":"u","syncOnBattery":false,"removed":1}""")
        assertEquals(Settings(url = "u", syncOnBattery = false), loadSettings(app()))
    }

    /**
     * "/missing" fails the PROPFIND and "/full" holds a.txt, so neither save stores anything until
     * "Save anyway".
     */
    @Test fun davSettingsSaveOnlyAFolderThatLists() {
        write(davDir, "full/a.txt", "a")
        val scenario = ActivityScenario.launch(DavSettingsActivity::class.java)
        lateinit var viewModel: DavSettingsViewModel
        scenario.onActivity { viewModel = ViewModelProvider(it)[DavSettingsViewModel::class.java] }
        // Waits for the row count, which decides whether the non-empty warning appears.
        await { viewModel.uiState.value.hasFilesSynced == false }
        compose.onNodeWithText("URL").performTextInput(url)
        saveDavPath("/missing")
        // The failure message starts with the method name, so PROPFIND appears on screen.
        awaitText("PROPFIND")
        assertEquals(Settings(), loadSettings(app()))
        saveDavPath("/full")
        awaitText("The folder is not empty")
        assertEquals(Settings(), loadSettings(app()))
        click("Save anyway")
        await { finishing(scenario) }
        scenario.close()
        assertEquals(Settings(url, "/full"), loadSettings(app()))
    }

    @Test fun emptyFolderSavesAndHomeShowsConnection() {
        val scenario = ActivityScenario.launch(DavSettingsActivity::class.java)
        compose.onNodeWithText("URL").performTextInput(url)
        saveDavPath("/sync")
        await { finishing(scenario) }
        scenario.close()
        assertEquals("/sync", loadSettings(app()).davPath)
        ActivityScenario.launch(MainActivity::class.java).use {
            awaitText("Server connected")
            // With the server stopped, the home screen shows it as not connected once recreated.
            tomcat.stop()
            it.recreate()
            awaitText("Server not connected")
        }
    }

    /**
     * "private" ends up on both sides only because each side wrote a file into it; its excluded
     * contents stay where they were written. The folder "empty", which exists only on the server,
     * must appear locally as well.
     */
    @Test fun syncsNewChangedAndDeletedOnBothSides() {
        grant()
        write(local, "a.txt", "local a")
        write(local, "docs/b.txt", "b")
        write(local, "private/mine.txt", "mine")
        write(remote, "r.txt", "remote r")
        write(remote, "photos/p.jpg", "p")
        write(remote, "private/theirs.txt", "theirs")
        File(remote, "empty").mkdir()
        assertEquals(WorkInfo.State.SUCCEEDED, sync(exclusions = setOf("/private")))
        val both = mapOf("a.txt" to "local a", "docs" to "/", "docs/b.txt" to "b", "r.txt" to "remote r", "photos" to "/", "photos/p.jpg" to "p", "empty" to "/", "private" to "/")
        assertEquals(both + ("private/mine.txt" to "mine"), tree(local))
        assertEquals(both + ("private/theirs.txt" to "theirs"), tree(remote))

        // Second round: a local edit and a remote edit are each copied across, and a deletion on
        // each side removes the file on the other, while "docs" and "photos" remain.
        write(local, "a.txt", "local a, changed")
        File(local, "docs/b.txt").delete()
        write(remote, "r.txt", "remote r, changed")
        File(remote, "photos/p.jpg").delete()
        sync(exclusions = setOf("/private"))
        val changed = both - "docs/b.txt" - "photos/p.jpg" + mapOf("a.txt" to "local a, changed", "r.txt" to "remote r, changed")
        assertEquals(changed + ("private/mine.txt" to "mine"), tree(local))
        assertEquals(changed + ("private/theirs.txt" to "theirs"), tree(remote))
    }

    /**
     * After a first sync of c.txt, both sides change before each run. KEEP_LOCAL and KEEP_REMOTE
     * must leave the chosen text on both sides; IGNORE leaves both copies as they are and records
     * c.txt as an error.
     */
    @Test fun changeOnBothSidesFollowsTheStrategy() {
        grant()
        write(local, "c.txt", "c")
        sync()
        for ((strategy, expected) in listOf(ConflictStrategy.KEEP_LOCAL to "local 1", ConflictStrategy.KEEP_REMOTE to "remote 22")) {
            write(local, "c.txt", "local 1")
            write(remote, "c.txt", "remote 22")
            sync(strategy)
            assertEquals(expected, File(local, "c.txt").readText())
            assertEquals(expected, File(remote, "c.txt").readText())
        }
        write(local, "c.txt", "local 333")
        write(remote, "c.txt", "remote 4444")
        sync(ConflictStrategy.IGNORE)
        assertEquals("local 333", File(local, "c.txt").readText())
        assertEquals("remote 4444", File(remote, "c.txt").readText())
        assertEquals(listOf("c.txt"), SyncReport.load(app()).errors.map { it.path })
    }

    @Test fun recordedErrorsShowOnTheirScreenAndHome() {
        // A saved report with one error must show its path on the error screen and an error line
        // on the home screen.
        SyncReport(1, 0, listOf(SyncError("c.txt", "Changed on both sides"))).save(app())
        ActivityScenario.launch(SyncErrorsActivity::class.java).use { shows("c.txt") }
        ActivityScenario.launch(MainActivity::class.java).use { shows("Sync errors") }
    }

    @Test fun version1DatabaseKeepsItsRows() {
        // Builds a version 1 database by hand, without is_collection, so opening it through
        // AppDatabaseFactory must carry the row over with isCollection false.
        SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("easysync.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE File (path TEXT NOT NULL, local_modified INTEGER NOT NULL, local_size INTEGER NOT NULL, remote_etag TEXT, PRIMARY KEY(path))")
            it.execSQL("INSERT INTO File VALUES ('a.txt', 1, 2, 'e')")
            it.version = 1
        }
        // Room refuses the main thread.
        val rows = runBlocking(Dispatchers.IO) { AppDatabaseFactory.build(app()).fileDao().getAll() }
        assertEquals(listOf(FileRow("a.txt", 1, 2, "e", false)), rows)
    }

    @Test fun permissionsScreenAsksForEachMissingOne() {
        // Nothing is granted, so all three buttons show, and each must start the matching settings
        // screen or runtime request.
        grant(files = false, notifications = false, doze = false)
        ActivityScenario.launch(PermissionsActivity::class.java).use { scenario ->
            click("Allow all files")
            assertEquals(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(app()).nextStartedActivity.action)
            click("Allow background")
            assertEquals(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app()).nextStartedActivity.action)
            click("Allow notifications")
            scenario.onActivity { assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions) }
            // Files and notifications are now granted, so after recreate only the background row
            // remains.
            grant(doze = false)
            scenario.recreate()
            compose.onNodeWithText("Notifications").assertDoesNotExist()
            shows("Sync in the background")
            click("Next")
            // Next finishes the screen even with a permission still missing.
            assertTrue(finishing(scenario))
        }
    }

    @Test fun syncWithoutPermissionsNotifiesAndSyncsNothing() {
        // Without files access the worker must fail, post the missing-permissions notification and
        // leave the server folder empty.
        grant(files = false)
        write(local, "a.txt", "a")
        assertEquals(WorkInfo.State.FAILED, sync())
        val notification = shadowOf(app().getSystemService(NotificationManager::class.java)).getNotification(Notifications.MISSING_PERMISSIONS.id)
        assertEquals("Permissions missing", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(emptyList<File>(), remote.listFiles()!!.toList())
    }
}
