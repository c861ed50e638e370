/*
 * Looks up the progress bar, offline view and WebView once, so the activity's layout must already
 * be set. Progress below 100 shows the bar and 100 hides it (40 shows it at 40). Going offline
 * makes the WebView invisible but keeps its layout space.
 */
package com.talvino.pwa.ui

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import com.talvino.pwa.R

/**
 * Shows the portal screen's loading progress and offline state.
 */
class UIManager(activity: Activity) {
    private val progressBar: ProgressBar = activity.findViewById(R.id.progressBar)
    private val offlineView: View = activity.findViewById(R.id.offlineView)
    private val webView: View = activity.findViewById(R.id.webView)

    fun setLoading(isLoading: Boolean) {
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    fun setLoadingProgress(progress: Int) {
        progressBar.progress = progress
        setLoading(progress < 100)
    }

    fun setOffline(isOffline: Boolean) {
        offlineView.visibility = if (isOffline) View.VISIBLE else View.GONE
        webView.visibility = if (isOffline) View.INVISIBLE else View.VISIBLE
    }
}
