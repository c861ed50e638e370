/*
 * Enrolls the user in biometric sign-in. After a successful prompt, it serializes the current
 * authenticationInformation to JSON, encrypts it with a CryptoUtils key and saves it along with an
 * MD5 hash of the username and the SettingsUseBiometrics flag. Every outcome ends in dismiss(),
 * which reports setupResult to the listener and to any target fragment before closing. setupResult
 * starts as RESULT_CANCELED and becomes RESULT_OK only after the preferences are written. The
 * prompt callbacks run on a single-thread executor created for each view, and each outcome shuts
 * it down.
 */
package com.talvino.pwa.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.talvino.pwa.AppPreferenceManager
import com.talvino.pwa.R
import com.talvino.pwa.TalviNo
import com.talvino.pwa.utils.CryptoUtils
import java.util.concurrent.Executors

/**
 * The constructor listener is copied into onDialogDismissedListener by init. It can be replaced
 * later through that property.
 */
class BiometricsSetupDialogFragment(listener: OnDialogDismissedListener? = null) : DialogFragment() {
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_biometrics_setup_dialog, container, false)
    }

    var onDialogDismissedListener: OnDialogDismissedListener? = null
    /**
     * Stays RESULT_CANCELED for cancellation and for errors. dismiss() reports whatever value this
     * holds when it runs.
     */
    private var setupResult = Activity.RESULT_CANCELED

    init {
        onDialogDismissedListener = listener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TalviNo.trackEvent("toggle_biometrics_on")

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometrics_prompt_title))
                .setDescription(getString(R.string.biometrics_prompt_description))
                .setNegativeButtonText(getString(R.string.cancel)).build()

        val executor =  Executors.newSingleThreadExecutor()
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)

                // The negative button is treated as a cancellation: it is tracked, but no toast is
                // shown.
                if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    TalviNo.trackEvent("toggle_biometrics_on_failed")
                    activity?.runOnUiThread {
                        Toast.makeText(TalviNo.activityCtx.get() as Context, errString, Toast.LENGTH_LONG).show()
                    }
                } else {
                    TalviNo.trackEvent("toggle_biometrics_on_cancelled")
                }

                // Errors and success end the prompt, so its thread is no longer needed.
                executor.shutdown()
                this@BiometricsSetupDialogFragment.dismiss()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                TalviNo.trackEvent("toggle_biometrics_on_succeeded")
                TalviNo.addEvent("Tap", "BiometricSettingsView", "EnrollInBiometrics", "BiometricEnrolledSuccess")

                // An existing key is reused and a new one is created only when none exists.
                // Enrolling again therefore overwrites the stored credentials under the same key.
                val key = CryptoUtils.getKey() ?: CryptoUtils.createKey()
                val cipher = CryptoUtils.getEncryptionCipher(key)
                // If appState is null, Gson serializes null as the text "null", and that text is
                // what gets encrypted.
                val creds = Gson().toJson(TalviNo.appState?.authenticationInformation)?.toByteArray()
                // Stored as "<ciphertext>|<iv>", both Base64-encoded
                val encryptedCredentials = Base64.encodeToString(cipher.doFinal(creds), Base64.DEFAULT) + "|" + Base64.encodeToString(cipher.iv, Base64.DEFAULT)
                // A missing username falls back to hashing an empty string.
                val userNameHash = CryptoUtils.generateMD5Hash(TalviNo.appState?.authenticationInformation?.username ?: "")

                // All three values are written in one chained edit that ends in apply().
                AppPreferenceManager.putString("BiometricCredentials", encryptedCredentials)?.putString("BiometricUserHash", userNameHash)?.putBoolean("SettingsUseBiometrics", true)?.apply()
                // Set only after the write, so dismiss() reports success only once the credentials
                // are saved.
                setupResult = Activity.RESULT_OK

                executor.shutdown()
                this@BiometricsSetupDialogFragment.dismiss()
            }
        }

        BiometricPrompt(this, executor, callback).authenticate(promptInfo)
    }

    /**
     * Reports RESULT_OK once enrolled and RESULT_CANCELED when cancelled or failed.
     */
    override fun dismiss() {
        onDialogDismissedListener?.onBiometricSetupDialogDismissed(setupResult)
        // Also passes the same result to a target fragment, if one was set, using the stored
        // request code and no Intent data.
        targetFragment?.onActivityResult(targetRequestCode, setupResult, null)
        super.dismiss()
    }

    interface OnDialogDismissedListener {
        fun onBiometricSetupDialogDismissed(resultCode: Int)
    }}
