/*
 * Holds the app-wide setup and shared state. onCreate initializes Firebase, sets the Remote Config
 * defaults, loads the saved visit count and sets up Branch, and the companion keeps all of this
 * for the rest of the app to read. The activity callbacks keep a weak reference to the latest
 * created or resumed activity, and loadDialogFragment shows dialogs over it; MainActivity calls
 * these callbacks from its own lifecycle methods. trackEvent logs named events to Firebase
 * Analytics. addEvent builds a TrackingEvent from the app state ids and posts it as JSON to the
 * Remote Config endpoint on a background coroutine.
 */
package com.talvino.pwa

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.util.Log
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.talvino.pwa.models.TrackingEvent
import com.talvino.pwa.state.AppState
import io.branch.referral.Branch
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TalviNo : Application(), Application.ActivityLifecycleCallbacks {

    override fun onCreate() {
        super.onCreate()
        // Held weakly so the companion does not keep the context alive. trackEvent skips logging
        // when this reference is empty.
        ctx = WeakReference(applicationContext)
        // A fresh AppState is created on each process start, and it stays null until this line
        // runs. addEvent and MainActivity read ids and link data from it.
        appState = AppState()

        // Firebase must be initialized before getInstance on the next line.
        FirebaseApp.initializeApp(this)
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // These defaults apply until fetched values replace them. addEvent reads its endpoint key
        // from this config.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        mFirebaseRemoteConfig = WeakReference(remoteConfig)

        // continueToPortal saves the count of visits to the portal under this key.
        visitCount = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).getInt("LAUNCH_COUNT", 0)

        Branch.getAutoInstance(this)
    }

    /**
     * Records the newest activity so loadDialogFragment can show dialogs over it. MainActivity
     * calls this itself from onCreate.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activityCtx = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        // Also set on resume, so after the user returns from another activity the reference points
        // at the one in front.
        activityCtx = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    companion object {
        private const val TAG = "TalviNo"

        const val ENABLE_MIXED_CONTENT = true
        const val OVERRIDE_USER_AGENT = false
        const val PREFIX_USER_AGENT = true
        const val USER_AGENT = "TalviNoAndroid"
        const val USER_AGENT_PREFIX = "TalviNoAndroidApp"
        const val IS_TEST_MODE = false

        var appState: AppState? = null
        var ctx: WeakReference<Context> = WeakReference(null)
        var activityCtx: WeakReference<Activity> = WeakReference(null)
        var mFirebaseRemoteConfig: WeakReference<FirebaseRemoteConfig> = WeakReference(null)
        var visitCount = 0

        /**
         * Copies each pair into the Bundle as a string, then logs only if the context is still
         * held.
         */
        fun trackEvent(name: String, params: Map<out String?, String?> = emptyMap()) {
            val bundle = Bundle()
            for ((key, value) in params) {
                bundle.putString(key, value)
            }
            ctx.get()?.let { FirebaseAnalytics.getInstance(it).logEvent(name, bundle) }
        }

        /**
         * The event is built on the calling thread, so its timestamp and random unique id are
         * taken at call time. Only the network post runs on the IO dispatcher.
         */
        fun addEvent(type: String?, view: String?, widget: String?, control: String?) {
            val event = TrackingEvent(
                "NativeApp", type, view, widget, control,
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH).format(Date()),
                UUID.randomUUID().toString(),
                appState?.globalVisitId, null, appState?.globalClientId, "APPLICATION_ID_PLACEHOLDER",
                appState?.accountNumber, "CC87A385-C42C-45D7-B667-257B1557A4E9", "TalviNo"
            )
            // No separator is added before "events", so the configured endpoint must end in one
            // for the path to come out right.
            val eventsUrl = mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_server_endpoint") + "events"
            // The caller gets no result: failures reach only the log and are never retried.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val connection = URL(eventsUrl).openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.doOutput = true
                    connection.outputStream.use { it.write(Gson().toJson(event).toByteArray()) }
                    // Any status other than 200, including other 2xx codes, is logged as a
                    // failure.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "addEvent failed: ${connection.responseCode}")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "addEvent failed", e)
                }
            }
        }

        /**
         * Shows nothing when the last recorded activity is gone or is not a FragmentActivity.
         */
        fun loadDialogFragment(fragment: DialogFragment, tag: String) {
            (activityCtx.get() as? FragmentActivity)?.let { fragment.show(it.supportFragmentManager, tag) }
        }

        fun modalDialog(
            context: Context,
            dialogTitle: String,
            dialogMessage: String,
            dialogPositiveText: String,
            dialogNegativeText: String,
            onPositive: () -> Unit
        ) {
            // The message is parsed as HTML, so markup in dialogMessage renders. onPositive runs
            // only for the positive button, and the negative button just dismisses.
            AlertDialog.Builder(context)
                .setTitle(dialogTitle)
                .setMessage(Html.fromHtml(dialogMessage, Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(dialogPositiveText) { _, _ -> onPositive() }
                .setNegativeButton(dialogNegativeText) { dialog, _ -> dialog.dismiss() }
                .show()
        }
    }
}
