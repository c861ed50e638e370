/*
 * Handles the reply to the visit request. From the otvs cookie it stores appState.globalVisitId,
 * which performLoginRequest later sends. On failure it only logs the error and records an event.
 */
package com.talvino.pwa.activities

import android.util.Log
import com.talvino.pwa.TalviNo
import java.io.IOException
import java.net.HttpURLConnection
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class PostVisitCallback : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("HTTP URL CONNECTION ERROR", e.toString())
        TalviNo.addEvent("View", "postVisitError-$e", null, null)
    }

    override fun onResponse(call: Call, response: Response) {

        // The visit id comes back in the "otvs" cookie
        for (value in response.headers.values("set-cookie")){
            when {
                value.contains("otvs") -> {
                    // For example, "otvs=abc123; Path=/" yields abc123.
                    val otvsValue = value.substringAfter("otvs=").substringBefore(';')
                    TalviNo.appState?.globalVisitId = otvsValue
                    TalviNo.addEvent("View", "LoginView", null, null)
                }
            }
        }

        // Cookies are read before the status is checked, so a non-200 reply can still set the
        // visit id.
        if(response.code != HttpURLConnection.HTTP_OK) {
            TalviNo.addEvent("View", "postVisitFailure-${response.code}", null, null)
        }
        // The body is never read, and closing the response frees its connection.
        response.close()
    }
}
