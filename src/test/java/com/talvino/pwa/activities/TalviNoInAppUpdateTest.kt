/*
 * Replaces AppUpdateManagerFactory.create with a Robolectric shadow that returns the
 * FakeAppUpdateManager the test registered most recently, so TalviNoInAppUpdate runs against the
 * fake whether SignInActivity creates it or a test constructs it directly. fake() sets up an
 * available update with a given priority and staleness and registers it. It must run before the
 * activity or TalviNoInAppUpdate is built, because create reads the registered manager at that
 * moment. Tests then drive the fake and idle the main looper so posted callbacks run before they
 * check which update flow is visible.
 */
package com.talvino.pwa.activities

import android.app.Activity
import android.content.Context
import android.view.View
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.talvino.pwa.LocalPortal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** TalviNoInAppUpdate's rules, run against the Play library's own FakeAppUpdateManager. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TalviNoInAppUpdateTest.FakeFactory::class], instrumentedPackages = ["com.google.android.play.core.appupdate"])
class TalviNoInAppUpdateTest {
    private val portal = LocalPortal()

    @After
    fun tearDown() = portal.stop()

    /**
     * Each call replaces FakeFactory.manager, so only the newest fake is handed out by create.
     */
    private fun fake(priority: Int, staleDays: Int?) = FakeAppUpdateManager(org.robolectric.RuntimeEnvironment.getApplication()).apply {
        setUpdateAvailable(200)
        setUpdatePriority(priority)
        setClientVersionStalenessDays(staleDays)
        FakeFactory.manager = this
    }

    @Test
    fun downloadedFlexibleUpdateOffersARestart() {
        val manager = fake(1, null)
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        // Idling lets the update check's callbacks run; priority 1 with unknown staleness leads to
        // the flexible confirmation dialog.
        ShadowLooper.idleMainLooper()
        assertTrue(manager.isConfirmationDialogVisible)
        manager.userAcceptsUpdate()
        manager.downloadStarts()
        manager.downloadCompletes()
        ShadowLooper.idleMainLooper()

        // Searches the activity's window for views whose text is RESTART, which appear after the
        // download completes; exactly one is expected.
        val restart = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "RESTART", View.FIND_VIEWS_WITH_TEXT) }
        assertEquals(1, restart.size)
        restart[0].performClick()
        ShadowLooper.idleMainLooper()
        // Clicking it completes the update, which the fake reports as the install splash screen.
        assertTrue(manager.isInstallSplashScreenVisible)
    }

    @Test
    fun priorityAndStalenessPickTheFlow() {
        // This first fake exists only so the activity can be created. Each loop pass registers a
        // new fake and builds a fresh TalviNoInAppUpdate that picks it up.
        fake(2, null)
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        // priority, stale days -> immediate flow shown, flexible flow shown
        for ((priority, staleDays, immediate, flexible) in listOf(
            listOf(5, null, true, false), listOf(4, 3, false, true), listOf(4, 5, true, false), listOf(4, null, false, false))) {
            // Priority 5 gives the immediate flow. Priority 4 gives the flexible flow at 3 stale
            // days, the immediate flow at 5, and neither when staleness is unknown.
            val manager = fake(priority as Int, staleDays as Int?)
            TalviNoInAppUpdate(activity)
            ShadowLooper.idleMainLooper()
            assertEquals("priority $priority, $staleDays days", listOf(immediate, flexible),
                listOf(manager.isImmediateFlowVisible, manager.isConfirmationDialogVisible))
        }
    }

    @Test
    fun failedUpdateFlowResultIsLogged() {
        fake(2, null)
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        // Counts ERROR log entries with this exact text; result code 0 is
        // Activity.RESULT_CANCELED.
        val failures = { ShadowLog.getLogsForTag("ERROR").count { it.msg == "Update flow failed! Result code: 0" } }
        // A cancelled result for request code 501 logs nothing, while the same result for 500 logs
        // the failure once.
        shadowOf(activity).callOnActivityResult(501, Activity.RESULT_CANCELED, null)
        assertEquals(0, failures())
        shadowOf(activity).callOnActivityResult(500, Activity.RESULT_CANCELED, null)
        assertEquals(1, failures())
    }

    @Implements(AppUpdateManagerFactory::class)
    class FakeFactory {
        companion object {
            var manager: AppUpdateManager? = null

            @JvmStatic
            @Implementation
            fun create(context: Context): AppUpdateManager = manager!!
        }
    }
}
