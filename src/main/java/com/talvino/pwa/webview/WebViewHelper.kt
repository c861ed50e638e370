/*
 * Wraps the activity's single WebView and holds every rule for how the hosted web app is loaded,
 * navigated and shown. setupWebView must run first: it sets the settings, the two JavaScript
 * bridges and the chrome and page clients, and it captures jsCallBackInterface at that moment.
 * From then on each page start and each new-window request passes through handleUrlLoad, which
 * keeps URLs matching a remote-config regex in the WebView and sends any other to a deep-link
 * intent or a Custom Tab. The activity's lifecycle calls onPause/onResume, and the menu or back
 * handling calls loadHome, loadIntentUrl, goBack and createWebPrintJob. The same remote-config
 * values are read again on each call rather than cached.
 */
package com.talvino.pwa.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Message
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.browser.customtabs.CustomTabsIntent

import com.talvino.pwa.BuildConfig
import com.talvino.pwa.R
import com.talvino.pwa.TalviNo
import com.talvino.pwa.activities.SignInActivity
import com.talvino.pwa.ui.UIManager

import io.reactivex.subjects.PublishSubject

import java.util.HashMap
import java.util.Locale

/**
 *  WebViewHelper
 *
 *  Purpose of this class is to work with the web view
 *
 */
class WebViewHelper(private val activity: Activity, private val uiManager: UIManager) : View.OnScrollChangeListener {

    private val webView: WebView = activity.findViewById(R.id.webView)
    /**
     * Built once and reused by handleUrlLoad, so the NEW_TASK and CLEAR_TASK flags added there
     * accumulate on this one intent across launches.
     */
    private var builder = CustomTabsIntent.Builder()
    private var customTabsIntent = builder.build()
    private val webSettings = webView.settings
    /**
     * Set true just before the native sign-in screen is started from onPageStarted, and never
     * reset here; once true, onPageFinished no longer opens the sign-in screen for Authentication
     * pages.
     */
    private var isLoginScreen = false

    enum class ScrollDirection { Up, Down }
    /**
     * Receives one event for each vertical scroll change from onScrollChange.
     */
    private val scrollDirectionChanged: PublishSubject<ScrollDirection> = PublishSubject.create()

    /* URL of the last credit report page, used for printing */
    var printJobUrl: String = ""

    /*********************************/
    /* Check network connection availability */
    private fun isNetworkAvailable(): Boolean {
        // Answers offline when there is no active network or it lacks the internet capability.
        val connectivityManager: ConnectivityManager =
                activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cap = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

        // A null capability object, as when no network is active, counts as offline.
        return cap?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    }

    /* Configure cache */
    @Suppress("DEPRECATION")
    private fun useCache(use: Boolean) {
        // Offline, pages are taken from the cache even when stale, with the network used only on a
        // miss; online, normal cache validation applies.
        if (use) {
            webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        } else {
            webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        }
    }

    /* Force use of cache if offline */
    fun forceCacheIfOffline() {
        // Called from setupWebView; the mode stays as chosen until this runs again, so
        // connectivity changes after that are not picked up by themselves.
        useCache(!isNetworkAvailable())
    }

    /**
     * Must be assigned before setupWebView, because that method passes the current value into
     * JavaScriptMessageHandlers; an assignment made later never reaches the bridge, and a null one
     * makes every bridge call do nothing.
     */
    var jsCallBackInterface: JSCallBack? = null

    /*********************************/
    /* Enable in-app WebView */
    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView() {
        CookieManager.getInstance().setAcceptCookie(true)
        // Enable javascript
        webSettings.javaScriptEnabled = true

        // Needed for target=blank hrefs
        webSettings.setSupportMultipleWindows(true)

        // Enable debugging over adb
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Debugging over adb is enabled only for the debug build type, whatever the letter
            // case of its name.
            if (BuildConfig.BUILD_TYPE.toLowerCase(Locale.ROOT) == "debug") {
                WebView.setWebContentsDebuggingEnabled(true)
            }
        }

