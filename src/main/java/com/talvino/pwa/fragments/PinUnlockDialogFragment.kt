/*
 * Shows a PIN challenge and unlocks the saved credentials when the PIN's hash matches the stored
 * one. It reads the "ciphertext|iv|pinHash" string written during PIN setup, then decrypts the
 * ciphertext with the CryptoUtils key and the stored IV. The decrypted JSON replaces the
 * authentication information in the app state. Each outcome (success, a wrong or unusable PIN, or
 * a cancel) dismisses the dialog first and then calls the matching UnlockFragmentCallBack method.
 */
package com.talvino.pwa.fragments

import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.talvino.pwa.AppPreferenceManager
import com.talvino.pwa.R
import com.talvino.pwa.TalviNo
import com.talvino.pwa.models.AuthenticationInformation
import com.talvino.pwa.utils.CryptoUtils
import java.util.ArrayList

class PinUnlockDialogFragment : DialogFragment(), PinEntryDialogFragment.OnDialogDismissedListener {

    interface UnlockFragmentCallBack {
        fun onSuccess()
        fun onError()
        fun onCancelled()
    }

    /**
     * Read once, when the fragment is constructed. A null key sends any PIN down the error path.
     */
    private val key = CryptoUtils.getKey()
    /**
     * Segments of the stored credential string: index 0 is the ciphertext, index 1 is the IV and
     * the last is the PIN hash.
     */
    private var encryptedData: List<String> = ArrayList()

    var unlockFragmentCallBack: UnlockFragmentCallBack? = null

    /* Lifecycle */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pin_unlock_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TalviNo.trackEvent("pin_challenge")
        // The default "" splits into a one-element list, so last() does not throw even when
        // nothing was stored.
        encryptedData = AppPreferenceManager.getString("PinCredentials", "")?.split("|") ?: ArrayList()
        val pinChallengeDialogFragment = PinEntryDialogFragment(PinEntryDialogFragment.PIN_CHALLENGE, this)
        TalviNo.loadDialogFragment(pinChallengeDialogFragment, "pinChallengeDialog")
    }

    /* PIN entry callbacks */
    override fun onPinEntryDialogDismissed(pinEntryMode: Int, pin: String) {
        // Only the challenge mode is handled here, and callbacks from any other mode are ignored.
        if (pinEntryMode == PinEntryDialogFragment.PIN_CHALLENGE) {
            if (pin.isNotEmpty()) {
                // A missing keystore key leaves the stored credentials unreadable: reported as an error.
                if (CryptoUtils.pinHashMatches(pin, encryptedData.last()) && key != null) {
                    // Stored as "credentials|iv|pinHash"
                    val decipher = CryptoUtils.getDecryptionCipher(key, Base64.decode(encryptedData[1], Base64.DEFAULT))
                    val encryptedCredentials = Base64.decode(encryptedData[0], Base64.DEFAULT)
                    val decryptedCredentials = decipher.doFinal(encryptedCredentials)
                    // The credentials are restored only when appState exists. onSuccess is still
                    // called when it does not.
                    TalviNo.appState?.apply {
                        val gson = Gson()
                        authenticationInformation = gson.fromJson(String(decryptedCredentials), AuthenticationInformation::class.java)
                    }

                    TalviNo.trackEvent("pin_challenge_succeeded")
                    // The dialog is dismissed before the callback is notified, so the receiver
                    // acts after this dialog has closed.
                    dismiss()
                    unlockFragmentCallBack?.onSuccess()
                } else {
                    TalviNo.trackEvent("pin_challenge_failed")
                    dismiss()
                    unlockFragmentCallBack?.onError()
                }
            } else {
                TalviNo.trackEvent("pin_challenge_cancelled")
                dismiss()
                unlockFragmentCallBack?.onCancelled()
            }
        }
    }
}
