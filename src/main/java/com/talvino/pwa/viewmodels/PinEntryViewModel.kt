package com.talvino.pwa.viewmodels

import androidx.databinding.ObservableField
import androidx.lifecycle.ViewModel

/**
 * [ViewModel]
 *
 *  It's main role is to store and manage UI-related data and state for an activity or
 *  a fragment.
 **/
class PinEntryViewModel : ViewModel() {
    var pin = ObservableField<String>("")
    var maskedPin = ObservableField<String>("")

    /**
     * Each slot shows the masked character at that position, or an empty circle when the masked
     * PIN is shorter or null.
     */
    fun getFirstDigit() = maskedPin.get()?.getOrNull(0)?.toString() ?: "\u25cb"
    fun getSecondDigit() = maskedPin.get()?.getOrNull(1)?.toString() ?: "\u25cb"
    fun getThirdDigit() = maskedPin.get()?.getOrNull(2)?.toString() ?: "\u25cb"
    fun getFourthDigit() = maskedPin.get()?.getOrNull(3)?.toString() ?: "\u25cb"

}
