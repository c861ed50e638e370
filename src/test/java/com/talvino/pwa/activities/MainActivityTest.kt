/*
 * Drives MainActivity under Robolectric against the local portal backend, calling the
 * WebViewClient and WebChromeClient callbacks directly as a page load would. Each test starts the
 * activity with start(), optionally with a view link. Results are checked through the loaded URL,
 * started intents, the analytics log, Branch's request queue, views and preferences.
 * RecordingPrintManager replaces PrintManager so print jobs are recorded by name instead of
 * printed. nextStarted pops one started intent per call, so tests call it once after start to drop
 * whatever the launch started.
 */
package com.talvino.pwa.activities

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Message
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.talvino.pwa.AppPreferenceManager
import com.talvino.pwa.LocalPortal
import com.talvino.pwa.R
import com.talvino.pwa.TalviNo
import com.talvino.pwa.fragments.PinSetupDialogFragment
import com.talvino.pwa.webview.WebAppInterface
import com.talvino.pwa.webview.WebViewHelper
import io.branch.referral.ServerRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/** The portal screen as MainActivity joins WebViewHelper, WebAppInterface and UIManager. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.RecordingPrintManager::class])
class MainActivityTest {
    private val portal = LocalPortal()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    /**
     * These are getters, not vals, because each start() replaces activity and the views must come
     * from the current one.
     */
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    private val shadowWebView get() = shadowOf(webView) as ShadowWebView
    /**
     * The client WebViewHelper installed; tests call its callbacks to simulate navigation.
     */
    private val client get() = shadowWebView.webViewClient

    @After
    fun tearDown() = portal.stop()

    private fun start(link: String? = null): MainActivity {
        val intent = Intent(app, MainActivity::class.java)
        // setAction returns the same intent, so data is set on it in one expression.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return activity
    }

    /**
     * Removes and returns the oldest activity start the application recorded, or null when none is
     * left.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Messages have the form "name {params}", which the tests match against exactly.
     */
    private fun analytics() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    /** Names of the events waiting in Branch's request queue (no Branch server is reached here). */
    private fun branchEvents(): List<String> {
        // Reached by reflection with accessibility forced. Each queued request's post JSON carries
        // the event name.
        val queueClass = Class.forName("io.branch.referral.ServerRequestQueue")
        val queue = queueClass.getMethod("getInstance", android.content.Context::class.java).apply { isAccessible = true }.invoke(null, app)
        val size = queueClass.getMethod("getSize").apply { isAccessible = true }.invoke(queue) as Int
        val peekAt = queueClass.getDeclaredMethod("peekAt", Int::class.java).apply { isAccessible = true }
        return (0 until size).map { (peekAt.invoke(queue, it) as ServerRequest).post.optString("name") }
    }

    @Test
    fun linksLoadAllowedUrlsOrHomeAndLoginLinksOpenSignIn() {
        // An allowed portal URL loads as given.
        start("${portal.base}Dashboard")
        assertEquals("${portal.base}Dashboard", shadowWebView.lastLoadedUrl)

        // Outside the allowed-origin regex in LocalPortal, so home is loaded instead of the link.
        start("https://elsewhere.example/page")
        assertEquals("${portal.base}NativeApp/Benefits", shadowWebView.lastLoadedUrl)

        // The URL contains "Login", so it is stored in the app state and SignInActivity starts.
        val login = "${portal.base}Account/Login?returnurl=/Reports&emailLogin=a@b.c"
        start(login)
        assertEquals(login, TalviNo.appState?.appLinkData.toString())
        assertEquals(SignInActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun navigationRulesKeepAllowedOriginsAndHandOnTheRest() {
        start()
        // Drops any start from the launch, so later checks see only what each callback starts.
        nextStarted()
        // A page in the allowed origin shows the progress bar and starts nothing.
        client.onPageStarted(webView, "${portal.base}Reports", null)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(null, nextStarted())

        // Other schemes go to an app that takes them, or the "no app" dialog.
        client.onPageStarted(webView, "mailto:help@example.com", null)
        assertEquals(app.getString(R.string.noapp_heading), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Until an activity claims tel links, such URLs get the dialog; registering a dialer with
        // a matching filter makes the next tel URL start it.
        val dialer = ComponentName("com.example.dialer", "com.example.dialer.Dial")
        shadowOf(app.packageManager).addActivityIfNotPresent(dialer)
        shadowOf(app.packageManager).addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })
        client.onPageStarted(webView, "tel:800-555-0199", null)
        assertEquals("tel:800-555-0199", nextStarted()?.dataString)

        // Any other URL opens in a Custom Tab.
        client.onPageStarted(webView, "https://elsewhere.example/help", null)
        val tab = nextStarted()!!
        assertEquals("https://elsewhere.example/help", tab.dataString)
        // The Custom Tabs session extra marks the intent as a Custom Tab rather than a plain
        // browser view.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))

        // Popup windows go through the same rules; an allowed one loads in the portal's WebView.
        val message = Message.obtain(android.os.Handler(activity.mainLooper))
        message.obj = webView.WebViewTransport()
        assertTrue(shadowWebView.webChromeClient.onCreateWindow(webView, false, true, message))
        val popup = (message.obj as WebView.WebViewTransport).webView
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, "https://elsewhere.example/terms"))
        assertEquals("https://elsewhere.example/terms", nextStarted()?.dataString)
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, "${portal.base}Terms"))
        assertEquals("${portal.base}Terms", shadowWebView.lastLoadedUrl)

        // Matches the native login redirect regex, so sign-in moves to SignInActivity.
        client.onPageStarted(webView, "${portal.base}Authentication/Login", null)
        assertEquals(SignInActivity::class.java.name, nextStarted()?.component?.className)

        // Matches the sign-up regex, which logs a sign_up analytics event.
        client.onPageStarted(webView, "${portal.base}Join/SignUp", null)
        assertTrue(analytics().contains("sign_up {}"))
    }

    @Test
    fun pageFinishedKeepsReportUrlInjectsScriptsAndCatchesLoginPages() {
        start()
        nextStarted()
        val report = "${portal.base}CreditReport/Print"
        // A finished page gets the campaign script through loadUrl and the print callback through
        // evaluateJavascript, so the two checks read different shadow fields.
        client.onPageFinished(webView, report)
        assertEquals(report, activity.webViewHelper.printJobUrl)
        assertEquals("javascript:(function() { window.ot = window.ot || {}; window.ot.pwaWrapperCampaignUrl = '${portal.base}Join'; })()",
            shadowWebView.lastLoadedUrl)
        assertTrue(shadowWebView.lastEvaluatedJavascript.contains("window.nativeAppPrintCallback = function(){"))
        assertEquals(null, nextStarted())

        // A login page caught at page finish also hands off to SignInActivity.
        client.onPageFinished(webView, "${portal.base}Authentication/Login?expired=1")
        assertEquals(SignInActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun pageBridgeReachesAnalyticsSignInAndTheScreen() {
        start()
        nextStarted()
        // The object WebViewHelper registered under the name the page uses, called here as the
        // page would call it.
        val android = shadowWebView.getJavascriptInterface("Android") as WebAppInterface
        android.trackPurchaseEvent()
        android.trackEvent("Campaign", "{\"id\":7}")
        // Each bridge call reaches both Firebase Analytics and Branch's queue; containsAll
        // tolerates other queued Branch requests.
        assertTrue(analytics().contains("sign_up {eventName=Free Trial Sign Up}"))
        assertTrue(analytics().contains("campaign_details {eventData={\"id\":7}, eventName=Campaign}"))
        assertTrue(branchEvents().containsAll(listOf("Free Trial Sign Up", "Campaign")))
        android.signInEvent()
        assertEquals(SignInActivity::class.java.name, nextStarted()?.component?.className)

        // JSMessageHandler calls come from the page's thread; the print job is named after the report,
        // or after the app before a report has loaded.
        activity.printCreditReport()
        // No report has finished loading yet in this test, so the job takes the app name.
        assertEquals(app.getString(R.string.app_name), RecordingPrintManager.jobs.last())
        val report = "${portal.base}CreditReport/Print"
        client.onPageFinished(webView, report)
        val handler = shadowWebView.getJavascriptInterface("JSMessageHandler") as WebViewHelper.JavaScriptMessageHandlers
        // A separate thread stands in for the page's JavaScript thread. The calls post to the main
        // looper, which is idled after join.
        val page = Thread {
            handler.hideNativeNavigationBar()
            handler.displayNativeSettingsScreen()
            handler.nativeAppPrintCallback()
        }
        page.start()
        page.join()
        ShadowLooper.idleMainLooper()
        @Suppress("DEPRECATION")
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("settingsDialog"))
        assertEquals(report, RecordingPrintManager.jobs.last())
    }

    @Test
    fun errorsProgressBackAndPauseResume() {
        // Without a network the portal comes from the cache.
        val connectivity = app.getSystemService(android.net.ConnectivityManager::class.java)
        // Empty capabilities make the active network look unconnected, so the cache-first mode is
        // chosen during start.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        start()
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.settings.cacheMode)
        val offline = activity.findViewById<View>(R.id.offlineView)
        shadowWebView.webChromeClient.onProgressChanged(webView, 40)
        assertEquals(40, activity.findViewById<android.widget.ProgressBar>(R.id.progressBar).progress)

        // Only a failing main frame counts; unsupported schemes go back instead.
        shadowWebView.setCanGoBack(true)
        // An unsupported scheme goes back rather than showing offline. The looper is advanced 100
        // ms so the posted go-back runs.
        client.onReceivedError(webView, request(webView.url!!), error(WebViewClient.ERROR_UNSUPPORTED_SCHEME))
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(1, shadowWebView.goBackInvocations)
        // request() always reports a main frame, so this case differs from the next only by URL. A
        // resource other than the current page does not turn on the offline view.
        client.onReceivedError(webView, request("${portal.base}img.png"), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertEquals(View.GONE, offline.visibility)
        client.onReceivedError(webView, request(webView.url!!), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertEquals(View.VISIBLE, offline.visibility)
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(View.GONE, offline.visibility)

        // With history, back goes to the WebView (the second go-back); without it, the activity
        // finishes.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(2, shadowWebView.goBackInvocations)
        shadowWebView.setCanGoBack(false)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pauseSecuresTheWindowAndResumeReloadsSignUpPages() {
        // Built without a link, so the app loads home.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Read fresh on each call, since pause and resume change the window flags.
        val secure = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        controller.pause()
        assertTrue(secure())
        controller.resume()
        assertFalse(secure())

        // With a sign-up page showing at pause and resume, the window stays secure and home is
        // reloaded.
        webView.loadUrl("${portal.base}Join/SignUp")
        controller.pause().resume()
        assertTrue(secure())
        assertEquals("${portal.base}NativeApp/Benefits", shadowWebView.lastLoadedUrl)
    }

    @Test
    fun settingsScreenTurnsPinOnThroughSetupAndOffByClearing() {
        start()
        // Called directly, as from the page; the dialog appears once the posted work runs.
        activity.showSettingsScreen()
        ShadowLooper.idleMainLooper()
        val settings = activity.supportFragmentManager.findFragmentByTag("settingsDialog") as DialogFragment
        val pinSwitch = settings.requireView().findViewById<SwitchCompat>(R.id.pinSwitch)
        assertFalse(pinSwitch.isChecked)

        // Turning the switch on shows the PIN setup dialog, with the settings fragment as its
        // target.
        pinSwitch.isChecked = true
        ShadowLooper.idleMainLooper()
        val setup = activity.supportFragmentManager.findFragmentByTag("pinSetupDialog") as PinSetupDialogFragment
        @Suppress("DEPRECATION") assertSame(settings, setup.targetFragment)
        // After dismissal the switch shows off again, as nothing was saved.
        setup.dismiss()
        assertFalse(pinSwitch.isChecked)

        // Stores what a finished setup would, then reports with request code 1 so the switch
        // re-reads it.
        AppPreferenceManager.putBoolean("SettingsUsePIN", true)?.putString("PinCredentials", "c|i|h")?.putString("PinUserHash", "u")?.commit()
        @Suppress("DEPRECATION") settings.onActivityResult(1, Activity.RESULT_OK, null)
        assertTrue(pinSwitch.isChecked)
        // Turning the switch off clears the flag and both stored values.
        pinSwitch.isChecked = false
        assertFalse(AppPreferenceManager.getBoolean("SettingsUsePIN", true))
        assertEquals(null, AppPreferenceManager.getString("PinCredentials", null))
        assertEquals(null, AppPreferenceManager.getString("PinUserHash", null))
    }

    /**
     * Always a main-frame GET; only the URL varies between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }

    /**
     * Records each print job's name in a companion list shared across tests and returns null, so
     * no job is created.
     */
    @Implements(PrintManager::class)
    class RecordingPrintManager {
        @Implementation
        fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
            jobs.add(printJobName)
            return null
        }

        companion object {
            val jobs = mutableListOf<String>()
        }
    }
}
