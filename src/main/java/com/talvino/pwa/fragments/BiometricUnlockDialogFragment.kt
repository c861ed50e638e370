/*
 * Shows a biometric prompt and, when it succeeds, decrypts the credentials that
 * BiometricsSetupDialogFragment stored under "BiometricCredentials" and puts them into the app
 * state. The prompt delivers its callbacks on a single-thread executor created for each view, and
 * every outcome shuts that executor down and dismisses the dialog. The host learns the outcome
 * through the optional unlockFragmentCallBack. It gets onSuccess after the credentials are
 * restored, onCancelled when the negative button is pressed, and onError for any other error,
 * including a missing key. Each outcome is also tracked as an analytics event.
 */
package com.talvino.pwa.fragments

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
import com.talvino.pwa.models.AuthenticationInformation
import com.talvino.pwa.utils.CryptoUtils
import java.util.concurrent.Executors

class BiometricUnlockDialogFragment : DialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_biometric_unlock_dialog, container, false)
    }

    /**
     * Read only inside the prompt callbacks, so it must be set before authentication ends. If it
     * is left null, outcomes are still tracked and the dialog still dismisses, but nothing is
     * notified.
     */
    var unlockFragmentCallBack: UnlockFragmentCallBack? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TalviNo.trackEvent("biometrics_challenge")

        val unlockPrompt = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Please confirm your identity")
                .setDescription("Use biometrics to sign back in")
                .setConfirmationRequired(true)
                .setNegativeButtonText("Cancel").build()

        // The prompt callbacks run on this background thread, not the main thread. That is why the
        // toast is posted with runOnUiThread.
        val executor =  Executors.newSingleThreadExecutor()
        val callback = object : BiometricPrompt.AuthenticationCallback() {

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)

                // Pressing the Cancel button counts as a cancellation, not a failure, so no toast
                // is shown.
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON)  {

                    TalviNo.trackEvent("biometrics_challenge_cancelled")
                    unlockFragmentCallBack?.onCancelled()

                } else {

                    TalviNo.trackEvent("biometrics_challenge_failed")
                    // If the fragment is already detached, activity is null and the toast is
                    // skipped. onError still fires.
                    activity?.runOnUiThread {
                        Toast.makeText((TalviNo.activityCtx.get() as Context), errString, Toast.LENGTH_LONG).show()
                    }

                    unlockFragmentCallBack?.onError()
                }

                // Dismissed on both branches, so every error outcome closes the dialog. Errors and
                // success end the prompt, so its thread is no longer needed.
                executor.shutdown()
                dismiss()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                TalviNo.trackEvent("biometrics_challenge_succeeded")

                // A missing key leaves the stored credentials unreadable: reported as an error.
                val key = CryptoUtils.getKey() ?: return onAuthenticationError(BiometricPrompt.ERROR_VENDOR, getString(R.string.unexpected_biometric_sign_in_error))
                // Stored as "<ciphertext>|<iv>", both Base64-encoded
                val items = AppPreferenceManager.getString("BiometricCredentials", "")?.split("|")
                // Assumes setup already stored the credentials; a value without "|" throws here.
                val cipher = CryptoUtils.getDecryptionCipher(key, Base64.decode(items?.get(1), Base64.DEFAULT))
                // Decrypts the ciphertext part with a cipher set up with the stored IV. The
                // plaintext is the JSON that the setup dialog produced with Gson.
                val decryptedCreds = cipher.doFinal(Base64.decode(items?.get(0), Base64.DEFAULT))
                // If appState is null, the decrypted credentials are dropped, yet onSuccess below
                // is still called.
                TalviNo.appState?.authenticationInformation = Gson().fromJson(decryptedCreds.toString(Charsets.UTF_8), AuthenticationInformation::class.java)

                unlockFragmentCallBack?.onSuccess()
                executor.shutdown()
                dismiss()
            }
        }

        // The prompt is bound to this fragment, and its results arrive on the executor above.
        BiometricPrompt(this, executor, callback).authenticate(unlockPrompt)
    }

    interface UnlockFragmentCallBack {
        fun onSuccess()
        fun onError()
        fun onCancelled()
    }}
