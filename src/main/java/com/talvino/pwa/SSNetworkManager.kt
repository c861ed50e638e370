package com.talvino.pwa

import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SSNetworkManager {
    companion object{
        fun serviceProvider(endpointUrl: String, requestMethod: String){
            // Runs on IO in GlobalScope, so the request is not cancelled with any screen and the
            // caller gets no result or error back.
            GlobalScope.launch(Dispatchers.IO) {
                // This is where we can fetch data from the URL Endpoint
                val httpURLConnection = FirebasePerfUrlConnection.instrument(URL(endpointUrl).openConnection()) as HttpURLConnection
                try {
                    httpURLConnection.setRequestProperty("Accept", "application/json") // The format of response we want to get from the server
                    // Sent even when appState or its token is null.
                    httpURLConnection.setRequestProperty("OTAuthToken", TalviNo.appState?.otAuthToken)
                    httpURLConnection.requestMethod = requestMethod
                    httpURLConnection.doInput = true
                    httpURLConnection.doOutput = false
                    // Check if the connection is successful
                    val responseCode = httpURLConnection.responseCode
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // readText decodes as UTF-8 regardless of the response charset.
                        val response = httpURLConnection.inputStream.bufferedReader().use { it.readText() }  // Read the response as UTF-8
                        withContext(Dispatchers.Main) {
                            // This is where we use the received JSON data
                            val gson = GsonBuilder().setPrettyPrinting().create()
                            // The formatted JSON is discarded; a body that is not valid JSON makes
                            // parseString throw on the main thread.
                            gson.toJson(JsonParser.parseString(response))   // Todo - Handle the received JSON data

                        }
                    } else {
                        // Non-200 codes are reported; network exceptions are logged below.
                        Log.e("HTTP URL CONNECTION ERROR", responseCode.toString())
                        TalviNo.addEvent("View", "getCustomerError-$responseCode", null, null)
                    }
                } catch (e: IOException) {
                    // Offline or an unreachable server: logged, not thrown out of the coroutine.
                    Log.e("HTTP URL CONNECTION ERROR", e.toString())
                } finally {
                    httpURLConnection.disconnect()
                }
            }
        }
    }
}
