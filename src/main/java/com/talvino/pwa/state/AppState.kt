/*
 * Keeps app-wide session values as observable properties for Android data binding. Each setter
 * stores the new value and then calls notifyPropertyChanged with its generated BR id, so bound
 * views and listeners read the updated value. No setter compares the old and new values, so
 * assigning an equal value still sends a notification.
 */
package com.talvino.pwa.state

import android.net.Uri
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import com.talvino.pwa.BR
import com.talvino.pwa.models.AuthenticationInformation

class AppState: BaseObservable() {
    @get:Bindable
    var isLoggedIn : Boolean = false
        set(value){
            field = value
            // The id is loggedIn, not isLoggedIn, because data binding drops the is prefix from a
            // Boolean getter's property name.
            notifyPropertyChanged(BR.loggedIn)
        }
    @get:Bindable
    var authenticationInformation : AuthenticationInformation = AuthenticationInformation("","")
        set(value){ field = value
            notifyPropertyChanged(BR.authenticationInformation)
        }
    @get:Bindable
    var appLinkData : Uri = Uri.EMPTY
        set(value) {
            field = value
            notifyPropertyChanged(BR.appLinkData)
        }
    @get:Bindable
    var globalVisitId = ""
        set(value) {
            field = value
            notifyPropertyChanged(BR.globalVisitId)
        }
    @get:Bindable
    var globalClientId = ""
        set(value) {
            field = value
            notifyPropertyChanged(BR.globalClientId)
        }
    @get:Bindable
    var accountNumber = -1
        set(value) {
            field = value
            notifyPropertyChanged(BR.accountNumber)
        }

    @get:Bindable
    var otAuthToken = ""
        set(value){
            field = value
            notifyPropertyChanged(BR.otAuthToken)
        }

    @get:Bindable
    var retrievedAuthToken = ""
        set(value){
            field = value
            notifyPropertyChanged(BR.retrievedAuthToken)
        }

    @get:Bindable
    var loginUsername = ""
        set(value){
            field = value
            notifyPropertyChanged(BR.loginUsername)
        }
    @get:Bindable
    var loginPassword = ""
        set(value){
            field = value
            notifyPropertyChanged(BR.loginPassword)
        }

}
