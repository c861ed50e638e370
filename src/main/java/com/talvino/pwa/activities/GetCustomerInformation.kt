/*
 * Fetches customer data by HTTP GET with the app's auth token and stores any returned
 * globalClientId in TalviNo.appState. The connection is wrapped by Firebase performance
 * instrumentation. The blocking request runs on the caller's dispatcher, while parsing and the
 * state write run on the main dispatcher. A non-200 status is logged and passed to
 * TalviNo.addEvent.
 */
package com.talvino.pwa.activities

import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.talvino.pwa.TalviNo
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Suppress("BlockingMethodInNonBlockingContext")
suspend fun getCustomerInformation(serverEndpointUrl: String) {

    val url = URL(serverEndpointUrl)
    val httpURLConnection: HttpURLConnection =
        FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
    with(httpURLConnection) {
        requestMethod = "GET"
        setRequestProperty("Accept", "application/json")
        setRequestProperty("OTAuthToken", TalviNo.appState?.otAuthToken)
        doInput = true
        doOutput = false

        // Reading responseCode sends the request, so every request property must be set before
        // this line.
        val responseCode = httpURLConnection.responseCode
        if (responseCode == HttpURLConnection.HTTP_OK) {
            val response = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use(BufferedReader::readText)
            withContext(Dispatchers.Main) {
                val gson = GsonBuilder().setPrettyPrinting().create()
                val json: String = gson.toJson(JsonParser.parseString(response))
                // Keeps the text from the first '{' through the last '}'; if no '{' exists,
                // startIndex is -1 and substring throws.
                val jsonResponse = json.substring(
                    startIndex = json.indexOf("{"),
                    endIndex = json.lastIndexOf("}") + 1
                )
                val jo = JSONObject(jsonResponse)
                // A response without globalClientId leaves the stored value unchanged.
                if (jo.has("globalClientId")) {
                    TalviNo.appState?.globalClientId = jo.getString("globalClientId")
                }
            }
        } else {
            Log.e("HTTP URL CONNECTION ERROR", responseCode.toString())
            TalviNo.addEvent("View", "getCustomerError-$responseCode", null, null)
        }
    }
}
