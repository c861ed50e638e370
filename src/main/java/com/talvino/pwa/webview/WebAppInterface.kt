package com.talvino.pwa.webview

import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.annotation.Keep
import com.talvino.pwa.TalviNo
import com.talvino.pwa.activities.SignInActivity
import io.branch.referral.util.BranchEvent
import java.util.HashMap

@Keep
class WebAppInterface(private val activity: Activity) {
    /**
     * Purchase Event Method
     * 1. Called from the JS in order to track the "Free Trial Sign Up" conversion event.
     */
    @JavascriptInterface
    fun trackPurchaseEvent() {
        Log.d(TAG, "trackPurchaseEvent")
        //Branch
        BranchEvent("Free Trial Sign Up").logEvent(activity.applicationContext)
        //Toast for testing only
        val bundleRelease = "bundleRelease".lowercase()
        if (bundleRelease == "debug") {
            Toast.makeText(activity, "trackPurchaseEvent", Toast.LENGTH_SHORT).show()
        }
        // An anonymous HashMap subclass lets the event properties be filled inline.
        TalviNo.trackEvent("sign_up", object : HashMap<String, String>() {
            init {
                put("eventName", "Free Trial Sign Up")
            }
        })
    }

    /**
     * Track Event from the web app (Campaign Details)
     * 1. Forwards campaign detail events sent from the JS.
     */
    @JavascriptInterface
    fun trackEvent(eventName: String?, eventData: String) {
        Log.d(TAG, "trackEvent")
        //Branch
        BranchEvent((if (eventName != null && eventName.length > 0) eventName else "Unknown Event"))
            .addCustomDataProperty("Event Data", eventData)
            .logEvent(activity.applicationContext)
        //Toast for testing only
        val bundleRelease = "bundleRelease".lowercase()
        if (bundleRelease == "debug") {
            Toast.makeText(activity, "trackEvent", Toast.LENGTH_SHORT).show()
        }
        TalviNo.trackEvent(
            "campaign_details",
            object : HashMap<String, String>() {
                init {
                    // The map holds non-null Strings, so a null name becomes an empty string here.
                    put("eventName", eventName ?: "")
                    put("eventData", eventData)
                }
            }
        )
    }

    /**
     * 1. Sign In button from the web app opens the sign-in screen.
     */
    @JavascriptInterface
    fun signInEvent() {
        Log.d(TAG, "signInEvent")
        val intent = SignInActivity.newIntent(TalviNo.ctx.get())
        // If the context reference is null, the safe call skips starting the activity.
        TalviNo.ctx.get()?.startActivity(intent)
    }

    companion object {
        private val TAG: String = "STG-WebAppInterface"
    }
}
