/*
 * Exercises PIN and biometric sign-in through SignInActivity and its dialog fragments under
 * Robolectric, signing in as the second backend user. The tests answer the offer dialogs, tap
 * keypad buttons looked up through digits, and finish prompt sessions with ShadowBiometricPrompt;
 * reachedPortal waits for MainActivity to launch. storeCredentials writes an encrypted credential
 * record directly, so the PIN and biometric buttons can be tested without going through setup.
 * deleteKeystoreKey then removes the key, so the tests can check the error shown when the stored
 * record cannot be used.
 */
package com.talvino.pwa.fragments

import android.app.Activity
import android.content.DialogInterface
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentFactory
import com.google.gson.Gson
import com.talvino.pwa.AppPreferenceManager
import com.talvino.pwa.LocalPortal
import com.talvino.pwa.R
import com.talvino.pwa.TalviNo
import com.talvino.pwa.activities.MainActivity
import com.talvino.pwa.activities.SignInActivity
import com.talvino.pwa.models.AuthenticationInformation
import com.talvino.pwa.utils.CryptoUtils
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import portalbackend.PortalBackend

/** PIN and biometric sign-in through the fragments as SignInActivity joins them. */
@RunWith(RobolectricTestRunner::class)
class PinAndBiometricSignInTest {
    private val portal = LocalPortal()
    private val app = RuntimeEnvironment.getApplication()
    private val member = PortalBackend.USERS[1]
    /**
     * Keypad ids indexed by digit value, so digits[digit - '0'] maps the character '7' to
     * R.id.input7.
     */
    private val digits = listOf(R.id.input0, R.id.input1, R.id.input2, R.id.input3, R.id.input4,
        R.id.input5, R.id.input6, R.id.input7, R.id.input8, R.id.input9)

    @After
    fun tearDown() = portal.stop()

    /**
     * Unlike the sign-in test's open(), this one does not mark the offers as made, so a password
     * sign-in goes through the biometric and PIN offers.
     */
    private fun open(): SignInActivity {
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        portal.waitUntil { TalviNo.appState!!.globalVisitId.isNotEmpty() }
        return activity
    }

    private fun SignInActivity.signIn() {
        signInActivityBinding.userName.setText(member.username)
        signInActivityBinding.password.setText(member.password)
        signInActivityBinding.signInButton.performClick()
    }

    private fun answerOffer(title: Int, button: Int) {
        // Waits for the latest dialog whose title matches the given string resource, clicks the
        // given button, then drains the main looper.
        portal.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == app.getString(title) }
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Only the component is checked; the intent is consumed from the queue.
     */
    private fun reachedPortal() = portal.waitUntil {
        shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name
    }

    /** Types [pin] on the keypad of the entry dialog under [tag] that is not [previous]; returns it. */
    private fun SignInActivity.enterPin(tag: String, pin: String, previous: PinEntryDialogFragment? = null): PinEntryDialogFragment {
        // The view check makes sure the keypad is inflated. previous excludes a dialog already
        // used, because a retry shows a new fragment under the same tag.
        portal.waitUntil { supportFragmentManager.findFragmentByTag(tag).let { it != null && it !== previous && it.view != null } }
        val entry = supportFragmentManager.findFragmentByTag(tag) as PinEntryDialogFragment
        for (digit in pin) entry.requireView().findViewById<View>(digits[digit - '0']).performClick()
        // Half a second of idle lets delayed work scheduled by the keypad run before the caller
        // checks the result.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        return entry
    }

    private fun SignInActivity.cancelPinEntry() {
        portal.waitUntil { supportFragmentManager.findFragmentByTag("pinEntryDialog")?.view != null }
        supportFragmentManager.findFragmentByTag("pinEntryDialog")!!.requireView().findViewById<View>(R.id.inputCancel).performClick()
    }

    /**
     * load(null) is required before an AndroidKeyStore instance can be used.
     */
    private fun deleteKeystoreKey() =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("SCORESENSEPWA_BIOMETRICS_KEY")

    /**
     * Encrypts the member's credentials as Gson JSON with a newly created key, then stores
     * base64(ciphertext)|base64(iv) followed by suffix; flag 0 is Base64.DEFAULT. The PIN tests
     * pass "|" plus the PIN's MD5, which gives three fields.
     */
    private fun storeCredentials(preference: String, suffix: String) {
        val cipher = CryptoUtils.getEncryptionCipher(CryptoUtils.createKey())
        val secret = cipher.doFinal(Gson().toJson(AuthenticationInformation(member.username, member.password)).toByteArray())
        AppPreferenceManager.putString(preference, Base64.encodeToString(secret, 0) + "|" + Base64.encodeToString(cipher.iv, 0) + suffix)?.commit()
    }

