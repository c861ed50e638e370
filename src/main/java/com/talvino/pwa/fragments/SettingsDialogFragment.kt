/*
 * Sets both switches from the saved settings before binding their listeners. The listeners react
 * only to changes that differ from what is saved, so refreshSwitches can set the switches without
 * opening a dialog or clearing anything. Turning a switch on shows a setup dialog with this
 * fragment as its target. When that dialog reports back through onActivityResult, the switches are
 * read again from AppPreferenceManager, so a cancelled setup leaves the switch off. The biometric
 * switch is shown only when the device supports weak biometric authentication.
 */
package com.talvino.pwa.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.biometric.BiometricManager
import androidx.fragment.app.DialogFragment
import com.talvino.pwa.AppPreferenceManager
import com.talvino.pwa.R
import com.talvino.pwa.TalviNo

/**
 * Native settings screen: turns PIN and biometric sign-in on (through their setup dialogs, which
 * report back to this fragment as their target) and off (clearing what they stored).
 */
class SettingsDialogFragment : DialogFragment() {
    private lateinit var pinSwitch: CompoundButton
    private lateinit var biometricsSwitch: CompoundButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pinSwitch = view.findViewById(R.id.pinSwitch)
        biometricsSwitch = view.findViewById(R.id.biometricsSwitch)
        // Any result other than BIOMETRIC_SUCCESS hides the switch, though its listener is still
        // bound below.
        biometricsSwitch.visibility =
            if (BiometricManager.from(requireContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) View.VISIBLE else View.GONE
        // Runs before the listeners are bound, so setting the saved state here triggers no
        // listener.
        refreshSwitches()

        pinSwitch.bindSetting(AppPreferenceManager.SettingsUsePIN, "pinSetupDialog",
            AppPreferenceManager.PinUserHash, AppPreferenceManager.PinCredentials) { PinSetupDialogFragment() }
        biometricsSwitch.bindSetting(AppPreferenceManager.SettingsUseBiometrics, "biometricsSetupDialog",
            AppPreferenceManager.BiometricUserHash, AppPreferenceManager.BiometricCredentials) { BiometricsSetupDialogFragment() }
    }

    /**
     * On: the setup dialog under [tag], which stores the setting. Off: the setting and what it stored
     * are cleared.
     */
    @Suppress("DEPRECATION")
    private fun CompoundButton.bindSetting(setting: String, tag: String, userHash: String, credentials: String, setup: () -> DialogFragment) {
        setOnCheckedChangeListener { _, isChecked ->
            if (isChecked == AppPreferenceManager.getBoolean(setting, false)) return@setOnCheckedChangeListener
            if (isChecked) {
                val dialog = setup()
                // The target lets the setup dialog report back to onActivityResult here under
                // SETUP_REQUEST_CODE.
                dialog.setTargetFragment(this@SettingsDialogFragment, SETUP_REQUEST_CODE)
                // Shown through the activity TalviNo last recorded; nothing is shown if that
                // reference is empty.
                TalviNo.loadDialogFragment(dialog, tag)
            } else {
                // The null-safe chain skips the write when no editor is returned. Otherwise one
                // apply clears the flag, the user hash and the credentials together.
                AppPreferenceManager.putBoolean(setting, false)?.putString(userHash, null)?.putString(credentials, null)?.apply()
            }
        }
    }

    /* The setup dialogs report here when they close, whatever came of them. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SETUP_REQUEST_CODE) {
            // Re-reading the saved flags puts a switch back off when setup ended without saving,
            // and on when setup stored the setting.
            refreshSwitches()
        }
    }

    private fun refreshSwitches() {
        pinSwitch.isChecked = AppPreferenceManager.getBoolean(AppPreferenceManager.SettingsUsePIN, false)
        biometricsSwitch.isChecked = AppPreferenceManager.getBoolean(AppPreferenceManager.SettingsUseBiometrics, false)
    }

    companion object {
        /**
         * Both setup dialogs share this code, so a result does not say which one closed;
         * refreshSwitches re-reads both switches.
         */
        private const val SETUP_REQUEST_CODE = 1
    }
}
