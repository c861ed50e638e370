/*
 * Starts the app from its launcher intent, as Android would. It checks that the WebView loads the
 * splash URL from LocalPortal's Remote Config defaults and that the page's view event reaches the
 * backend. It then saves a PNG of the drawn window under target/screenshots. Native graphics mode
 * makes that drawing produce real pixels.
 */
package com.talvino.pwa.activities

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import com.talvino.pwa.LocalPortal
import com.talvino.pwa.R
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The README's start command: the app started the way Android starts it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    private val portal = LocalPortal()

    @After
    fun tearDown() = portal.stop()

    @Test
    fun launcherStartsThePortalOnTheSplashPage() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<MainActivity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        val webView = activity.findViewById<WebView>(R.id.webView)
        val loaded = shadowOf(webView).lastLoadedUrl
        println("WebView loaded: $loaded")
        assertEquals("${portal.base}NativeApp/Benefits", loaded)
        portal.waitUntil { portal.backend.events.any { it.optString("view") == "NativeAppBenefitsPage" } }

        val root = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from getting a zero size when the window has not
        // been laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screenshots").mkdirs()
        File("target/screenshots/main-activity.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
