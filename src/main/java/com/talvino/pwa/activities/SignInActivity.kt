/*
 * Runs the native sign-in screen: it restores a remembered username, reads an incoming app link,
 * and collects credentials that are typed or released by a biometric or PIN unlock. A login first
 * locks the form and stores the credentials on the shared appState, then runs on an IO coroutine.
 * From there the offer methods can chain biometric setup and then PIN setup, and each path ends in
 * continueToPortal. That method builds the portal URL from ssoUrl, the app link's return path and
 * the visit id, and opens MainActivity. Each lifecycle callback is forwarded to the TalviNo
 * application, and onStop clears the app-link state so an old link is not reused.
 */
package com.talvino.pwa.activities

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.talvino.pwa.AppPreferenceManager
import com.talvino.pwa.R
import com.talvino.pwa.TalviNo
import com.talvino.pwa.TalviNo.Companion.addEvent
import com.talvino.pwa.TalviNo.Companion.appState
import com.talvino.pwa.TalviNo.Companion.trackEvent
import com.talvino.pwa.databinding.ActivitySignInBinding
import com.talvino.pwa.fragments.BiometricUnlockDialogFragment
import com.talvino.pwa.fragments.BiometricsSetupDialogFragment
import com.talvino.pwa.fragments.PinSetupDialogFragment
import com.talvino.pwa.fragments.PinUnlockDialogFragment
import com.talvino.pwa.models.AuthenticationInformation
import com.talvino.pwa.viewmodels.SignInActivityModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.internal.EMPTY_REQUEST
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Both setup-dialog listener callbacks ignore their result code and go straight to
 * continueToPortal.
 */
