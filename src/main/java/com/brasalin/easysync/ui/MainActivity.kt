/*
 * Draws the app's home screen and keeps it in step with the background sync workers and the DAV
 * server. MainActivity owns the Compose state for DAV status, permissions and trial, refreshes it
 * in onResume, and observes the SYNC_NOW and SYNC_PERIODIC work. Each time that data changes it
 * passes plain values into Main. Main turns them into status links, a three-row counter table and
 * a sync button. The value -1 means "unknown" all the way through and is shown as a dash by
 * formatCounter.
 */
package com.brasalin.easysync.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.IntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.brasalin.easysync.MyApp
import com.brasalin.easysync.R
import com.brasalin.easysync.dav.DavClient
import com.brasalin.easysync.permissionsGranted
import com.brasalin.easysync.settings.loadSettings
import com.brasalin.easysync.sync.*
import com.brasalin.easysync.ui.components.PrimaryTextLarge
import com.brasalin.easysync.ui.components.StatusTitle
import com.brasalin.easysync.ui.components.StatusTitleClickable
import com.brasalin.easysync.ui.components.StdText
import com.brasalin.easysync.ui.components.Title
import com.brasalin.easysync.ui.theme.ThemeSurface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.round

/**
 * Renders a counter for the stats table: the sentinel -1 becomes "-", and any other value,
 * including 0 or other negatives, is printed as is.
 */
fun formatCounter(number: Int): String {
    return if (number == -1) {
        "-"
    } else {
        number.toString()
    }
}

/**
 * Stateless home-screen layout: every value comes in as a parameter, and the only outputs are the
 * onSyncNow callback and the activities it starts itself. Each counter may be -1 for unknown. The
 * State parameters are read inside, so changes to the activity's state objects recompose this
 * screen.
 */
