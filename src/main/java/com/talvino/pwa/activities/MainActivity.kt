/*
 * Hosts the portal WebView. onCreate builds UIManager and WebViewHelper, sets this activity as the
 * JavaScript callback target and then routes the launch intent; onNewIntent routes later intents
 * the same way. Lifecycle methods forward to TalviNo's activity callbacks, which keep the current
 * activity for dialogs, and pause and resume also reach WebViewHelper. Back presses go to the web
 * history first. The JSCallBack methods arrive off the main thread, so each posts its work with
 * runOnUiThread.
 */
package com.talvino.pwa.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.talvino.pwa.R
import com.talvino.pwa.TalviNo
import com.talvino.pwa.TalviNo.Companion.appState
import com.talvino.pwa.fragments.SettingsDialogFragment
import com.talvino.pwa.ui.UIManager
import com.talvino.pwa.webview.JSCallBack
import com.talvino.pwa.webview.WebViewHelper

class MainActivity : AppCompatActivity(), JSCallBack {

    private lateinit var uiManager: UIManager
    internal lateinit var webViewHelper: WebViewHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_NoActionBar)
        (application as TalviNo).onActivityCreated(this, savedInstanceState)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        uiManager = UIManager(this)
        // Needs uiManager, and UIManager looks up views, so setContentView and UIManager must come
        // first.
        webViewHelper = WebViewHelper(this, uiManager)
        // setupWebView reads the callback once, so it is set first.
        webViewHelper.jsCallBackInterface = this
        webViewHelper.setupWebView()

        // Retry hides the offline view before reloading home, so the WebView is visible while it
        // loads.
        findViewById<View>(R.id.retryButton).setOnClickListener {
            uiManager.setOffline(false)
            webViewHelper.loadHome()
        }

        loadIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        loadIntent(intent)
    }

    /**
     * Only ACTION_VIEW intents carry a link; anything else, or a view intent without data, loads
     * home. The "Login" match is case-sensitive and anywhere in the URL. Example:
     * …/Account/Login?returnurl=/Reports is stored in the app state and opens SignInActivity
     * instead of loading.
     */
    private fun loadIntent(intent: Intent) {
        val link = if (intent.action == Intent.ACTION_VIEW) intent.data else null
        if (link == null) {
            webViewHelper.loadHome()
        } else if (link.toString().contains("Login")) {
            // An app link to the Login page signs in natively; SignInActivity reads it from the app state.
            appState?.appLinkData = link
            startActivity(SignInActivity.newIntent(applicationContext))
        } else {
            // Per MainActivityTest, WebViewHelper loads home instead when the link's origin is not
            // allowed.
            webViewHelper.loadIntentUrl(link.toString())
        }
    }

    override fun onStart() {
        (application as TalviNo).onActivityStarted(this)
        super.onStart()
    }

    override fun onResume() {
        (application as TalviNo).onActivityResumed(this)
        super.onResume()
        // Per MainActivityTest, WebViewHelper reloads home here when a sign-up page was showing.
        webViewHelper.onResume()
    }

    override fun onPause() {
        (application as TalviNo).onActivityPaused(this)
        super.onPause()
        // Per MainActivityTest, WebViewHelper's pause sets FLAG_SECURE on the window.
        webViewHelper.onPause()
    }

    override fun onStop() {
        (application as TalviNo).onActivityStopped(this)
        super.onStop()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // goBack returns false when there is no web history, and only then does default back
        // handling finish the activity.
        if (!webViewHelper.goBack()) {
            super.onBackPressed()
        }
    }

    /* JSCallBack: called from the page's JavaScript thread */
    @Suppress("DEPRECATION")
    override fun hideNavBar() {
        runOnUiThread {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun showSettingsScreen() {
        runOnUiThread {
            SettingsDialogFragment().show(supportFragmentManager, "settingsDialog")
        }
    }

    override fun printCreditReport() {
        runOnUiThread {
            webViewHelper.createWebPrintJob()
        }
    }

    companion object {
        /**
         * NEW_TASK lets callers start it from a non-activity context, such as the application
         * context.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
