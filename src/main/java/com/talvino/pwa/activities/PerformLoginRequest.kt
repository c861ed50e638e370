/*
 * Sends the username and password as JSON by POST to the given endpoint and turns the HTTP outcome
 * into text held in the shared Ref holders (messageText, titleText, telephoneNumber). On 200 it
 * marks the user logged in, reads ssoUrl and accountNumber from the body, and may pass the same
 * request JSON, now with AccountNumber added, to activity.requestNativeLogin. On 401 or 400 it
 * reads the error body to choose lockout text, credential errors or a generic message. Other
 * status codes and exceptions set a generic or offline message. The function ends by calling
 * showLoginResult on the main dispatcher with the three holder values.
 */
package com.talvino.pwa.activities

import com.google.gson.JsonParser
import com.talvino.pwa.AppPreferenceManager
import com.talvino.pwa.R
import com.talvino.pwa.TalviNo
import com.talvino.pwa.models.AuthenticationInformation
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun performLoginRequest(
    username: String,
    password: String,
    serverEndpointUrl: String,
    messageText: Ref.ObjectRef<String>,
    activity: SignInActivity,
    telephoneNumber: Ref.ObjectRef<String>,
    titleText: Ref.ObjectRef<String>,
    context: SignInActivity
) {
    // This object is later extended with AccountNumber and sent on by requestNativeLogin, so the
    // second request also carries the credentials.
    val jsonObject = JSONObject()
    jsonObject.put("UserName", username)
    jsonObject.put("Password", password)
    jsonObject.put("applicationId", "APPLICATION_ID_PLACEHOLDER")
    // globalVisitId comes from the otvs cookie that PostVisitCallback stores; with org.json, a
    // null value leaves the key out of the body.
    jsonObject.put("globalVisitId", TalviNo.appState?.globalVisitId)

    try {
        val url = URL(serverEndpointUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        // doOutput has to be set before outputStream is read, or the connection refuses to give a
        // stream for the body.
        connection.doOutput = true

        val outputStream = DataOutputStream(connection.outputStream)
        outputStream.write(jsonObject.toString().toByteArray())
        outputStream.flush()
        outputStream.close()

        // Reading responseCode sends the request and waits for the reply; network errors thrown
        // here go to the catch blocks below.
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            TalviNo.trackEvent("login_succeeded")

            // The state change is queued on the UI thread, and this coroutine carries on without
            // waiting for it.
            activity.runOnUiThread {
                TalviNo.appState?.authenticationInformation = AuthenticationInformation(username, password)
                TalviNo.appState?.isLoggedIn = true
            }
            AppPreferenceManager.putBoolean("HasViewedFTUE", true)?.apply()

            val result = connection.inputStream?.bufferedReader()?.readText()
            // The success body must be a JSON object; any other body makes asJsonObject throw, and
            // the generic catch then shows the unexpected-error message.
            val jsonElement = JsonParser().parse(result)
            val jsonTree = jsonElement.asJsonObject

            if (jsonTree.has("ssoUrl")) {
                activity.ssoUrl = jsonTree.get("ssoUrl").asString
                // Biometric sign-in is offered before PIN, and the portal is opened only when
                // neither can be enabled.
                when {
                    activity.couldEnableBiometricSignIn() -> activity.offerBiometricSignIn()
                    activity.couldEnablePinSignIn() -> activity.offerPinSignIn()
                    else -> activity.continueToPortal()
                }
            }
            if (jsonTree.has("accountNumber")) {
                activity.accountNumber = jsonTree.get("accountNumber").asString
                // An account number that does not fit an int is kept in app state as unknown (-1).
                TalviNo.appState?.accountNumber = activity.accountNumber.toIntOrNull() ?: -1
                // An empty account number skips the native login. A value too long for an int,
                // such as 12345678901, is still sent as text even though app state holds -1.
                if (activity.accountNumber.isNotEmpty()) {
                    jsonObject.put("AccountNumber", activity.accountNumber)
                    activity.requestNativeLogin(jsonObject)
                }
            }

            // This event is recorded whether or not ssoUrl or accountNumber were present.
            TalviNo.addEvent("Tap", "Login", "Form", "LoginSuccess")
        } else if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || connection.responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            TalviNo.trackEvent("login_unauthorized")
            // Bodies for 400 and 401 come from errorStream, not inputStream.
            val result = connection.errorStream?.bufferedReader()?.readText()
            val jsonElement = JsonParser().parse(result)
            val jsonTree = jsonElement.asJsonObject

            // Lockout is checked first, so a locked account shows lockout text even when
            // errorMessages are present.
            if (jsonTree.has("isLockedOut") && jsonTree.get("isLockedOut").asBoolean) {

                TalviNo.addEvent("Tap", "Login", "Form", "LoginFailure - AccountLocked")

                if (jsonTree.has("errorMessages") && jsonTree.get("errorMessages").isJsonArray) {
                    // Messages are joined with <br>, so the messages A and B become "A<br>B".
                    messageText.element = jsonTree.get("errorMessages").asJsonArray.joinToString("<br>") { jsonElement ->
                        lockoutMessageText(jsonElement)
                    }

                    // If the freemium marker appears anywhere, the whole text is replaced, and
                    // telephoneNumber keeps its earlier value.
                    if (messageText.element.contains(activity.getString(R.string.freemium_indicator))) {
                        messageText.element = activity.getString(R.string.freemium_lockout_message)
                    } else {
                        // Pick the phone number (ddd-ddd-dddd) out of the lockout message
                        val regex = Regex("\\d{3}-\\d{3}-\\d{4}")
                        // Only the first match is used, and no match gives an empty number.
                        telephoneNumber.element = regex.find(messageText.element)?.value ?: ""
                    }
                } else {
                    messageText.element = activity.getString(R.string.fallback_lockout_message)

                    TalviNo.addEvent("Tap", "Login", "Form", "AccountIsLocked")

                    // Prefer the number from the response, otherwise the one from remote config
                    telephoneNumber.element =
                        if (jsonTree.has("customerCareNumber") && !jsonTree.get("customerCareNumber").isJsonNull)
                            jsonTree.get("customerCareNumber").asString
                        else
                            TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_customer_care_number") ?: ""

                    // An empty number leaves the fallback text followed only by a period.
                    messageText.element += telephoneNumber.element + "."
                }
            } else if (jsonTree.has("errorMessages") && jsonTree.get("errorMessages").isJsonArray) {
                TalviNo.addEvent("Tap", "Login", "Form", "InCorrectUsernameOrPassword")

                val errorMessages = jsonTree.get("errorMessages").asJsonArray
                messageText.element = errorMessages.joinToString("<br>") { jsonElement ->
                    credentialsErrorMessageText(jsonElement)
                }

                // The title is set only here; every other path keeps the titleText the caller
                // passed in.
                titleText.element = activity.getString(R.string.incorrect_credentials_title)
            } else {
                // This covers a 400 or 401 reply with neither a lockout flag nor an errorMessages
                // array.
                messageText.element = activity.getString(R.string.invalid_username_or_password)
            }
        } else {
            // Any other status, such as 500, lands here.
            TalviNo.trackEvent("login_failed")
            TalviNo.addEvent("Tap", "Login", "Form", "LoginFailure")
            messageText.element = activity.getString(R.string.unexpected_error_message)
        }
        // Disconnect is reached only when no exception was thrown.
        connection.disconnect()
    } catch (e: UnknownHostException) {
        TalviNo.trackEvent("login_failed_connectivity")
        messageText.element = activity.getString(R.string.possibly_offline_error_message)
    } catch (e: Exception) {
        TalviNo.trackEvent("login_failed_unknown")
        messageText.element = activity.getString(R.string.unexpected_error_message)
    }

    // showLoginResult updates the UI, so it runs on the main dispatcher whatever branch set the
    // texts.
    withContext(Dispatchers.Main) {
        activity.showLoginResult(context, titleText.element, messageText.element, telephoneNumber.element)
    }
}
