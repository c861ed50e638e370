package com.talvino.pwa

import android.os.Looper
import androidkeystore.AndroidKeyStoreProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.security.Security
import org.robolectric.Shadows.shadowOf
import portalbackend.PortalBackend

/**
 * Starts the backend stand-in and points the app at it, as a run on this machine does: Remote Config
 * defaults set in code, the device keystore stand-in installed, preferences and app state reset.
 */
class LocalPortal {
    val backend = PortalBackend()
    val base = backend.baseUrl
    /**
     * The trailing slash is dropped and the rest escaped, so "^origin(/.*)?$" matches the bare
     * origin and every path under it.
     */
    private val origin = Regex.escape(base.removeSuffix("/"))

    init {
        // Providers are JVM-wide; each Robolectric sandbox installs its own copy.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
        // A synchronous clear, so no stored PIN or biometric setting leaks from an earlier test.
        AppPreferenceManager.preferences?.edit()?.clear()?.commit()
        // These values stand in for the XML defaults. The tests' expected URLs are built from the
        // same base.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(
            "pwa_wrapper_server_endpoint" to backend.endpoint,
            "pwa_wrapper_splash_url_android" to "${base}NativeApp/Benefits",
            "pwa_wrapper_allowed_origin_regex" to "^$origin(/.*)?$",
            "pwa_wrapper_other_schemes_regex" to "^(tel|mailto|sms|geo|market|intent):.*$",
            "pwa_wrapper_native_login_redirect_regex" to "^$origin/Authentication/Login.*$",
            "pwa_wrapper_native_sign_up_redirect_regex" to "^$origin/.*SignUp.*$",
            "pwa_wrapper_learning_center_redirect_regex" to "^$origin/LearningCenter.*$",
            "pwa_wrapper_learning_center_url_android" to "${base}LearningCenter",
            "pwa_wrapper_forgot_password_url" to "${base}Account/ForgotPassword?email=%EMAIL%",
            "pwa_wrapper_forgot_username_url" to "${base}Account/ForgotUsername",
            "pwa_wrapper_customer_care_number" to PortalBackend.CUSTOMER_CARE_NUMBER,
            "pwa_wrapper_custom_js_android" to "document.documentElement.classList.add('native-app');",
            "pwa_wrapper_join_url_android" to "${base}Join"
        ))
    }

    fun stop() = backend.stop()

    /** Runs the main looper until [condition] holds; background work posts its results there. */
    fun waitUntil(timeoutMillis: Long = 10000, condition: () -> Boolean) {
        // Throws IllegalStateException("timed out") once the deadline passes with the condition
        // still false.
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs the tasks posted to the main looper. The sleep then gives IO threads time to
            // deliver their next result.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