    @Test
    fun biometricOfferSetsUpBiometricSignIn() {
        val activity = open()
        activity.signIn()
        // After a password sign-in the biometric offer comes first. Accepting it and passing the
        // prompt turns biometrics on and stores the credentials.
        answerOffer(R.string.enable_biometrics_title, DialogInterface.BUTTON_POSITIVE)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        reachedPortal()
        assertTrue(AppPreferenceManager.getBoolean("SettingsUseBiometrics", false))
        assertEquals(CryptoUtils.generateMD5Hash(member.username), AppPreferenceManager.getString("BiometricUserHash", null))
        // A biometric record has two fields, ciphertext and IV, and no hash.
        assertEquals(2, AppPreferenceManager.getString("BiometricCredentials", "")!!.split("|").size)
    }

    @Test
    fun pinOfferAsksAgainOnMismatchThenStoresThePin() {
        val activity = open()
        activity.signIn()
        // Declining biometrics leads on to the PIN offer.
        answerOffer(R.string.enable_biometrics_title, DialogInterface.BUTTON_NEGATIVE)
        answerOffer(R.string.enable_pin_title, DialogInterface.BUTTON_POSITIVE)

        // Digits are masked after a pause; backspace takes the last one off.
        portal.waitUntil { activity.supportFragmentManager.findFragmentByTag("pinEntryDialog")?.view != null }
        val keypad = activity.supportFragmentManager.findFragmentByTag("pinEntryDialog")!!.requireView()
        assertEquals(app.getString(R.string.enter_your_new_pin), keypad.findViewById<TextView>(R.id.pinEntryTitle).text)
        // Counts the views that show the masking bullet character.
        val bullets = { ArrayList<View>().also { keypad.findViewsWithText(it, "\u25cf", View.FIND_VIEWS_WITH_TEXT) }.size }
        keypad.findViewById<View>(R.id.input7).performClick()
        keypad.findViewById<View>(R.id.input8).performClick()
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        // After 20 ms only the first digit is masked; the second stays visible until the 500 ms
        // pause has passed.
        assertEquals(1, bullets())
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(2, bullets())
        keypad.findViewById<View>(R.id.inputBs).performClick()
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        assertEquals(1, bullets())
        // The keypad still holds 7 after the backspace, so typing 246 makes the new PIN 7246.
        val first = activity.enterPin("pinEntryDialog", "246")

        // The confirmation 2460 differs from 7246, so a mismatch toast appears and a new entry
        // dialog follows.
        val confirm = activity.enterPin("pinConfirmDialog", "2460")
        assertEquals(app.getString(R.string.pins_dont_match), ShadowToast.getTextOfLatestToast())
        // The retry is a new fragment under the same tag, so first is passed as previous; 1357 is
        // then entered and confirmed.
        val again = activity.enterPin("pinEntryDialog", "1357", first)
        activity.enterPin("pinConfirmDialog", "1357", confirm)
        assertNotSame(first, again)
        reachedPortal()
        assertTrue(AppPreferenceManager.getBoolean("SettingsUsePIN", false))
        // The stored third field is not the plain MD5 of 1357, which is the salting the comment
        // below relies on.
        assertNotEquals(CryptoUtils.generateMD5Hash("1357"), AppPreferenceManager.getString("PinCredentials", "")!!.split("|")[2])
        assertEquals(CryptoUtils.generateMD5Hash(member.username), AppPreferenceManager.getString("PinUserHash", null))
        // The salted PIN hash unlocks PIN sign-in.
        val next = open()
        next.signInActivityBinding.pinSignIn.performClick()
        next.enterPin("pinChallengeDialog", "1357")
        reachedPortal()
    }

    @Test
    fun cancellingPinSetupGoesOnToThePortal() {
        // Marking only the biometric offer as made makes the PIN offer the first dialog.
        AppPreferenceManager.putBoolean("OfferedBiometricSignIn", true)?.commit()
        val activity = open()
        activity.signIn()
        answerOffer(R.string.enable_pin_title, DialogInterface.BUTTON_POSITIVE)
        activity.cancelPinEntry()
        reachedPortal()
        // Cancelling the new-PIN entry still continues to the portal and leaves PIN sign-in off.
        assertFalse(AppPreferenceManager.getBoolean("SettingsUsePIN", false))

        // A cancelled setup reports so; the entry dialog can be recreated by the system.
        var result: Int? = null
        // Drains pending work before the setup fragment is loaded directly.
        ShadowLooper.idleMainLooper()
        TalviNo.loadDialogFragment(PinSetupDialogFragment(object : PinSetupDialogFragment.OnDialogDismissedListener {
            override fun onPinSetupDialogDismissed(resultCode: Int) { result = resultCode }
        }), "pinSetupDialog")
        activity.cancelPinEntry()
        assertEquals(Activity.RESULT_CANCELED, result)
        // FragmentFactory instantiates by class name, which needs a public no-argument
        // constructor, the same path the system uses to recreate the dialog.
        FragmentFactory().instantiate(app.classLoader, PinEntryDialogFragment::class.java.name)
    }

