package com.brasalin.easysync

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.brasalin.easysync.ui.MainActivity
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication as app

/** Starts the app as the launcher does, under Robolectric, and prints what the home screen shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * An empty rule because ActivityScenario, not the rule, launches the activity.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // The !! fails the test if the manifest declares no launcher activity; use closes the
        // scenario afterwards.
        ActivityScenario.launch<MainActivity>(app().packageManager.getLaunchIntentForPackage(app().packageName)!!).use {
            println(compose.onRoot(useUnmergedTree = true).printToString())
        }
    }
}
