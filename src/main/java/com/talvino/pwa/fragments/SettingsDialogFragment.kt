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
        biometricsSwitch.visibility =
            if (BiometricManager.from(requireContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) View.VISIBLE else View.GONE
        refreshSwitches()

        pinSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked == AppPreferenceManager.getBoolean(AppPreferenceManager.SettingsUsePIN, false)) return@setOnCheckedChangeListener
            if (isChecked) {
                showSetupDialog(PinSetupDialogFragment(), "pinSetupDialog")
            } else {
                AppPreferenceManager.putBoolean(AppPreferenceManager.SettingsUsePIN, false)
                    ?.putString(AppPreferenceManager.PinUserHash, null)?.putString(AppPreferenceManager.PinCredentials, null)?.apply()
            }
        }
        biometricsSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked == AppPreferenceManager.getBoolean(AppPreferenceManager.SettingsUseBiometrics, false)) return@setOnCheckedChangeListener
            if (isChecked) {
                showSetupDialog(BiometricsSetupDialogFragment(), "biometricsSetupDialog")
            } else {
                AppPreferenceManager.putBoolean(AppPreferenceManager.SettingsUseBiometrics, false)
                    ?.putString(AppPreferenceManager.BiometricUserHash, null)?.putString(AppPreferenceManager.BiometricCredentials, null)?.apply()
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun showSetupDialog(fragment: DialogFragment, tag: String) {
        fragment.setTargetFragment(this, SETUP_REQUEST_CODE)
        TalviNo.loadDialogFragment(fragment, tag)
    }

    /* The setup dialogs report here when they close, whatever came of them. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SETUP_REQUEST_CODE) {
            refreshSwitches()
        }
    }

    private fun refreshSwitches() {
        pinSwitch.isChecked = AppPreferenceManager.getBoolean(AppPreferenceManager.SettingsUsePIN, false)
        biometricsSwitch.isChecked = AppPreferenceManager.getBoolean(AppPreferenceManager.SettingsUseBiometrics, false)
    }

    companion object {
        private const val SETUP_REQUEST_CODE = 1
    }
}
