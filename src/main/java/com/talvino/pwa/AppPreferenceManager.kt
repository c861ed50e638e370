/*
 * Wraps one private SharedPreferences file in static get and put helpers, plus a set of key names.
 * The file is opened once, when the companion is first used, through TalviNo.ctx. If that yields
 * null, every getter returns its default and every putter returns null. The put helpers return an
 * editor without saving it, so the caller must apply or commit it.
 */
package com.talvino.pwa

import android.content.Context
import android.content.SharedPreferences

class AppPreferenceManager {
    companion object {
        private const val PREFS_FILENAME = "com.talvino.pwa.prefs"

        /**
         * This is evaluated once, when the companion is initialized, so a context missing at that
         * moment leaves it null for the rest of the process.
         */
        val preferences: SharedPreferences? = TalviNo.ctx.get()?.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

        fun getBoolean(key: String, defValue: Boolean): Boolean {
            return preferences?.getBoolean(key, defValue) ?: defValue
        }

        /**
         * Each put call opens its own editor, so two separate put calls need two apply or commit
         * calls.
         */
        fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor? {
            return preferences?.edit()?.putBoolean(key, value)
        }

        fun getString(key: String, defValue: String?): String? {
            return preferences?.getString(key, defValue) ?: defValue
        }

        fun putString(key: String, value: String?): SharedPreferences.Editor? {
            return preferences?.edit()?.putString(key, value)
        }

        fun getInt(key: String, defValue: Int): Int {
            return preferences?.getInt(key, defValue) ?: defValue
        }

        fun putInt(key: String, value: Int): SharedPreferences.Editor? {
            return preferences?.edit()?.putInt(key, value)
        }

        const val HasPostponedUpdate = "HasPostponedUpdate"
        const val HasViewedFTUE = "HasViewedFTUE"

        // Settings
        const val SettingsUsePIN  = "SettingsUsePIN"
        const val SettingsUseBiometrics  = "SettingsUseBiometrics"

        // Remember Me
        const val RememberMe = "RememberMe"
        const val RememberedEmailAddress = "RememberedEmailAddress"

        // PIN and Biometric Sign In
        const val InvalidPinAttempts = "InvalidPinAttempts"
        const val OfferedPinSignIn = "OfferedPinSignIn"
        const val OfferedBiometricSignIn = "OfferedBiometricSignIn"
        const val PinUserHash = "PinUserHash"
        const val PinCredentials = "PinCredentials"
        const val BiometricUserHash = "BiometricUserHash"
        const val BiometricCredentials = "BiometricCredentials"
    }
}