class SignInActivity : AppCompatActivity(), BiometricsSetupDialogFragment.OnDialogDismissedListener,
    PinSetupDialogFragment.OnDialogDismissedListener {

    /**
     * Created in onCreate, then fed onResume, onDestroy and onActivityResult, so it must exist
     * before any of those run.
     */
    private lateinit var inAppUpdate: TalviNoInAppUpdate
    /**
     * Captured from appState when the activity object is built, and read once in onCreate.
     */
    private val linkUri = (appState?.appLinkData)
    /**
     * Holds the URL-encoded return path from a Login link; continueToPortal appends it to ssoUrl,
     * and onStop resets it to empty.
     */
    private var appLinkQuery = ""
    private var appLinkEmail = ""
    /**
     * Each continueToPortal call appends to this value and writes the result back into the field.
     */
    internal var ssoUrl: String = ""
    /**
     * Used as the path segment of the customer URL and as the push contact key; while it is empty,
     * push registration is skipped.
     */
    internal var accountNumber: String = ""

    internal lateinit var signInActivityBinding: ActivitySignInBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and before inflation, so the layout's views pick
        // it up.
        setTheme(R.style.AppTheme_NoActionBar)
        (application as TalviNo).onActivityCreated(this, savedInstanceState)
        super.onCreate(savedInstanceState)

        inAppUpdate = TalviNoInAppUpdate(this)

        signInActivityBinding = DataBindingUtil.setContentView(
            this,
            R.layout.activity_sign_in
        )

        signInActivityBinding.lifecycleOwner = this
        // The model must be attached before setUpListeners, which writes its supportsBiometrics
        // and supportsPin flags.
        signInActivityBinding.model = SignInActivityModel()

        setUpListeners()

        // Opening the sign-in screen always starts signed out with empty credentials.
        appState?.authenticationInformation = AuthenticationInformation("", "")
        appState?.isLoggedIn = false

        notificationsStatus()
        // A null Uri renders as "null" here, which is not empty, so the let is what skips null;
        // Uri.EMPTY renders as "" and is skipped.
        if ("$linkUri".isNotEmpty()) {
            linkUri?.let { parseAppLinkData(it) }
        }
    }

    override fun onStart() {
        (application as TalviNo).onActivityStarted(this)
        super.onStart()
    }

    override fun onPause() {
        (application as TalviNo).onActivityPaused(this)
        super.onPause()
    }

    override fun onResume() {
        (application as TalviNo).onActivityResumed(this)
        super.onResume()

        // Runs on every resume, so a new visit is posted each time the screen comes back.
        postVisit()
        inAppUpdate.onResume()
    }

    override fun onStop() {
        (application as TalviNo).onActivityStopped(this)
        super.onStop()
        // Link state is cleared on stop, so a later return to this screen does not reuse the old
        // return path or account.
        appLinkQuery = ""
        appLinkEmail = ""
        accountNumber = ""
        appState?.appLinkData = Uri.EMPTY
    }

    override fun onDestroy() {
        super.onDestroy()
        inAppUpdate.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        inAppUpdate.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Links whose text contains "Login" (case-sensitive) are kept for after sign-in; any other
     * link is handed straight to MainActivity.
     */
    private fun parseAppLinkData(appLinkData: Uri) {
        if (appLinkData.toString() != null) {
            if (appLinkData.toString().contains("Login")) {
                // The split on "returnurl=" ignores case. If the marker is absent, last() returns
                // the whole link.
                val afterReturnUrl = appLinkData.toString().split("returnurl=", ignoreCase = true).last()
                if (afterReturnUrl != null) {
                    // For example, "…/Login?returnurl=/bills&x=1" gives afterReturnUrl
                    // "/bills&x=1", and appLinkQuery becomes the encoded "/bills", that is
                    // "%2Fbills".
                    appLinkQuery = URLEncoder.encode(afterReturnUrl.split("&").first(), "UTF-8")
                }

                if (afterReturnUrl != null) {
                    if (afterReturnUrl.contains("emailLogin=")) {
                        // The email is the decoded text between the last "emailLogin=" and the
                        // next "&". It is filled in only when the field is empty, so a remembered
                        // address set in setUpListeners wins.
                        appLinkEmail = Uri.decode(afterReturnUrl.split("emailLogin=").last().split("&").first())
                        if (signInActivityBinding.userName.text.isEmpty()) {
                            signInActivityBinding.userName.setText(appLinkEmail)
                        }
                    }
                }
            } else {
                val intent = MainActivity.newIntent(applicationContext)
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(appLinkData.toString())
                startActivity(intent)
            }
        }
    }

    /**
     * Wires every control on the form and sets the model's biometric and PIN visibility flags from
     * saved settings.
     */
    private fun setUpListeners() {
        val rememberMeState = AppPreferenceManager.getBoolean("RememberMe", false)
        if (rememberMeState) {
            // The saved address is restored only when RememberMe is on and the key exists; in that
            // case the checkbox is ticked as well.
            if (AppPreferenceManager.getString("RememberedEmailAddress", null) != null) {
                signInActivityBinding.userName?.setText(
                    AppPreferenceManager.getString(
                        "RememberedEmailAddress",
                        ""
                    )
                )
                signInActivityBinding.rememberMe?.setChecked(true)
            }
        }

        signInActivityBinding.clearUsername?.setOnClickListener {
            addEvent("Tap", "LoginView", "Login", "ClearUsernameField")
            signInActivityBinding.userName?.setText("")
        }

        // Submits when the keyboard's Go action fires or when a hardware Enter key goes down.
        // Returning attemptLogin's result marks the action as handled only when a login was
        // started.
        signInActivityBinding.password?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_GO ||
                    keyEvent != null &&
                    keyEvent.action == KeyEvent.ACTION_DOWN &&
                    keyEvent.keyCode == KeyEvent.KEYCODE_ENTER
                ) {
                    return attemptLogin()
                } else {
                    return false
                }
            }
        })

        signInActivityBinding.togglePassword?.setOnCheckedChangeListener { _, isChecked ->
            addEvent("Tap", "LoginView", "Login", "PasswordVisibility")
            if (isChecked) {
                signInActivityBinding.password?.inputType = InputType.TYPE_CLASS_TEXT
            } else {
                signInActivityBinding.password?.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Changing inputType moves the cursor, so it is put back at the end of the text; the
            // length falls back to 0 when the text is null.
            signInActivityBinding.password?.setSelection(signInActivityBinding.password?.getText()?.length ?: 0)
        }

        signInActivityBinding.rememberMe?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                addEvent("Tap", "LoginView", "Login", "RememberMeChecked")
            } else {
                addEvent("Tap", "LoginView", "Login", "RememberMeUnchecked")
            }
        }

        // The biometric button is enabled only when the device supports weak biometrics and the
        // user has turned the feature on in settings.
        signInActivityBinding.model?.supportsBiometrics?.set(
            BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS &&
                AppPreferenceManager.getBoolean("SettingsUseBiometrics", false)
        )

        signInActivityBinding.biometricSignIn?.setOnClickListener {
            addEvent("Tap", "LoginView", "Login", "BiometricSignIn")
            initiateBiometricUnlock()
        }

        // The PIN button depends only on the saved setting, and onError clears that setting after
        // too many failed attempts.
        signInActivityBinding.model?.supportsPin?.set(
            AppPreferenceManager.getBoolean(
                "SettingsUsePIN",
                false
            )
        )

        signInActivityBinding.pinSignIn?.setOnClickListener {
            addEvent("Tap", "LoginView", "Login", "PINSignIn")
            initiatePinUnlock()
        }

        signInActivityBinding.signInButton?.setOnClickListener {
            attemptLogin()
        }

        signInActivityBinding.forgotPassword?.setOnClickListener {
            addEvent("Tap", "LoginView", "Login", "ForgotPassword")
            val intent = MainActivity.newIntent(applicationContext)
            intent.action = Intent.ACTION_VIEW
            // %EMAIL% in the configured URL is replaced with the typed username, URL-encoded.
            intent.data = Uri.parse(
                TalviNo.mFirebaseRemoteConfig.get()
                    ?.getString("pwa_wrapper_forgot_password_url")
                    ?.replace("%EMAIL%", URLEncoder.encode(signInActivityBinding.userName?.text.toString(), "UTF-8"))
            )
            startActivity(intent)
        }

        signInActivityBinding.forgotUsername?.setOnClickListener {
            addEvent("Tap", "LoginView", "Login", "ForgotUsername")
            val intent = MainActivity.newIntent(applicationContext)
            intent.action = Intent.ACTION_VIEW
            // Opens the configured forgot-username page inside MainActivity, without any user
            // data.
            intent.data = Uri.parse(TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_forgot_username_url"))
            startActivity(intent)
        }
    }

    /**
     * Returns true only when both fields are non-empty and a login has been dispatched; otherwise
     * it shows a toast and returns false.
     */
    private fun attemptLogin(): Boolean {
        // The Elvis operator binds tighter than ">", so each check reads (length ?: 0) > 0.
        if (signInActivityBinding.userName?.text?.length ?: 0 > 0 && signInActivityBinding.password?.text?.length ?: 0 > 0) {
            // Remember-me is saved on every submit attempt. When it is unchecked, the stored
            // address is overwritten with "".
            if (signInActivityBinding.rememberMe?.isChecked() ?: false) {
                AppPreferenceManager.putBoolean("RememberMe", true)
                    ?.putString("RememberedEmailAddress", signInActivityBinding.userName?.text.toString())?.apply()
            } else {
                AppPreferenceManager.putBoolean("RememberMe", false)
                    ?.putString("RememberedEmailAddress", "")?.apply()
            }
            // The username is lowercased before sending, while the password is sent as typed.
            return performLogin(signInActivityBinding.userName?.text.toString().lowercase(), signInActivityBinding.password?.text.toString())
        } else {
            Toast.makeText(applicationContext, getString(R.string.login_fields_required), Toast.LENGTH_LONG).show()
            return false
        }
    }

    /**
     * Locks the form and shows progress on the UI thread, then returns true at once. The network
     * result arrives later on an IO thread.
     */
    private fun performLogin(username: String, password: String): Boolean {
        signInActivityBinding.signInButton?.isEnabled = false
        signInActivityBinding.userName?.isEnabled = false
        signInActivityBinding.password?.isEnabled = false
        signInActivityBinding.progressBar?.visibility = View.VISIBLE

        // These mutable holders go to the request so it can fill in the title, phone and message.
        // The title starts as the generic sign-in error.
        val titleText = Ref.ObjectRef<String>().apply { element = getString(R.string.sign_in_error_title) }
        val telephoneNumber = Ref.ObjectRef<String>().apply { element = "" }
        val messageText = Ref.ObjectRef<String>().apply { element = "" }

        // The plain credentials are stored on appState before the request starts.
        appState?.loginUsername = username
        appState?.loginPassword = password

        // The login URL is the remote-config server endpoint followed by
        // "customers/authentication/login".
        val authUrl = TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_server_endpoint") + "customers/authentication/login"
        addEvent("Tap", "LoginView", "Login", "SignIn")
        trackEvent("login_attempted")

        // GlobalScope is not tied to this activity, so the request continues even if the screen is
        // destroyed. The activity is passed in twice, once in each of two parameter roles.
        GlobalScope.launch(Dispatchers.IO) {
            performLoginRequest(username, password, authUrl, messageText, this@SignInActivity, telephoneNumber, titleText, this@SignInActivity)
        }

        return true
    }

    /**
     * True only when biometrics were never offered, are not already on, and the device reports
     * weak-biometric support.
     */
    internal fun couldEnableBiometricSignIn(): Boolean {
        return !AppPreferenceManager.getBoolean("OfferedBiometricSignIn", false) &&
            !AppPreferenceManager.getBoolean("SettingsUseBiometrics", false) &&
            BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * True only when a PIN was never offered and is not already on; no hardware check applies.
     */
    internal fun couldEnablePinSignIn(): Boolean {
        return !AppPreferenceManager.getBoolean("OfferedPinSignIn", false) &&
            !AppPreferenceManager.getBoolean("SettingsUsePIN", false)
    }

    internal fun offerBiometricSignIn() {
        // The offer is recorded before the dialog is shown, so it is made at most once, even if
        // the dialog never gets an answer.
        AppPreferenceManager.putBoolean("OfferedBiometricSignIn", true)?.apply()

        // Dialogs must be built on the main thread, and callers may be on the IO thread.
        runOnUiThread {
            // Use the builder class for convenient dialog construction
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.enable_biometrics_title))
            builder.setMessage(getString(R.string.enable_biometrics_description))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.no)) { dialog, _ ->
                    dialog.cancel()
                    // Declining biometrics moves on to the PIN offer when one is allowed;
                    // otherwise the user goes straight to the portal.
                    if (couldEnablePinSignIn()) {
                        offerPinSignIn()
                    } else {
                        continueToPortal()
                    }
                }
                .setPositiveButton(getString(R.string.yes)) { _, _ ->
                    val bioDiagFrag = BiometricsSetupDialogFragment(this)
                    TalviNo.loadDialogFragment(bioDiagFrag, "biometricsSetupDialog")
                }
            val alert = builder.create()

            // getButton returns the buttons only after show(), so the colours are applied
            // afterwards.
            alert.show()
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkADA))
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkADA))
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(Color.TRANSPARENT)
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(Color.TRANSPARENT)
        }
    }

    internal fun offerPinSignIn() {
        // Like the biometric offer, this is saved first so the PIN prompt appears only once.
        AppPreferenceManager.putBoolean("OfferedPinSignIn", true)?.apply()

        runOnUiThread {
            // Use the builder class for convenient dialog construction
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.enable_pin_title))
            builder.setMessage(getString(R.string.enable_pin_description))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.no)) { dialog, _ ->
                    dialog.cancel()
                    // Declining a PIN ends the offers and opens the portal.
                    continueToPortal()
                }
                .setPositiveButton(getString(R.string.yes)) { _, _ ->
                    val pinDiagFrag = PinSetupDialogFragment(this)
                    TalviNo.loadDialogFragment(pinDiagFrag, "pinSetupDialog")
                }
            val alert = builder.create()

            alert.show()
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkADA))
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkADA))
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(Color.TRANSPARENT)
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(Color.TRANSPARENT)
        }
    }

    internal fun continueToPortal() {
        runOnUiThread {
            val intent = MainActivity.newIntent(applicationContext)
            intent.action = Intent.ACTION_VIEW
            if (appLinkQuery.isNotEmpty()) {
                ssoUrl = "$ssoUrl$appLinkQuery"
                intent.data = Uri.parse(ssoUrl)
            }
            if (!appState?.globalVisitId.isNullOrEmpty()) {
                ssoUrl = "$ssoUrl&otvs=${appState?.globalVisitId}"
                intent.data = Uri.parse(ssoUrl)
            } else {
                intent.data = Uri.parse(ssoUrl)
            }

            val settings = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE)
            val editor = settings.edit()
            // The count including this visit is saved, so TalviNo reads it back at the next start.
            editor.putInt("LAUNCH_COUNT", ++TalviNo.visitCount)
            editor.apply()

            // Push registration is requested before MainActivity starts, using the accountNumber
            // held at that moment.
            registerForPushNotifications()
            startActivity(intent)
        }
    }

    /**
     * On success it signs in with whatever appState.authenticationInformation holds, using empty
     * strings where it is null.
     */
    private fun initiateBiometricUnlock() {
        val biometricsUnlockDialogFragment = BiometricUnlockDialogFragment()
        biometricsUnlockDialogFragment.unlockFragmentCallBack = object : BiometricUnlockDialogFragment.UnlockFragmentCallBack {
            override fun onSuccess() {
                runOnUiThread {
                    val username = appState?.authenticationInformation?.username ?: ""
                    val password = appState?.authenticationInformation?.password ?: ""
                    performLogin(username, password)
                }
            }

            override fun onError() {
                runOnUiThread {
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.unexpected_biometric_sign_in_error),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            // Cancelling leaves the form as it is, so the user can type credentials instead.
            override fun onCancelled() {
            }
        }

        TalviNo.loadDialogFragment(biometricsUnlockDialogFragment, "biometricsUnlockDialog")
    }

    fun initiatePinUnlock() {
        val pinUnlockDialogFragment = PinUnlockDialogFragment()
        pinUnlockDialogFragment.unlockFragmentCallBack = object : PinUnlockDialogFragment.UnlockFragmentCallBack {
            override fun onSuccess() {
                // A successful unlock resets the persisted failure counter to zero.
                AppPreferenceManager.putInt("InvalidPinAttempts", 0)?.apply()
                runOnUiThread {
                    val username = appState?.authenticationInformation?.username ?: ""
                    val password = appState?.authenticationInformation?.password ?: ""
                    performLogin(username, password)
                }
            }

            override fun onError() {
                // The counter survives restarts. With a limit of 3, failures one and two give 1
                // and 2, which show a toast and reopen the PIN dialog; failure three gives 3 >= 3,
                // which turns PIN sign-in off and removes the stored PIN hash and credentials.
                val invalidPinAttempts = AppPreferenceManager.getInt("InvalidPinAttempts", 0) + 1
                AppPreferenceManager.putInt("InvalidPinAttempts", invalidPinAttempts)?.apply()
                if (invalidPinAttempts >= MAX_INVALID_PIN_ATTEMPTS) {
                    AppPreferenceManager.putBoolean("SettingsUsePIN", false)
                        ?.putString("PinUserHash", null)?.putString("PinCredentials", null)?.apply()
                    runOnUiThread {
                        signInActivityBinding.model?.supportsPin?.set(false)
                        Toast.makeText(
                            applicationContext,
                            getString(R.string.too_many_invalid_pin_attempts),
                            Toast.LENGTH_LONG
                        ).show()
                        // Restarts this screen with its task cleared, so the PIN button comes back
                        // hidden.
                        startActivity(newIntent(applicationContext))
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(
                            applicationContext,
                            getString(R.string.pin_sign_in_error),
                            Toast.LENGTH_LONG
                        ).show()
                        // Reopening the dialog right away lets the user retry until the limit is
                        // reached.
                        initiatePinUnlock()
                    }
                }
            }

            override fun onCancelled() {
            }
        }

        TalviNo.loadDialogFragment(pinUnlockDialogFragment, "pinUnlockDialog")
    }

    /**
     * Any dismissal, whatever the result, opens the portal.
     */
    override fun onBiometricSetupDialogDismissed(resultCode: Int) {
        continueToPortal()
    }

    override fun onPinSetupDialogDismissed(resultCode: Int) {
        continueToPortal()
    }

    private fun registerForPushNotifications() {
        // The month/day/year format uses Locale.ENGLISH, so the digits stay in the same form
        // whatever the device language.
        val formatter = SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH)
        val lastLoginDate = formatter.format(Date())
        if (accountNumber.isNotEmpty()) {
            // The listener runs once the SDK is ready and reads accountNumber at that time, not
            // when the request was made.
            MarketingCloudSdk.requestSdk(object  : MarketingCloudSdk.WhenReadyListener{
                override fun ready(sdk: MarketingCloudSdk) {
                    sdk.getRegistrationManager().edit()
                        .setContactKey(accountNumber)
                        .setAttribute("LastLoginDate", lastLoginDate)
                        .setAttribute("MemberID", accountNumber)
                        .commit()
                }
            })
        }
    }

    /**
     * Each onCreate copies the system's notification permission into the SDK: push is enabled when
     * notifications are allowed and disabled otherwise.
     */
    private fun notificationsStatus() {
        MarketingCloudSdk.requestSdk(object  : MarketingCloudSdk.WhenReadyListener{
            override fun ready(sdk: MarketingCloudSdk) {
                if (NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()) {
                    sdk.getPushMessageManager().enablePush()
                } else {
                    sdk.getPushMessageManager().disablePush()
                }
            }
        })
    }

    internal fun requestNativeLogin(loginParams: JSONObject) {
        // Uses the same endpoint as performLogin but with the "pwalogin" path. The login
        // parameters come from the caller as JSON.
        val nativeLoginUrl = TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_server_endpoint") + "customers/authentication/pwalogin"
        val messageText = Ref.ObjectRef<String>().apply { element = "" }

        GlobalScope.launch(Dispatchers.IO) {
            requestNativeLoginCall(nativeLoginUrl, messageText, this@SignInActivity, loginParams)
        }
    }

    /**
     * The URL ends in accountNumber, so with an empty account it ends at "customers/".
     */
    internal fun getCustomerInformation() {
        val customerInformationUrl = TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_server_endpoint") + "customers/" + accountNumber

        GlobalScope.launch(Dispatchers.IO) {
            try {
                // This call passes the URL, so it resolves to a separate overload that takes a
                // String, not to this method.
                getCustomerInformation(customerInformationUrl)
            } catch (e: IOException) {
                // Offline or an unreachable server: logged, not thrown out of the coroutine.
                Log.e("HTTP URL CONNECTION ERROR", e.toString())
            }
        }
    }

    private fun postVisit() {
        // The configured endpoint's "api/" is replaced with the visit path and a fixed portalId
        // query. An endpoint without "api/" is left unchanged.
        val postVisitUrl = TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_server_endpoint")?.replace("api/", "visit?portalId=CC87A385-C42C-45D7-B667-257B1557A4E9")

        if (!postVisitUrl.isNullOrEmpty()) {
            // The old visit id is cleared before posting, so continueToPortal leaves out otvs
            // until a new id is stored.
            appState?.globalVisitId = ""

            val request = Request.Builder()
                .method("POST", EMPTY_REQUEST)
                .url(postVisitUrl)
                .build()

            // The POST has an empty body and is queued asynchronously through the Firebase
            // Performance wrapper; PostVisitCallback handles the reply.
            FirebasePerfOkHttpClient.enqueue(OkHttpClient().newCall(request), PostVisitCallback())
        } else {
            // A missing or empty endpoint is only logged as an analytics event; no request is
            // made.
            addEvent("View", "postVisitFailure-requestUrl is NULL", null, null)
        }
    }

    companion object {
        /**
         * Holds the JSON media type string as a shared constant.
         */
        const val REQUEST_PROPERTY = "application/json"

        /**
         * The number of failed PIN unlocks at which PIN sign-in is turned off.
         */
        val MAX_INVALID_PIN_ATTEMPTS = 3

        /**
         * NEW_TASK with CLEAR_TASK makes the sign-in screen the only activity in a fresh task, so
         * Back cannot return to earlier screens.
         */
        fun newIntent(context: Context?): Intent {
            val intent = Intent(context, SignInActivity::class.java)

            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK

            return intent
        }
    }
}
