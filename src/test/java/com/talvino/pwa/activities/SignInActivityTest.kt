/*
 * Drives SignInActivity under Robolectric against a LocalPortal that tearDown stops, typing into
 * the activity's binding and clicking its buttons, then checks the toasts, dialogs, preferences,
 * app state and started activities that follow. Every test calls open(), which marks the biometric
 * and PIN offers as already made and waits for a global visit ID, so a successful sign-in goes
 * straight on to the portal. Network replies arrive off the test thread, so each outcome is
 * awaited with portal.waitUntil before it is asserted. nextPortalUrl consumes the next launched
 * MainActivity intent, and latestDialog waits for a dialog newer than the one passed in.
 */
package com.talvino.pwa.activities

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.talvino.pwa.AppPreferenceManager
import com.talvino.pwa.LocalPortal
import com.talvino.pwa.R
import com.talvino.pwa.TalviNo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import portalbackend.PortalBackend

/** The sign-in screen typed into and tapped, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInActivityTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own portal, and
     * tearDown stops it.
     */
    private val portal = LocalPortal()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The first account in PortalBackend.USERS; the assertions compare against its username,
     * password, account number and global client ID.
     */
    private val user = PortalBackend.USERS[0]

    @After
    fun tearDown() = portal.stop()

    private fun open(): SignInActivity {
        // Biometric and PIN offers are tested with the fragments; here sign-in goes straight on.
        AppPreferenceManager.putBoolean("OfferedBiometricSignIn", true)?.putBoolean("OfferedPinSignIn", true)?.commit()
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        // setup() runs create, start and resume. The wait holds back the tests until the visit ID
        // exists, because they compare against it in the otvs parameter and in the LoginView
        // event.
        portal.waitUntil { TalviNo.appState!!.globalVisitId.isNotEmpty() }
        return activity
    }

    /**
     * Only fills the two fields; signIn adds the button click.
     */
    private fun SignInActivity.type(username: String, password: String) {
        signInActivityBinding.userName.setText(username)
        signInActivityBinding.password.setText(password)
    }

    private fun SignInActivity.signIn(username: String, password: String) {
        type(username, password)
        signInActivityBinding.signInButton.performClick()
    }

    /**
     * nextStartedActivity removes the intent from Robolectric's queue, so each call consumes one
     * launch. A launch of anything other than MainActivity is consumed too, but yields null.
     */
    private fun nextPortalUrl(): String? = shadowOf(app).nextStartedActivity?.takeIf {
        it.component?.className == MainActivity::class.java.name
    }?.dataString

    private fun latestDialog(previous: AlertDialog? = null): AlertDialog {
        // Accepts only a non-null dialog that is a different object from previous, so a repeated
        // error yields its new dialog rather than the one already checked. With previous null, any
        // dialog passes.
        portal.waitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== previous } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun emptyFieldsToastAndSendNothing() {
        val activity = open()
        activity.type(user.username, "")
        // The password is blank, so the click should stop before any request: the required-fields
        // toast appears, the button stays enabled and loginUsername stays empty.
        activity.signInActivityBinding.signInButton.performClick()
        assertEquals(app.getString(R.string.login_fields_required), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.signInActivityBinding.signInButton.isEnabled)
        assertEquals("", TalviNo.appState!!.loginUsername)
    }

    @Test
    fun goodCredentialsSignInAndContinueToThePortal() {
        val activity = open()
        // Read before sign-in because the portal URL must end with this same visit ID as otvs.
        val visitId = TalviNo.appState!!.globalVisitId
        activity.signInActivityBinding.rememberMe.isChecked = true
        activity.type("Jane.Doe@example.com", user.password)
        // The keyboard's Go submits like the button.
        activity.signInActivityBinding.password.onEditorAction(EditorInfo.IME_ACTION_GO)
        // The button is disabled on submit, before any reply arrives.
        assertFalse(activity.signInActivityBinding.signInButton.isEnabled)

        var portalUrl: String? = null
        // portalUrl is latched with ?: because nextPortalUrl consumes the intent. Once the URL is
        // seen, it must be kept while the loop goes on waiting for the global client ID.
        portal.waitUntil { portalUrl = portalUrl ?: nextPortalUrl(); portalUrl != null && TalviNo.appState!!.globalClientId.isNotEmpty() }
        assertTrue(portalUrl!!.startsWith("${portal.base}Portal/SSO?ticket="))
        // returnurl is empty here because no app link supplied one.
        assertTrue(portalUrl!!.endsWith("&returnurl=&otvs=$visitId"))
        val state = TalviNo.appState!!
        assertTrue(state.isLoggedIn)
        // The typed mixed-case address is stored lowercased for authentication, while the
        // remembered address below keeps the case as typed.
        assertEquals("jane.doe@example.com", state.authenticationInformation.username)
        // The app state holds the account number as an Int, so the user's string value is
        // converted before comparing.
        assertEquals(user.accountNumber.toInt(), state.accountNumber)
        assertTrue(state.otAuthToken.isNotEmpty())
        assertEquals(user.globalClientId, state.globalClientId)
        assertTrue(AppPreferenceManager.getBoolean("HasViewedFTUE", false))
        assertEquals("Jane.Doe@example.com", AppPreferenceManager.getString("RememberedEmailAddress", null))
        // LAUNCH_COUNT is kept in a separate SharedPreferences file named sharedPrefs, not through
        // AppPreferenceManager; one sign-in counts as one launch.
        assertEquals(1, app.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).getInt("LAUNCH_COUNT", 0))
        assertTrue(activity.signInActivityBinding.signInButton.isEnabled)
        // After the reply the button is enabled again and the progress bar is INVISIBLE rather
        // than GONE.
        assertEquals(View.INVISIBLE, activity.signInActivityBinding.progressBar.visibility)

        // Push registration for the account.
        MarketingCloudSdk.requestSdk(object : MarketingCloudSdk.WhenReadyListener {
            override fun ready(sdk: MarketingCloudSdk) {
                assertEquals(user.accountNumber, sdk.getRegistrationManager().getContactKey())
                assertEquals(user.accountNumber, sdk.getRegistrationManager().getAttributes()["MemberID"])
                // LastLoginDate is today's date formatted as MM/dd/yyyy in the English locale.
                assertEquals(SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(Date()),
                    sdk.getRegistrationManager().getAttributes()["LastLoginDate"])
            }
        })

        // Unchecked remember-me forgets the address.
        activity.signInActivityBinding.rememberMe.isChecked = false
        // The second sign-in runs with remember-me unchecked. Waiting for its portal launch makes
        // sure the preferences were written before they are read.
        activity.signIn(user.username, user.password)
        portal.waitUntil { nextPortalUrl() != null }
        assertFalse(AppPreferenceManager.getBoolean("RememberMe", true))
        // The remembered address is blanked to an empty string rather than removed, so the null
        // default is not returned.
        assertEquals("", AppPreferenceManager.getString("RememberedEmailAddress", null))
    }

    @Test
    fun wrongCredentialsThenLockoutShowTheirMessages() {
        val activity = open()
        activity.signIn(user.username, "wrong")
        // The first failure shows the incorrect-credentials dialog with its positive button GONE,
        // since the account is not locked yet.
        var dialog = latestDialog()
        assertEquals(app.getString(R.string.incorrect_credentials_title), shadowOf(dialog).title)
        assertEquals("The username or password you entered is incorrect.\nPasswords are case sensitive.",
            shadowOf(dialog).message.toString())
        assertTrue(activity.signInActivityBinding.signInButton.isEnabled)
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility)

        // Two more wrong passwords make three in all. Each one must produce a fresh dialog, and
        // the last one's message mentions the lock.
        repeat(2) {
            activity.signIn(user.username, "wrong")
            dialog = latestDialog(dialog)
        }
        assertTrue(shadowOf(dialog).message.toString().contains("locked"))
        // The positive button dials customer care. idleMainLooper lets the click's posted work run
        // before the tel: intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(Uri.parse("tel:${PortalBackend.CUSTOMER_CARE_NUMBER}"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun otherAnswersShowFreemiumFallbackGenericAndOfflineMessages() {
        // Answers the stand-in never gives, one per login; every other request gets 200.
        val answers = ArrayDeque(listOf(
            MockResponse().setResponseCode(401).setBody("{\"isLockedOut\":true,\"errorMessages\":[\"Your freemium account is locked\"]}"),
            MockResponse().setResponseCode(401).setBody("{\"isLockedOut\":true,\"customerCareNumber\":\"800-555-0123\"}"),
            MockResponse().setResponseCode(503),
            MockResponse().setBody("{\"ssoUrl\":\"${portal.base}Portal/SSO?ticket=t\",\"accountNumber\":\"A-1002\"}")))
        // A thread-safe list, because the dispatcher adds to it on MockWebServer's threads while
        // the test thread reads it.
        val paths = java.util.concurrent.CopyOnWriteArrayList<String>()
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                // Requests whose path ends in /login take the queued answers in order, one per
                // sign-in. Every other path is recorded and answered with an empty JSON object.
                if (path.endsWith("/login")) return answers.removeFirst()
                paths.add(path)
                // The customer lookup for A-1002 loses its connection.
                return MockResponse().setBody("{}").apply { if (path.endsWith("/A-1002")) socketPolicy = SocketPolicy.DISCONNECT_AFTER_REQUEST }
            }
        }
        val activity = open()
        // Points the app's wrapper endpoint at the mock server's /api/ base through remote-config
        // defaults. This is set after open(), so only the sign-ins below use it.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("pwa_wrapper_server_endpoint" to server.url("/api/").toString()))

        activity.signIn(user.username, user.password)
        var dialog = latestDialog()
        // First answer: a 401 lockout with an error message naming freemium gives the freemium
        // lockout text.
        assertEquals(app.getString(R.string.freemium_lockout_message), shadowOf(dialog).message.toString())
        activity.signIn(user.username, user.password)
        dialog = latestDialog(dialog)
        // Second answer: a lockout with no messages but a customerCareNumber gives the fallback
        // text followed by that number and a period, here fallback + "800-555-0123.".
        assertEquals(app.getString(R.string.fallback_lockout_message) + "800-555-0123.", shadowOf(dialog).message.toString())
        activity.signIn(user.username, user.password)
        dialog = latestDialog(dialog)
        // Third answer: a bare 503 gives the generic unexpected-error text.
        assertEquals(app.getString(R.string.unexpected_error_message), shadowOf(dialog).message.toString())
        // An account number that is no number still goes on to the native login and customer
        // lookup, whose dropped connection is logged.
        activity.signIn(user.username, user.password)
        // Fourth answer: a 200 whose account number is not numeric. The wait ends once the
        // customer lookup for A-1002 was requested and its dropped connection was logged.
        portal.waitUntil { paths.any { it.endsWith("/customers/A-1002") } && ShadowLog.getLogsForTag("HTTP URL CONNECTION ERROR").isNotEmpty() }
        // No new dialog appeared on this path, so the latest dialog is still the 503 one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        server.shutdown()

        // The .invalid top-level domain is reserved and never resolves, so the request cannot
        // connect. This yields the possibly-offline message under the sign-in error title, and the
        // form is left enabled.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("pwa_wrapper_server_endpoint" to "http://portal.invalid/api/"))
        activity.signIn(user.username, user.password)
        dialog = latestDialog(dialog)
        assertEquals(app.getString(R.string.possibly_offline_error_message), shadowOf(dialog).message.toString())
        assertEquals(app.getString(R.string.sign_in_error_title), shadowOf(dialog).title)
        assertTrue(activity.signInActivityBinding.userName.isEnabled)
    }

    @Test
    fun helpersClearShowRememberAndOpenForgotLinks() {
        val activity = open()
        val binding = activity.signInActivityBinding
        // Calls the binding extension defined further down, not the activity's type.
        binding.type("jane+1@example.com", "Secret")
        binding.clearUsername.performClick()
        assertEquals("", binding.userName.text.toString())

        binding.togglePassword.isChecked = true
        assertEquals(InputType.TYPE_CLASS_TEXT, binding.password.inputType)
        // Showing the password switches the field to plain text and keeps the caret at the end:
        // "Secret" has six characters, so selectionStart is 6.
        assertEquals(6, binding.password.selectionStart)
        binding.togglePassword.isChecked = false
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, binding.password.inputType)

        binding.rememberMe.isChecked = true
        // Checking remember-me sends an event with control RememberMeChecked; the wait lasts until
        // the backend has recorded it.
        portal.waitUntil { portal.backend.events.any { it.optString("control") == "RememberMeChecked" } }

        binding.userName.setText("jane@example.com")
        binding.forgotPassword.performClick()
        // The forgot-password link carries the current username URL-encoded, so @ becomes %40; the
        // forgot-username link carries no parameter.
        assertEquals("${portal.base}Account/ForgotPassword?email=jane%40example.com", nextPortalUrl())
        binding.forgotUsername.performClick()
        assertEquals("${portal.base}Account/ForgotUsername", nextPortalUrl())
    }

    /**
     * Mirrors SignInActivity.type on the binding. this.password is needed because the parameter
     * named password shadows the binding's field.
     */
    private fun com.talvino.pwa.databinding.ActivitySignInBinding.type(username: String, password: String) {
        userName.setText(username)
        this.password.setText(password)
    }

    @Test
    fun appLinksFillTheFormOrGoToThePortal() {
        // Set before open() so the activity reads the link when it is created. A Login link
        // prefills the form from emailLogin and keeps returnurl for the portal URL.
        TalviNo.appState!!.appLinkData = Uri.parse("${portal.base}Account/Login?returnurl=/Reports/Latest&emailLogin=${user.username}")
        val activity = open()
        assertEquals(user.username, activity.signInActivityBinding.userName.text.toString())
        activity.signIn(user.username, user.password)
        var portalUrl: String? = null
        portal.waitUntil { portalUrl = nextPortalUrl(); portalUrl != null }
        // The return path is passed on URL-encoded, so /Reports/Latest becomes
        // %2FReports%2FLatest.
        assertTrue(portalUrl!!.contains("&returnurl=%2FReports%2FLatest&otvs="))

        TalviNo.appState!!.appLinkData = Uri.parse("${portal.base}Offers/Spring")
        // A link to any other portal page skips the form: creating the activity launches
        // MainActivity with the link unchanged.
        Robolectric.buildActivity(SignInActivity::class.java).setup()
        assertEquals("${portal.base}Offers/Spring", nextPortalUrl())
    }

    @Test
    fun resumePostsTheVisitAndPushFollowsTheNotificationSetting() {
        // Notifications are disabled before the activity opens, so its resume should leave push
        // disabled.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        open()
        // Resuming posts a LoginView event tagged with the current visit ID; the wait lasts until
        // the backend has it.
        portal.waitUntil { portal.backend.events.any { it.optString("view") == "LoginView" && it.optString("globalVisitID") == TalviNo.appState!!.globalVisitId } }
        var pushEnabled = true
        MarketingCloudSdk.requestSdk(object : MarketingCloudSdk.WhenReadyListener {
            override fun ready(sdk: MarketingCloudSdk) { pushEnabled = sdk.getPushMessageManager().isPushEnabled() }
        })
        assertFalse(pushEnabled)

        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        // With notifications enabled again, a new activity's resume turns push on.
        open()
        MarketingCloudSdk.requestSdk(object : MarketingCloudSdk.WhenReadyListener {
            override fun ready(sdk: MarketingCloudSdk) { pushEnabled = sdk.getPushMessageManager().isPushEnabled() }
        })
        assertTrue(pushEnabled)
    }
}