@Composable
private fun Main(
    onSyncNow: () -> Unit,
    workState: WorkInfo.State?,
    done: Int,
    total: Int,
    remaining: Int,
    isDavConfigured: State<Boolean>,
    isDavLoading: State<Boolean>,
    isDavConnected: State<Boolean>,
    isTrial: State<Boolean>,
    permissionsGranted: State<Boolean>,
    trialDaysLeft: IntState,
    syncErrors: Int
) {
    val context = LocalContext.current
    // A null work state means no SYNC_NOW work was found, which is treated as the first launch: it
    // shows the hint link and the alternate button label.
    val isInitialStart = when (workState) {
        null -> true
        else -> false
    }

    // The button is disabled only while work is RUNNING; enqueued, blocked, finished or absent
    // work all allow a new sync.
    val canSync = when (workState) {
        WorkInfo.State.RUNNING -> false
        else -> true
    }

    val scope = rememberCoroutineScope()
    // Kept across recompositions so a snackbar already showing is not lost when counters update.
    val snackbarHostState = remember { SnackbarHostState() }

    val modifier = Modifier
        .fillMaxSize()
        .padding(16.dp)

    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Title(stringResource(id = R.string.flavored_app_name))

        // The click lambdas are remembered per context so recomposition doesn't rebuild them; the
        // Int argument that StatusTitleClickable passes is ignored.
        val openDavSettings = remember(context) {
            { _: Int ->
                val intent = Intent(context, DavSettingsActivity::class.java)
                context.startActivity(intent)
            }
        }
        val openDavSettingsTitle = stringResource(id = R.string.dav_settings_title)
        // Order matters: "not configured" wins over everything, and "loading" wins over the
        // connected flag. A stale connected value from an earlier resume is therefore hidden while
        // a new check runs.
        if (!isDavConfigured.value) {
            StatusTitleClickable(
                title = stringResource(id = R.string.home_dav_status_not_configured),
                action = openDavSettingsTitle,
                icon = Icons.Default.Settings,
                color = Color.Gray,
                onClick = openDavSettings
            )
        } else if (isDavLoading.value) {
            StatusTitleClickable(
                title = stringResource(id = R.string.home_dav_status_loading),
                action = openDavSettingsTitle,
                icon = Icons.Default.Schedule,
                color = Color.Gray,
                onClick = openDavSettings
            )
        } else if (isDavConnected.value) {
            StatusTitleClickable(
                title = stringResource(id = R.string.home_dav_status_connected),
                action = openDavSettingsTitle,
                icon = Icons.Default.CheckCircle,
                color = Color.Green,
                onClick = openDavSettings
            )
        } else {
            StatusTitleClickable(
                title = stringResource(id = R.string.home_dav_status_not_connected),
                action = openDavSettingsTitle,
                icon = Icons.Default.Cancel,
                color = Color.Red,
                onClick = openDavSettings
            )
        }

        if (permissionsGranted.value) {
            StatusTitle(
                title = stringResource(id = R.string.home_permissions_granted),
                icon = Icons.Default.CheckCircle,
                color = Color.Green
            )
        } else {
            val openPermissions = remember(context) {
                { _: Int ->
                    val intent = Intent(context, PermissionsActivity::class.java)
                    context.startActivity(intent)
                }
            }
            StatusTitleClickable(
                title = stringResource(id = R.string.home_permissions_missing),
                action = stringResource(id = R.string.home_permissions_action_fix),
                icon = Icons.Default.Warning,
                color = Color.Yellow,
                onClick = openPermissions
            )
        }

        val openSyncSettings = remember(context) {
            { _: Int ->
                val intent = Intent(context, SyncSettingsActivity::class.java)
                context.startActivity(intent)
            }
        }
        StatusTitleClickable(
            title = null,
            action = stringResource(id = R.string.sync_settings_title),
            icon = Icons.Default.Settings,
            color = Color.Gray,
            onClick = openSyncSettings
        )

        // Shown only before any SYNC_NOW work exists; tapping it starts the same sync as the main
        // button but shows no snackbar.
        if (isInitialStart) {
            val onClickSync = { _: Int ->
                onSyncNow()
            }
            StatusTitleClickable(
                title = null,
                action = stringResource(id = R.string.home_action_sync_now_initial_start_hint),
                icon = Icons.Default.Info,
                color = Color.Yellow,
                onClick = onClickSync
            )
        }

        val onClickAbout = remember(context) {
            { _: Int ->
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://project.example/easysync#easysync")
                context.startActivity(intent)
            }
        }
        StatusTitleClickable(
            title = null,
            action = stringResource(id = R.string.about),
            icon = Icons.AutoMirrored.Filled.Help,
            color = Color.Gray,
            onClick = onClickAbout
        )

        // Sync errors link
        if (syncErrors > 0) {
            // The link is composed only when the report holds at least one error, so the
            // remembered lambda exists only in that branch.
            val openErrors = remember(context) {
                { _: Int ->
                    val intent = Intent(context, SyncErrorsActivity::class.java)
                    context.startActivity(intent)
                }
            }
            StatusTitleClickable(
                title = null,
                action = stringResource(id = R.string.sync_errors_activity_title),
                icon = Icons.Default.Warning,
                color = Color.Yellow,
                onClick = openErrors
            )
        }

        if (isTrial.value) {
            // Zero days left gets its own "trial over" text, so the plural resource is only used
            // for counts of at least one, or for negatives, which go through the plural branch as
            // well.
            val title = if (trialDaysLeft.intValue == 0) {
                stringResource(id = R.string.home_trial_over)
            } else {
                pluralStringResource(
                    id = R.plurals.home_trial_days_left,
                    count = trialDaysLeft.intValue,
                    trialDaysLeft.intValue
                )
            }

            // Tries the store app's market: URI first. If no activity handles that scheme,
            // startActivity throws ActivityNotFoundException and the same page is opened as an
            // https link instead.
            val onClickTrial = remember(context) {
                { _: Int ->
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.easysync"))
                        context.startActivity(intent)
                    } catch (anfe: ActivityNotFoundException) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.easysync"))
                        context.startActivity(intent)
                    }
                }
            }

            StatusTitleClickable(null, title, Icons.Default.Info, Color.Gray, onClickTrial)
        }

        Spacer(Modifier.height(16.dp))

        // Rounded share of done over total, e.g. done 1, total 3 gives 33. With no usable total
        // but done 0 it shows 0%. Otherwise, such as done -1, the result is -1 and shows as "-".
        val percentSync = if (total > 0 && done >= 0) {
            round(done * 100.0/total).toInt()
        } else if (done == 0) {
            0
        } else {
            -1
        }

        // Share of the known files that are no longer remaining
        val knownFiles = max(total, max(done, remaining))
        // knownFiles takes the largest count so the share stays within 0..100 even if remaining
        // exceeds total. Example: total 8, done 0, remaining 4 gives knownFiles 8 and (8 - 4) *
        // 100 / 8 = 50. An unknown remaining of -1 stays -1 and shows "-".
        val percentFiles = if (remaining == -1) {
            -1
        } else {
            round((knownFiles - remaining) * 100.0 / knownFiles).toInt()
        }

        // Two side-by-side columns form a table: the left holds right-aligned numbers, the right
        // holds their labels.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier
                .padding(1.dp)
                .fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.End
            ) {
                // Every row in both columns is fixed at 32dp, which keeps each number level with
                // its label; a row's height must match the one beside it.
                Row(modifier = Modifier
                    .height(32.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PrimaryTextLarge(formatCounter(total))
                }
                Row(modifier = Modifier
                    .height(32.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PrimaryTextLarge(formatCounter(percentSync) + "%")
                }
                Row(modifier = Modifier
                    .height(32.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A remaining count of 0 is what the activity passes when nothing is running,
                    // so this row shows fixed text in place of a percentage. This also keeps the
                    // 0/0 division above off the screen.
                    if (remaining == 0) {
                        PrimaryTextLarge(stringResource(id = R.string.home_files_not_running_prefix))
                    } else {
                        PrimaryTextLarge(formatCounter(percentFiles) + "%")
                    }
                }
            }
            Column(modifier = Modifier
                .padding(1.dp)
                .fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Row(modifier = Modifier
                    .height(32.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    StdText(stringResource(id = R.string.home_files_local))
                }
                Row(modifier = Modifier
                    .height(32.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    StdText(stringResource(id = R.string.home_files_synced))
                }
                Row(modifier = Modifier
                    .height(32.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (remaining == 0) {
                        StdText(stringResource(id = R.string.home_sync_running))
                    } else {
                        StdText(stringResource(id = R.string.home_sync_syncing))
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The snackbar runs in its own coroutine because showSnackbar suspends until it is
            // dismissed; onSyncNow is called right away and is not held up by it.
            val onClickSync = {
                scope.launch{showSyncStartedSnackbar(snackbarHostState)}
                onSyncNow()
            }
            // The label switches between the first-start and normal wording, using the same
            // null-work-state test as the hint link.
            Button(onClick = onClickSync, enabled = canSync) {
                val syncNowText = when(isInitialStart) {
                    true -> R.string.home_action_sync_now_initial_start
                    else -> R.string.home_action_sync_now
                }
                Text(stringResource(syncNowText), style = MaterialTheme.typography.labelLarge)
            }
        }

        // Placed last in the scrolling column, so the snackbar appears below the button.
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                SnackbarHost(snackbarHostState)
            }
        }
    }
}

/**
 * Preview with no work and nothing configured; total 8 and remaining 4 give "8", "0%" and "50%".
 */
@Preview(showBackground = true)
@Composable
private fun MainPreview() {
    ThemeSurface {
        Main(
            onSyncNow = {},
            workState = null,
            done = 0,
            total = 8,
            remaining = 4,
            isDavConfigured = mutableStateOf(false),
            isDavLoading = mutableStateOf(false),
            isDavConnected = mutableStateOf(false),
            isTrial = mutableStateOf(false),
            permissionsGranted = mutableStateOf(false),
            trialDaysLeft = mutableIntStateOf(0),
            syncErrors = 0,
        )
    }
}

/**
 * Preview of the all-unknown state: every -1 counter renders as "-", and 30 trial days goes
 * through the plural resource.
 */
@Preview(showBackground = true)
@Composable
private fun MainPreviewTrial() {
    ThemeSurface {
        Main(
            onSyncNow = {},
            workState = null,
            done = -1,
            total = -1,
            remaining = -1,
            isDavConfigured = mutableStateOf(false),
            isDavLoading = mutableStateOf(false),
            isDavConnected = mutableStateOf(false),
            isTrial = mutableStateOf(true),
            permissionsGranted = mutableStateOf(false),
            trialDaysLeft = mutableIntStateOf(30),
            syncErrors = 0,
        )
    }
}

/**
 * Suspends for as long as the snackbar is on screen, so callers launch it and do not await it.
 */
suspend fun showSyncStartedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Sync started", duration = SnackbarDuration.Short)
}

/**
 * Holds the screen's mutable state as fields, so the values outlive recompositions. They are
 * written from onResume and its coroutine and read by Main through the State interfaces.
 */
class MainActivity : ComponentActivity() {
    private val isDavConfigured = mutableStateOf(false)
    private val isDavLoading = mutableStateOf(false)
    private val isDavConnected = mutableStateOf(false)
    /**
     * Read once when the activity is constructed; unlike the other fields, it is not refreshed in
     * onResume.
     */
    private val isTrial = mutableStateOf(MyApp.isTrial())
    private val permissionsGranted = mutableStateOf(false)
    private val trialDaysLeft = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every onCreate, which includes each recreation of the activity.
        schedulePeriodicSync(this)
        // Watches the manual and periodic work together, so the screen reflects whichever one is
        // running.
        val query = WorkQuery.fromUniqueWorkNames(listOf(SYNC_NOW, SYNC_PERIODIC))
        val workInfos = WorkManager.getInstance(this).getWorkInfosFlow(query)
        setContent {
            ThemeSurface {
                // Starts as an empty list, so until the first emission there is no running work
                // and no SYNC_NOW entry. The screen briefly shows its first-start state.
                val infos by workInfos.collectAsState(emptyList())
                // A finished run leaves its counts and errors in the report; progress alone doesn't change it.
                val report = remember(infos.map { it.state }) { SyncReport.load(this) }
                // Progress is read only from running work; with several entries, the first RUNNING
                // one is used.
                val running = infos.firstOrNull { it.state == WorkInfo.State.RUNNING }
                val progress = running?.progress
                // While work runs, its progress data supplies the counters, with -1 for any key
                // not yet reported. Otherwise done and total come from the saved report and
                // remaining is 0, which selects the "not running" labels. The work state prefers
                // the running entry and falls back to any entry tagged SYNC_NOW.
                Main(
                    onSyncNow = { syncNow(this) },
                    workState = running?.state ?: infos.firstOrNull { SYNC_NOW in it.tags }?.state,
                    done = progress?.getInt(DONE, -1) ?: report.done,
                    total = progress?.getInt(TOTAL, -1) ?: report.total,
                    remaining = progress?.getInt(REMAINING, -1) ?: 0,
                    isDavConfigured = isDavConfigured,
                    isDavLoading = isDavLoading,
                    isDavConnected = isDavConnected,
                    isTrial = isTrial,
                    permissionsGranted = permissionsGranted,
                    trialDaysLeft = trialDaysLeft,
                    syncErrors = report.errors.size,
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume so changes made in the settings and permissions screens that
        // Main opens show up on return.
        permissionsGranted.value = permissionsGranted(this)
        trialDaysLeft.intValue = MyApp.getTrialRemainingDays(this)
        val settings = loadSettings(this)
        // An empty URL counts as not configured; in that case the connected flag is left as it
        // was, and the status chain in Main hides it.
        isDavConfigured.value = settings.url.isNotEmpty()
        if (isDavConfigured.value) {
            // Set before launching, so the first frame after resume shows "loading" rather than an
            // outdated result.
            isDavLoading.value = true
            lifecycleScope.launch {
                isDavConnected.value = withContext(Dispatchers.IO) {
                    // The probe runs on the IO dispatcher, and any exception from building the
                    // client or from the request counts as not connected. Only success or failure
                    // is kept.
                    runCatching { DavClient(settings).propfind("", "0") }.isSuccess
                }
                // Back on the main thread after withContext. Since the coroutine is on
                // lifecycleScope, it is cancelled if the activity is destroyed first, and the flag
                // then stays true.
                isDavLoading.value = false
            }
        }
    }
}
