// Stand-in for Firebase Performance Monitoring (not served by the registries here): only what this
// app calls. No traces are recorded; the connection is handed back unchanged.
package com.google.firebase.perf.network

object FirebasePerfUrlConnection {
    @JvmStatic
    fun instrument(connection: Any): Any = connection
}
