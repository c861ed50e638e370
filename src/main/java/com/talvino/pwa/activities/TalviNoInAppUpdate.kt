/*
 * Asks the Play in-app update service whether a newer version exists and starts either an
 * immediate or a flexible update flow, depending on the update's priority and on how many days the
 * installed version has been stale. The owning activity must forward its onResume,
 * onActivityResult and onDestroy calls here. After a flow starts, install-state listeners wait for
 * the DOWNLOADED status and then show a snackbar whose action finishes the install. currentType
 * remembers the flow type that was started last, so onResume can resume an immediate flow or show
 * the restart prompt again.
 */
package com.talvino.pwa.activities

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.talvino.pwa.R

class TalviNoInAppUpdate(activity: Activity) : InstallStateUpdatedListener {

    private val parentActivity: Activity = activity
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    /**
     * Passed to startUpdateFlowForResult, so onActivityResult can tell this flow's result apart
     * from the activity's other results.
     */
    private val MY_REQUEST_CODE = 500
    /**
     * Updated by startUpdate after each flow is requested, and read by onResume to choose between
     * prompting and resuming.
     */
    private var currentType = 0

    init {
        // Update priority and staleness decide between an immediate and a flexible update
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // Priority 5 goes straight to an immediate flow when that type is allowed, and
                // otherwise starts nothing.
                if (appUpdateInfo.updatePriority() == 5) {
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE)
                    }
                }
                else if (appUpdateInfo.updatePriority() == 4) {
                    // A null staleness starts nothing; for example, staleness 6 days gives
                    // immediate, 4 days gives flexible, and 2 days starts nothing.
                    val daysAfter = appUpdateInfo.clientVersionStalenessDays()
                    if (daysAfter != null && daysAfter >= 5 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE)
                    }
                    else if (daysAfter != null && daysAfter >= 3 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        startUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE)
                    }
                }
                else if (appUpdateInfo.updatePriority() == 3) {
                    // Same scheme with wider thresholds: 30 days or more gives immediate and 15 to
                    // 29 days gives flexible, so staleness 20 starts a flexible flow.
                    val daysAfter = appUpdateInfo.clientVersionStalenessDays()
                    if (daysAfter != null && daysAfter >= 30 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE)
                    }
                    else if (daysAfter != null && daysAfter >= 15 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        startUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE)
                    }
                }
                else if (appUpdateInfo.updatePriority() == 2) {
                    // Thresholds here are 90 days for immediate and 30 days for flexible.
                    val daysAfter = appUpdateInfo.clientVersionStalenessDays()
                    if (daysAfter != null && daysAfter >= 90 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE)
                    }
                    else if (daysAfter != null && daysAfter >= 30 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        startUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE)
                    }
                }
                else if (appUpdateInfo.updatePriority() == 1 || appUpdateInfo.updatePriority() == 0) {
                    // The lowest priorities start a flexible flow at once, whatever the staleness.
                    startUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE)
                }
            }
        }

        // Lets onStateUpdate see install progress for flows started from this instance.
        appUpdateManager.registerListener(this)
    }

    private fun startUpdate(appUpdateInfo: AppUpdateInfo, type: Int) {
        appUpdateManager.startUpdateFlowForResult(
                appUpdateInfo,
                type,
                parentActivity,
                MY_REQUEST_CODE)
        // A fresh listener is registered on each call, including when onResume restarts an
        // immediate flow.
        registerUpdateListener()
        currentType = type
    }

    private fun registerUpdateListener() {
        val listener = InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                popupSnackbarForCompleteUpdate()
            }
        }
        appUpdateManager.registerListener(listener)
    }

    private fun popupSnackbarForCompleteUpdate() {
        // The activity's layout must contain a view with id constraintLayout to anchor the
        // snackbar; LENGTH_INDEFINITE keeps it visible until it is dismissed or its action is
        // tapped.
        val snackbar = Snackbar.make(
                parentActivity.findViewById(R.id.constraintLayout),
                "An update has just been downloaded.",
                Snackbar.LENGTH_INDEFINITE
        )
        // completeUpdate installs the downloaded update, which restarts the app.
        snackbar.setAction("RESTART") { appUpdateManager.completeUpdate() }
        snackbar.setActionTextColor(ContextCompat.getColor(parentActivity, R.color.green))
        snackbar.show()
    }

    fun onResume() {
        appUpdateManager
                .appUpdateInfo
                .addOnSuccessListener { appUpdateInfo ->
                    if (currentType == AppUpdateType.FLEXIBLE) {
                        // Covers a download that finished while the activity was in the
                        // background, so the restart prompt appears again.
                        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                            popupSnackbarForCompleteUpdate()
                        }
                    }
                    else if (currentType == AppUpdateType.IMMEDIATE) {
                        // An immediate flow left while still running reports this availability, so
                        // the flow is started again.
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                            startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE)
                        }
                    }
                }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == MY_REQUEST_CODE) {
            // Non-OK codes, such as a user cancel, are only logged and nothing is retried.
            if (resultCode != Activity.RESULT_OK) {
                Log.e("ERROR", "Update flow failed! Result code: $resultCode")
            }
        }
    }

    fun onDestroy() {
        // Removes only the listener registered in init.
        appUpdateManager.unregisterListener(this)
    }

    override fun onStateUpdate(state: InstallState) {
        // Reached for every install-state change, but only the finished download triggers the
        // restart prompt.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            popupSnackbarForCompleteUpdate()
        }
    }
}
