package com.talvino.pwa.viewmodels

import androidx.databinding.ObservableBoolean
import androidx.lifecycle.ViewModel

/**
 * [ViewModel]
 *
 *  It's main role is to store and manage UI-related data and state for an activity or
 *  a fragment.
 **/
class SignInActivityModel : ViewModel() {
    /**
     * Both flags default to false until capability checks set them.
     */
    val supportsPin = ObservableBoolean(false)
    val supportsBiometrics = ObservableBoolean(false)
}
