/*
 * Checks TalviNo's event paths against the local portal backend under Robolectric. trackEvent is
 * checked through the analytics log, addEvent through the events the backend received, and
 * SSNetworkManager.serviceProvider through a MockWebServer. A LocalPortal is created for each test
 * instance and stopped after each test, so a test can also stop it early to make posts fail.
 */
package com.talvino.pwa

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Tracking events and the service request. */
@RunWith(RobolectricTestRunner::class)
class TalviNoTest {
    private val portal = LocalPortal()

    @After
    fun tearDown() = portal.stop()

    @Test
    fun eventsReachTheirSinksWithTheAppStateIds() {
        TalviNo.trackEvent("login_attempted")
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "login_attempted {}" })

        TalviNo.appState!!.apply { globalVisitId = "visit-1"; globalClientId = "client-1"; accountNumber = 100234 }
        TalviNo.addEvent("Tap", "LoginView", "Login", "SignIn")
        // addEvent posts on a background coroutine, so the test waits for the backend to receive
        // the event instead of checking at once.
        portal.waitUntil { portal.backend.events.isNotEmpty() }
        val event = portal.backend.events.single()
        assertEquals(listOf("Tap", "LoginView", "Login", "SignIn", "visit-1", "client-1", 100234),
            listOf("type", "view", "widget", "control", "globalVisitID", "globalClientID", "accountNumber").map { event.get(it) })
        assertTrue(event.getString("uniqueID").isNotEmpty())

        // A post that fails is logged, not thrown.
        portal.stop()
        TalviNo.addEvent("View", "Offline", null, null)
        portal.waitUntil { ShadowLog.getLogsForTag("TalviNo").any { it.msg == "addEvent failed" } }
    }

    @Test
    fun serviceRequestSendsTheTokenAndRecordsErrors() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("{\"globalClientId\":\"client-1\"}"))
        // The second queued reply is a 403, consumed by the second serviceProvider call below.
        server.enqueue(MockResponse().setResponseCode(403))
        TalviNo.appState!!.otAuthToken = "token-1"

        SSNetworkManager.serviceProvider(server.url("/api/customers/100234").toString(), "GET")
        val request = server.takeRequest()
        assertEquals("GET", request.method)
        assertEquals("token-1", request.getHeader("OTAuthToken"))

        SSNetworkManager.serviceProvider(server.url("/api/customers/100234").toString(), "GET")
        // A 403 makes serviceProvider send an error event to the portal backend. Since exactly one
        // event arrives, the first, successful call sent none.
        portal.waitUntil { portal.backend.events.any { it.optString("view") == "getCustomerError-403" } }
        assertEquals(1, portal.backend.events.size)
        server.shutdown()

        // An unreachable server is logged, not thrown.
        SSNetworkManager.serviceProvider(server.url("/api/customers/100234").toString(), "GET")
        portal.waitUntil { ShadowLog.getLogsForTag("HTTP URL CONNECTION ERROR").any { it.msg.contains("ConnectException") } }
    }
}
