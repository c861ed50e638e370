// Stand-in for Firebase Performance Monitoring (not served by the registries here): only what this
// app calls. No traces are recorded; the call is handed on to OkHttp.
package com.google.firebase.perf.network

import okhttp3.Call
import okhttp3.Callback

object FirebasePerfOkHttpClient {
    @JvmStatic
    fun enqueue(call: Call, callback: Callback) = call.enqueue(callback)
}
