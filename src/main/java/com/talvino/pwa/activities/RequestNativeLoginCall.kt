package com.talvino.pwa.activities

import android.util.Log
import com.talvino.pwa.R
import com.talvino.pwa.TalviNo
import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Second login step that exchanges the first request's body for a token; failures only record an
 * event or a log and leave messageText as it was, except on an unknown host.
 */
suspend fun requestNativeLoginCall(
    serverEndpointUrl: String,
    messageText: Ref.ObjectRef<String>,
    activity: SignInActivity,
    jsonObject: JSONObject
) {

    try {
        val url = URL(serverEndpointUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.doOutput = true

        val outputStream = DataOutputStream(connection.outputStream)
        outputStream.write(jsonObject.toString().toByteArray())
        outputStream.flush()
        outputStream.close()

        // A missing token still continues to the customer lookup below.
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            val result = connection.inputStream?.bufferedReader()?.use { it.readText() }
            val jsonObjectResponse = JSONTokener(result).nextValue() as JSONObject

            if (jsonObjectResponse.has("token")) {
                TalviNo.appState?.otAuthToken = jsonObjectResponse.getString("token")
            } else {
                print("No Token Available")
            }
        } else {
            TalviNo.addEvent("View", "postNativeLoginFailure-${connection.responseCode}", null, null)
        }
        connection.disconnect()
        // Runs whether or not the request succeeded, so customer information is fetched even after
        // a failed native login.
        if (activity.accountNumber.isNotEmpty()) {
            activity.getCustomerInformation()
        }
    } catch (e: UnknownHostException) {
        messageText.element = activity.getString(R.string.possibly_offline_error_message)
    } catch (e: IOException) {
        // An unreachable server: logged, not thrown out of the coroutine.
        Log.e("HTTP URL CONNECTION ERROR", e.toString())
    }
}
