/*
 * Walks the user through entering and then confirming a new PIN by opening two
 * PinEntryDialogFragment dialogs in turn, with each one reporting back through
 * onPinEntryDialogDismissed. The first PIN is kept in pinEntered until the confirmation arrives.
 * When both PINs match, the current authentication information is encrypted and stored in
 * preferences as "ciphertext|iv|pinHash", and PIN use is switched on. On every path the flow ends
 * in dismiss, which reports setupResult to the target fragment and to the listener.
 */
package com.talvino.pwa.fragments

import android.app.Activity
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.talvino.pwa.AppPreferenceManager
import com.talvino.pwa.R
import com.talvino.pwa.TalviNo
import com.talvino.pwa.utils.CryptoUtils

class PinSetupDialogFragment : DialogFragment, PinEntryDialogFragment.OnDialogDismissedListener {

    interface OnDialogDismissedListener {
        fun onPinSetupDialogDismissed(resultCode: Int)
    }

    /**
     * Receives RESULT_OK or RESULT_CANCELED once this dialog is dismissed.
     */
    var onDialogDismissedListener: OnDialogDismissedListener? = null
    /**
     * Holds the first PIN until the confirmation step compares against it. It is cleared on a
     * mismatch or a cancelled confirmation.
     */
    var pinEntered: String = ""
    /**
     * Stays RESULT_CANCELED unless onPinSetupSucceeded runs, so every cancel path reports a
     * cancellation without setting it.
     */
    private var setupResult = Activity.RESULT_CANCELED

    @Suppress("UNUSED")
    constructor(): super()

    constructor(listener: OnDialogDismissedListener?): super() {
        onDialogDismissedListener = listener
    }

    override fun getTheme(): Int {
        return R.style.AppTheme
    }

    /* Lifecycle */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pin_setup_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Opening the view starts the flow by loading the first entry dialog, and that dialog
        // calls back into this fragment.
        TalviNo.trackEvent("toggle_pin_on")

        val pinEntryDialogFragment = PinEntryDialogFragment(PinEntryDialogFragment.PIN_ENTRY, this)
        TalviNo.loadDialogFragment(pinEntryDialogFragment, "pinEntryDialog")
    }

    private fun onPinSetupSucceeded(pin: String) {
        // Reuses the existing key, or creates one when CryptoUtils has none yet.
        val key = CryptoUtils.getKey() ?: CryptoUtils.createKey()
        val cipher = CryptoUtils.getEncryptionCipher(key)

        val gson = Gson()
        val json = gson.toJson(TalviNo.appState?.authenticationInformation)
        // The credentials are serialised to JSON before encryption. Base64 output never contains
        // '|', so the joined string can later be split on that character.
        val encodedEncryptedCredentials = Base64.encodeToString(cipher.doFinal(json?.toByteArray()), Base64.DEFAULT)
        // The IV is read from the encryption cipher. It must be stored because decryption needs
        // the same IV.
        val encodedInitializationVector = Base64.encodeToString(cipher.iv, Base64.DEFAULT)
        // The PIN itself is never stored, only its hash. PinUnlockDialogFragment reads the
        // segments by position: index 0 is the ciphertext, index 1 is the IV and the last is the
        // hash.
        val securityDetails = encodedEncryptedCredentials + "|" + encodedInitializationVector + "|" + CryptoUtils.generatePinHash(pin)
        val userNameHash = CryptoUtils.generateMD5Hash(TalviNo.appState?.authenticationInformation?.username ?: "")
        // Because of the safe calls, the later writes and apply run only if putString returns an
        // editor. Resetting InvalidPinAttempts to 0 starts the new PIN with a clean failure count.
        AppPreferenceManager
            .putString("PinCredentials", securityDetails)
            ?.putString("PinUserHash", userNameHash)
            ?.putBoolean("SettingsUsePIN", true)
            ?.putInt("InvalidPinAttempts", 0)
            ?.apply()

        // Must be set before dismiss, because dismiss reads it to report the result.
        setupResult = Activity.RESULT_OK
        dismiss()
    }

    override fun dismiss() {
        // The dialog is closed first, and then the result goes to both receivers.
        super.dismiss()

        // Report the result to the target fragment and the listener: RESULT_OK only once a PIN is
        // set up.
        targetFragment?.onActivityResult(targetRequestCode, setupResult, null)
        onDialogDismissedListener?.onPinSetupDialogDismissed(setupResult)
    }

    /* PIN entry callbacks */
    override fun onPinEntryDialogDismissed(pinEntryMode: Int, pin: String) {
        // An empty PIN from a dialog means the user cancelled that step.
        if (pinEntryMode == PinEntryDialogFragment.PIN_ENTRY) {
            if (pin.isNotEmpty()) {
                pinEntered = pin
                // The confirmation dialog is loaded on the UI thread. Nothing is loaded if the
                // fragment is no longer attached to an activity.
                this.activity?.runOnUiThread {
                    val pinConfirmDialogFragment = PinEntryDialogFragment(PinEntryDialogFragment.PIN_CONFIRM, this)
                    TalviNo.loadDialogFragment(pinConfirmDialogFragment, "pinConfirmDialog")
                }
            } else {
                TalviNo.trackEvent("toggle_pin_on_cancelled")
                TalviNo.addEvent("Tap", "NewPINView", "NewPINScreen", "Cancel")
                dismiss()
            }
        } else if (pinEntryMode == PinEntryDialogFragment.PIN_CONFIRM) {
            // Suppose "1234" is entered and then "1234" is confirmed: the setup succeeds. A
            // confirmation of "1243" is non-empty and different, so the flow restarts at the entry
            // step.
            if (pinEntered == pin) {
                onPinSetupSucceeded(pin)
                TalviNo.trackEvent("toggle_pin_on_succeeded")
                TalviNo.addEvent("Tap", "ConfirmPINView", "ConfirmPINScreen", "PINEnrolledSuccess")
            } else if (pin.isNotEmpty()) {
                pinEntered = ""
                // After a mismatch, only a fresh entry dialog is opened, and this fragment stays
                // open.
                val pinEntryDialogFragment = PinEntryDialogFragment(PinEntryDialogFragment.PIN_ENTRY, this)
                TalviNo.loadDialogFragment(pinEntryDialogFragment, "pinEntryDialog")
                Toast.makeText(this.context, this.getString(R.string.pins_dont_match), Toast.LENGTH_LONG).show()
                TalviNo.trackEvent("toggle_pin_on_mismatch")
                TalviNo.addEvent("Tap", "ConfirmPINView", "ConfirmPINScreen", "PINSDidnotMatch")
            } else {
                pinEntered = ""
                TalviNo.trackEvent("toggle_pin_on_cancelled")
                TalviNo.addEvent("Tap", "ConfirmPINView", "ConfirmPINScreen", "Cancel")
                dismiss()
            }
        }
    }
}
