// Stand-in for Firebase Remote Config (not served by the registries here): only what this app calls.
// No server is fetched; values are the defaults set from an XML resource (<defaultsMap> of
// <entry><key/><value/></entry>) or from a map, each call replacing the previous defaults.
package com.google.firebase.remoteconfig

import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private var defaults: Map<String, String> = emptyMap()

    /**
     * Applies at once and returns nothing, whereas Firebase returns a Task that completes later.
     */
    fun setDefaultsAsync(resourceId: Int) {
        val parser = FirebaseApp.getInstance().applicationContext.resources.getXml(resourceId)
        val values = HashMap<String, String>()
        var tag = ""
        var key = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = ""
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text else if (tag == "value") values[key] = parser.text
            }
        }
        defaults = values
    }

    fun setDefaultsAsync(defaults: Map<String, Any>) {
        this.defaults = defaults.mapValues { it.value.toString() }
    }

    fun getString(key: String): String = defaults[key] ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
