/*
 * Shows a numeric keypad dialog that collects a PIN of up to PIN_SIZE digits and reports it to a
 * listener. Each digit tap appends to the view model's pin and shows the new digit unmasked in
 * maskedPin. It also restarts a 500 ms timer on the shared Handler. When the timer fires, runMask
 * turns every character into a bullet and closes the dialog once the PIN is full. The overridden
 * dismiss passes the current pin to the listener; the Cancel key clears it first, so the listener
 * gets an empty string.
 */
package com.talvino.pwa.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.talvino.pwa.R
import com.talvino.pwa.TalviNo
import com.talvino.pwa.databinding.FragmentPinEntryDialogBinding
import com.talvino.pwa.viewmodels.PinEntryViewModel

/**
 * pinEntryMode selects the title and analytics event and is passed back to the listener on close.
 * Both have defaults, so the system can recreate the fragment; the listener is then null.
 */
class PinEntryDialogFragment (
    private var pinEntryMode: Int = PIN_ENTRY,
    private var onDialogDismissedListener: OnDialogDismissedListener? = null
    ) : DialogFragment() {
    companion object {
        /**
         * Caps digit input and triggers the automatic close in runMask.
         */
        val PIN_SIZE: Int = 4
        val PIN_ENTRY: Int = 1
        val PIN_CONFIRM: Int = 2
        /**
         * Any mode other than PIN_ENTRY or PIN_CONFIRM, this one included, gets the generic "enter
         * your pin" title.
         */
        val PIN_CHALLENGE: Int = 3
    }

    interface OnDialogDismissedListener {
        fun onPinEntryDialogDismissed(pinEntryMode: Int, pin: String)
    }
    private lateinit var pinEntryDialogBinding: FragmentPinEntryDialogBinding
    /**
     * The handler and runMask exist only after onCreateView; digit taps and onCancel both use
     * them.
     */
    private var mHandler: Handler? = null
    private var runMask: Runnable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        pinEntryDialogBinding = DataBindingUtil.inflate(
            LayoutInflater.from(context),
            R.layout.fragment_pin_entry_dialog,
            container,
            false)
        pinEntryDialogBinding.lifecycleOwner = this
        // A fresh model is made on each view creation, so entered digits are not carried into a
        // recreated view.
        pinEntryDialogBinding.model = PinEntryViewModel()

        // Only the first character of this string is used as the bullet.
        val bullet = getString(R.string.pin_bullet)
        mHandler = Handler()
        // Masks every entered digit and closes the dialog once the PIN is complete
        runMask = Runnable {
            // For example, pin "123" becomes maskedPin "•••".
            pinEntryDialogBinding.model?.maskedPin?.set(pinEntryDialogBinding.model?.pin?.get()?.map{bullet[0]}?.toCharArray()?.joinToString(""))
            pinEntryDialogBinding.invalidateAll()
            // The fourth digit stays visible for the full delay before the dialog closes.
            if (pinEntryDialogBinding.model?.pin?.get()?.length == PIN_SIZE) {
                dismiss()
            }

        }

        val pinEntryTitle = pinEntryDialogBinding.pinEntryTitle
        pinEntryTitle.setText(if (pinEntryMode == PIN_ENTRY)R.string.enter_your_new_pin else if (pinEntryMode == PIN_CONFIRM) R.string.confirm_your_new_pin else R.string.enter_your_pin)

        for (button in listOf(
            pinEntryDialogBinding.input0,
            pinEntryDialogBinding.input1,
            pinEntryDialogBinding.input2,
            pinEntryDialogBinding.input3,
            pinEntryDialogBinding.input4,
            pinEntryDialogBinding.input5,
            pinEntryDialogBinding.input6,
            pinEntryDialogBinding.input7,
            pinEntryDialogBinding.input8,
            pinEntryDialogBinding.input9)) {
            button.setOnClickListener {
                // Taps beyond PIN_SIZE digits are ignored; a null pin counts as length 0.
                if ((pinEntryDialogBinding.model?.pin?.get()?.length ?: 0) < PIN_SIZE) {
                    val value = (it as MaterialButton).text
                    // Removing the pending pass before reposting restarts the 500 ms window, so
                    // masking waits until typing pauses.
                    mHandler?.removeCallbacks(runMask!!)
                    // The mask is built from the pin before appending, so pin "12" plus a tap on
                    // "3" shows "••3".
                    pinEntryDialogBinding.model?.maskedPin?.set(pinEntryDialogBinding.model?.pin?.get()?.map{_ -> bullet[0]}?.toCharArray()?.joinToString("") + value)
                    pinEntryDialogBinding.model?.pin?.set(pinEntryDialogBinding.model?.pin?.get()?.plus(value))
                    pinEntryDialogBinding.invalidateAll()
                    mHandler?.postDelayed(runMask!!, 500)
                }
            }
        }
        pinEntryDialogBinding.inputCancel.setOnClickListener {
            // Clearing first makes the following dismiss report an empty PIN.
            pinEntryDialogBinding.model?.pin?.set("")
            dismiss()
        }
        pinEntryDialogBinding.inputBs.setOnClickListener {
            val pinLen = pinEntryDialogBinding.model?.pin?.get()?.length ?: 0
            if (pinLen > 0) {
                pinEntryDialogBinding.model?.pin?.set(pinEntryDialogBinding.model?.pin?.get()?.substring(0, pinLen - 1))
                // Both strings are cut to pinLen - 1, so "••3" for pin "123" becomes "••"
                // alongside "12".
                pinEntryDialogBinding.model?.maskedPin?.set(pinEntryDialogBinding.model?.maskedPin?.get()?.substring(0, pinLen - 1))
            }
            pinEntryDialogBinding.invalidateAll()
        }

        if (pinEntryMode == PIN_ENTRY) {
            TalviNo.addEvent("View", "NewPINView", null, null)
        }
        else {
            // PIN_CONFIRM and PIN_CHALLENGE both log ConfirmPINView.
            TalviNo.addEvent("View", "ConfirmPINView", null, null)
        }
        return pinEntryDialogBinding.root
    }
    /**
     * Back-press or outside-touch cancellation reports an empty PIN rather than any partial input,
     * and stops a pending mask pass from reporting the PIN a second time.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        runMask?.let { mHandler?.removeCallbacks(it) }
        onDialogDismissedListener?.onPinEntryDialogDismissed(pinEntryMode,"")
    }

    override fun dismiss() {
        super.dismiss()
        // Called by runMask on a full PIN, so the listener gets, for example, "1234"; after
        // recreation the listener is null and nothing is reported.
        onDialogDismissedListener?.onPinEntryDialogDismissed(pinEntryMode,pinEntryDialogBinding.model?.pin?.get() ?: "")
    }

    override fun getTheme() = R.style.AppTheme
}