        // Support Local Storage
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            val databasePath = activity.applicationContext.filesDir.absolutePath
            webSettings.databasePath = databasePath
        }

        webSettings.domStorageEnabled = true

        webSettings.databaseEnabled = true

        // Pages reach these objects as window.Android and window.JSMessageHandler; the functions
        // defined in onPageFinished call the second one.
        webView.addJavascriptInterface(WebAppInterface(activity), "Android")
        webView.addJavascriptInterface(JavaScriptMessageHandlers(jsCallBackInterface), "JSMessageHandler")

        // Enable mixed html/https content
        if (TalviNo.ENABLE_MIXED_CONTENT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // Runs after the settings above, so the cache mode chosen here reflects connectivity at
        // setup time.
        forceCacheIfOffline()

        // Set user agent
        if (TalviNo.OVERRIDE_USER_AGENT || TalviNo.PREFIX_USER_AGENT) {
            // With both flags set the override is applied first and the prefix added in front of
            // it; for example prefix P and agent U give "P U". With only the prefix flag set, P
            // goes before the WebView's default agent.
            var ua = webSettings.userAgentString
            if (TalviNo.OVERRIDE_USER_AGENT)
                ua = TalviNo.USER_AGENT
            if (TalviNo.PREFIX_USER_AGENT)
                ua = "${TalviNo.USER_AGENT_PREFIX} $ua"

            webSettings.userAgentString = ua
        }

        // Handles new windows and loading progress
        webView.webChromeClient = object : WebChromeClient() {
            // Returning true with a WebView placed in the transport accepts the new window; the
            // popup view is only a carrier whose first navigation is taken over by the client set
            // below.
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                // Set up webview
                val newWebView = WebView(activity.applicationContext)
                // WebView's disk cache is per application and the main webView's offline mode
                // reads it, so only the in-memory cache is cleared here.
                newWebView.clearCache(false)
                newWebView.clearFormData()
                newWebView.clearHistory()
                newWebView.settings.javaScriptEnabled = true
                newWebView.settings.setSupportZoom(true)
                newWebView.settings.builtInZoomControls = true

                // Enable Offline DOM Storage
                newWebView.settings.domStorageEnabled = true
                newWebView.settings.setSupportMultipleWindows(true)

                // The message target reads the WebView from the transport, so it must be assigned
                // before sendToTarget.
                val transport = resultMsg.obj as WebView.WebViewTransport
                transport.webView = newWebView
                resultMsg.sendToTarget()

                newWebView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        // A sign-out link opened in a new window is logged here, since that
                        // navigation never reaches the main view's onPageFinished under its own
                        // URL.
                        if (url.contains("LogOff")) {
                            TalviNo.addEvent("View", "PortalHamburgerMenu", "NativeApp-Signout", "Signout")
                        }
                        // This popup WebView never loads a URL itself: an allowed URL loads in the
                        // main webView, any other is handed on by handleUrlLoad.
                        if (!handleUrlLoad(view, url)) webView.loadUrl(url)
                        return true
                    }
                }

                return true
            }
            // Passes each loading percentage, from 0 to 100, straight to the UI manager.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                uiManager.setLoadingProgress(newProgress)
                super.onProgressChanged(view, newProgress)
            }
        }

        // Handles page loads, native login/sign-up redirects and load errors
        webView.webViewClient = object : WebViewClient() {
            // The two patterns are read on each page start, so changes to remote config apply to
            // the next navigation.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                val nativeLoginRedirectRegex = TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_native_login_redirect_regex")
                val nativeSignUpRedirectRegex = TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_native_sign_up_redirect_regex")

                // A match starts the native sign-in screen and returns early, so handleUrlLoad is
                // skipped for that URL and the page keeps loading underneath.
                if (nativeLoginRedirectRegex != null && nativeLoginRedirectRegex.toRegex().matches(url)) {
                    isLoginScreen = true
                    val intent = SignInActivity.newIntent(TalviNo.ctx.get())
                    TalviNo.ctx.get()?.startActivity(intent)
                    return
                } else if (nativeSignUpRedirectRegex != null && nativeSignUpRedirectRegex.toRegex().matches(url)) {
                    // A sign-up page match is only logged; control still falls through to
                    // handleUrlLoad.
                    TalviNo.addEvent("Tap", "NativeAppSignUpButtonView", "NativeAppBenefitsPage", "NativeAppSignUpButton")
                    if (TalviNo.IS_TEST_MODE) {
                        val params = HashMap<String?, String?>()
                        params["isTestMode"] = "Android"
                        TalviNo.trackEvent("sign_up",params)
                    } else {
                        TalviNo.trackEvent("sign_up")
                    }
                }
                // The return value is not used; for a URL outside the allowed pattern the call
                // itself stops this load and opens the URL outside the WebView.
                handleUrlLoad(view, url)
            }

            // Only errors for the page itself are acted on: a request is handled only when its URL
            // equals the view's current URL, so failing images or scripts are ignored.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                val requestURL = request.url?.toString()
                if (view.url == requestURL) {
                    handleLoadError(error.errorCode)
                }
            }

            // The old-style callback is left empty so that the deprecated path takes no action.
            @Deprecated("")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                // Keeps the newest credit report URL, which createWebPrintJob uses as the print
                // job's name.
                if (url.contains("CreditReport")) {
                    printJobUrl = url
                }
                if (url.contains("LogOff")) {
                    TalviNo.addEvent("View", "PortalHamburgerMenu", "NativeApp-Signout", "Signout")
                }
                // Sends the user back to the native sign-in screen when the web app lands on an
                // authentication page that matches the login pattern, unless that screen was
                // already opened from onPageStarted.
                if (url.contains("Authentication") && !isLoginScreen) {
                    val nativeLoginRedirectRegex = TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_native_login_redirect_regex")
                    if (nativeLoginRedirectRegex != null && nativeLoginRedirectRegex.toRegex().matches(url)) {
                        val intent = SignInActivity.newIntent(TalviNo.ctx.get())
                        TalviNo.ctx.get()?.startActivity(intent)
                        TalviNo.addEvent("View", "BackToLoginScreen-$url", null, null)
                    }
                }

                // The custom script is wrapped in a function that runs at once; with no remote
                // config the body is empty and the call has no effect.
                val customJS = TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_custom_js_android") ?:  ""
                webView.loadUrl("javascript:(function() { $customJS})()")

                // The campaign URL is put inside single quotes in the script, so it is set on
                // window.ot only when remote config gives a non-empty value.
                val campaignUrl = TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_join_url_android") ?:  ""
                if (campaignUrl!="") {
                    webView.loadUrl("javascript:(function() { window.ot = window.ot || {}; window.ot.pwaWrapperCampaignUrl = \'$campaignUrl\'; })()")
                }

                // Hides the navigation bar
                webView.evaluateJavascript("javascript:" +
                        "\n         window.hideNativeNavigationBar = function(){\n" +
                        "         JSMessageHandler.hideNativeNavigationBar()\n" +
                        "         }\n ", null)

                // Launch native settings screen
                webView.evaluateJavascript("javascript:" +
                        "\n         window.displayNativeSettingsScreen = function(){\n" +
                        "         JSMessageHandler.displayNativeSettingsScreen()\n" +
                        "         }\n ", null)

                // Launch native print screen
                webView.evaluateJavascript("javascript:" +
                        "\n         window.nativeAppPrintCallback = function(){\n" +
                        "         JSMessageHandler.nativeAppPrintCallback()\n" +
                        "         }\n ", null)
            }
        }

        webView.setOnScrollChangeListener(this)
    }

    /**
     * Each method is called from page JavaScript through the bridge and forwards to the callback
     * it was built with; a null callback turns all three into no-ops.
     */
    class JavaScriptMessageHandlers(private val jsCallBackInterface: JSCallBack?) {

        @JavascriptInterface
        fun hideNativeNavigationBar() {
            jsCallBackInterface?.hideNavBar()
        }

        @JavascriptInterface
        fun displayNativeSettingsScreen() {
            jsCallBackInterface?.showSettingsScreen()
        }

        @JavascriptInterface
        fun nativeAppPrintCallback() {
            jsCallBackInterface?.printCreditReport()
        }

    }

    /*********************************/
    /* WebView lifecycle */
    fun onPause() {
        webView.onPause()

        // The window is marked secure while paused; onResume clears the flag only when the current
        // page matches neither redirect pattern, and otherwise loads a new page and leaves it set.
        activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    fun onResume() {
        webView.onResume()

        // The patterns are checked in order: the sign-up match reloads the splash URL, the
        // learning-centre match reloads its own URL, and only a page matching neither clears the
        // secure flag.
        val nativeSignUpRedirectRegex = TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_native_sign_up_redirect_regex")
        val learningCenterRegex = TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_learning_center_redirect_regex")

        // webView.url may be null; the template then yields "null", which is what the regexes are
        // matched against.
        if (nativeSignUpRedirectRegex != null && nativeSignUpRedirectRegex.toRegex().matches("${webView.url}")) {
            // An empty value from missing remote config is passed to loadUrl as it stands.
            val loginUrl = TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_splash_url_android") ?:  ""
            webView.loadUrl(loginUrl)
        } else if (learningCenterRegex != null && learningCenterRegex.toRegex().matches("${webView.url}")) {
            val learningCenterUrl = TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_learning_center_url_android") ?:  ""
            webView.loadUrl(learningCenterUrl)
        } else {
            activity.window.clearFlags(
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
    }

    /*********************************/
    /* Helpers */
    private fun showNoAppDialog(thisActivity: Activity) {
        // Shown when a URL leaving the WebView finds no activity to open it.
        AlertDialog.Builder(thisActivity).setTitle(R.string.noapp_heading).setMessage(R.string.noapp_description).show()
    }

    /**
     * Unsupported-scheme and unknown errors step back one page after 100 ms; every other
     * page-level error switches the UI to its offline state.
     */
    private fun handleLoadError(errorCode: Int) {
        when (errorCode) {
            WebViewClient.ERROR_UNSUPPORTED_SCHEME, WebViewClient.ERROR_UNKNOWN -> {
                // The handler posts to the calling thread's looper, so goBack runs on the thread
                // that received the error callback.
                Handler().postDelayed({
                    goBack()
                }, 100)
            }
            else -> {
                uiManager.setOffline(true)
            }
        }
    }

    /*********************************/
    /* Handlers for changing url */
    internal fun handleUrlLoad(view: WebView, url: String): Boolean {

        // Without remote config the pattern is empty, and an empty regex matches only the empty
        // string, so every non-empty URL is treated as not allowed.
        val allowedUrlRegex = TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_allowed_origin_regex") ?:  ""
        // Returning false lets the WebView load the URL itself; the loading indicator is turned on
        // first.
        if (allowedUrlRegex.toRegex().matches(url)) {
            uiManager.setLoading(true)
            return false
        } else {
            // Load in native app / browser / play store
            view.stopLoading()
            // URLs matching the other-schemes pattern are opened as an ACTION_VIEW intent; a
            // missing pattern again matches only the empty string.
            if ((TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_other_schemes_regex") ?: "").toRegex().matches(url)) {
                // app deep link
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // A null result means no installed activity can handle the URL, so the no-app
                // dialog is shown instead of starting the intent.
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(intent)
                } else {
                    showNoAppDialog(activity)
                }
            } else {
                try {
                    // Any exception from launching the Custom Tab, such as having no activity to
                    // handle it, ends in the same no-app dialog.
                    customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    customTabsIntent.launchUrl(activity.applicationContext, Uri.parse(url))
                } catch (e: Exception) {
                    showNoAppDialog(activity)
                }
            }
            // True tells callers that the URL has been dealt with outside this WebView.
            return true
        }
    }

    /*********************************/
    /* Print the current credit report page */
    fun createWebPrintJob() {
        // The safe cast leaves printManager null when the print service is not available, and then
        // nothing is printed.
        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager
        if (printManager != null) {
            // The adapter prints what the webView currently shows. printJobUrl only names the
            // document and the job; until a CreditReport page has finished loading it is empty
            // and the app's name is used, since the print service rejects an empty job name.
            val jobName = printJobUrl.ifEmpty { activity.getString(R.string.app_name) }
            val printAdapter = webView.createPrintDocumentAdapter(jobName)

            val attributes = PrintAttributes.Builder().build()
            printManager.print(jobName, printAdapter, attributes)
        }
    }

    /*********************************/
    /* Navigate back if possible */
    fun goBack(): Boolean {
        // Returns whether a step back happened, so a caller can handle the back press itself when
        // history is empty.
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    /*********************************/
    /* Reload the home if possible */
    fun loadHome() {
        // The campaign URL is injected into the page currently shown, before the splash URL is
        // loaded.
        val campaignUrl = TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_join_url_android") ?:  ""
        if (campaignUrl!="") {
            webView.loadUrl("javascript:(function() { window.ot = window.ot || {}; window.ot.pwaWrapperCampaignUrl = \'$campaignUrl\'; })()")
        }
        val splashUrl = TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_splash_url_android") ?:  ""
        // The event is logged only when the splash URL is non-empty and equals the value read
        // again from remote config.
        if (splashUrl.length > 0 && splashUrl == TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_splash_url_android")) {
            TalviNo.addEvent("View", "NativeAppBenefitsPage", null, null)
        }
        // An empty splash URL, as when remote config is missing, is still passed to loadUrl.
        webView.loadUrl(splashUrl)
    }

    /*********************************/
    /* Load the intent URL */
    fun loadIntentUrl(url: String) {
        // With no remote config or an empty URL, control falls back to loadHome.
        val allowedUrlRegex = TalviNo.mFirebaseRemoteConfig.get()?.getString("pwa_wrapper_allowed_origin_regex")
        // Only the lowercase copy is matched, while the URL is loaded as given; for example a URL
        // with upper-case letters passes a lowercase-only pattern yet loads unchanged.
        if (url != "" && allowedUrlRegex != null && allowedUrlRegex.toRegex().matches(url.toLowerCase(Locale.ROOT))) {
            webView.loadUrl(url)
        } else {
            loadHome()
        }
    }

    /*********************************/
    /* Publish scroll direction changes */
    override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // Horizontal-only scrolls leave scrollY unchanged and publish nothing.
        if (scrollY != oldScrollY) {
            // A growing offset means downward scrolling: scrollY 140 after 100 gives +40 and
            // publishes Down, while 60 after 100 gives -40 and publishes Up.
            scrollDirectionChanged.onNext(if (scrollY - oldScrollY > 0) ScrollDirection.Down else ScrollDirection.Up)
        }
    }
}