    @Test
    fun biometricButtonSignsInWithTheStoredCredentialsAndErrorsToast() {
        // An empty suffix gives the two-field biometric record. The PIN offer is marked as made so
        // it cannot appear after the sign-in.
        storeCredentials("BiometricCredentials", "")
        AppPreferenceManager.putBoolean("SettingsUseBiometrics", true)?.putBoolean("OfferedPinSignIn", true)?.commit()
        val activity = open()
        assertEquals(View.VISIBLE, activity.signInActivityBinding.biometricSignIn.visibility)

        activity.signInActivityBinding.biometricSignIn.performClick()
        ShadowLooper.idleMainLooper()
        // An authentication error from the prompt leads to the generic biometric sign-in error
        // toast.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")
        portal.waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.unexpected_biometric_sign_in_error) }

        activity.signInActivityBinding.biometricSignIn.performClick()
        ShadowLooper.idleMainLooper()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        reachedPortal()
        assertEquals(member.username, TalviNo.appState!!.authenticationInformation.username)
        assertTrue(TalviNo.appState!!.isLoggedIn)

        // Without the keystore key a recognised finger reports an error.
        deleteKeystoreKey()
        // The toast count is recorded first, so any new toast ends the wait, whatever its text.
        val toasts = ShadowToast.shownToastCount()
        activity.signInActivityBinding.biometricSignIn.performClick()
        ShadowLooper.idleMainLooper()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        portal.waitUntil { ShadowToast.shownToastCount() > toasts }
    }

    @Test
    fun pinButtonSignsInAndTheThirdWrongPinTurnsPinOff() {
        // The record's third field is the MD5 of 2580, and the run starts with one invalid attempt
        // already counted.
        storeCredentials("PinCredentials", "|" + CryptoUtils.generateMD5Hash("2580"))
        AppPreferenceManager.putBoolean("SettingsUsePIN", true)?.putInt("InvalidPinAttempts", 1)?.commit()
        // Biometrics report unavailable, so only the PIN button is shown.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(false)
        val activity = open()
        assertEquals(View.VISIBLE, activity.signInActivityBinding.pinSignIn.visibility)
        assertEquals(View.GONE, activity.signInActivityBinding.biometricSignIn.visibility)

        activity.signInActivityBinding.pinSignIn.performClick()
        activity.enterPin("pinChallengeDialog", "2580")
        reachedPortal()
        // A correct PIN resets InvalidPinAttempts from 1 to 0.
        assertEquals(0, AppPreferenceManager.getInt("InvalidPinAttempts", -1))
        assertEquals(member.username, TalviNo.appState!!.authenticationInformation.username)

        activity.signInActivityBinding.pinSignIn.performClick()
        // Starting from 0, three wrong PINs in a row: 0000 and 1111 show the PIN error toast. 2222
        // shows the too-many-attempts toast, turns PIN off, removes the credentials and starts
        // SignInActivity again.
        var entry = activity.enterPin("pinChallengeDialog", "0000")
        assertEquals(app.getString(R.string.pin_sign_in_error), ShadowToast.getTextOfLatestToast())
        entry = activity.enterPin("pinChallengeDialog", "1111", entry)
        activity.enterPin("pinChallengeDialog", "2222", entry)
        assertEquals(app.getString(R.string.too_many_invalid_pin_attempts), ShadowToast.getTextOfLatestToast())
        assertFalse(AppPreferenceManager.getBoolean("SettingsUsePIN", true))
        assertEquals(null, AppPreferenceManager.getString("PinCredentials", null))
        assertEquals(SignInActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // A freshly opened activity then hides the PIN button.
        assertEquals(View.GONE, open().signInActivityBinding.pinSignIn.visibility)

        // Without the keystore key the right PIN reports an error.
        storeCredentials("PinCredentials", "|" + CryptoUtils.generateMD5Hash("2580"))
        AppPreferenceManager.putBoolean("SettingsUsePIN", true)?.putInt("InvalidPinAttempts", 0)?.commit()
        // With the record and setting restored but the keystore key deleted, the correct PIN leads
        // to the PIN error toast instead of the portal.
        deleteKeystoreKey()
        val again = open()
        again.signInActivityBinding.pinSignIn.performClick()
        again.enterPin("pinChallengeDialog", "2580")
        assertEquals(app.getString(R.string.pin_sign_in_error), ShadowToast.getTextOfLatestToast())
    }
}
