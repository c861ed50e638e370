// Stand-in for Firebase Analytics (not served by the registries here): only what this app calls.
// Events go to the device log under the tag "FirebaseAnalytics" instead of Google's servers.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        // Non-string values log as null; Firebase keeps them.
        val text = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.getString(it)}" } ?: ""
        Log.i("FirebaseAnalytics", "$name {$text}")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
