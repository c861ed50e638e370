package com.talvino.pwa.viewmodels

import androidx.databinding.ObservableBoolean
import androidx.lifecycle.ViewModel

/**
 * [ViewModel]
 *
 *  It's main role is to store and manage UI-related data and state for an activity or
 *  a fragment.
 **/
class MainActivityModel : ViewModel() {
    /**
     * Starts false until a login sets it; data-bound views observe changes.
     */
    val isLoggedIn = ObservableBoolean(false)
}
