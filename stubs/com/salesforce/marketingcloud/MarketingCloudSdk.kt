// Stand-in for the Salesforce Marketing Cloud SDK (not served by the registries here): only what
// this app calls. It keeps the push setting and the registration (contact key, attributes) in memory;
// nothing is sent to Marketing Cloud.
package com.salesforce.marketingcloud

class MarketingCloudSdk private constructor() {
    interface WhenReadyListener {
        fun ready(sdk: MarketingCloudSdk)
    }

    class PushMessageManager {
        private var pushEnabled = false

        fun enablePush() { pushEnabled = true }

        fun disablePush() { pushEnabled = false }

        fun isPushEnabled() = pushEnabled
    }

    class RegistrationManager {
        private var contactKey: String? = null
        private val attributes = HashMap<String, String>()

        fun edit() = Editor()

        fun getContactKey() = contactKey

        fun getAttributes(): Map<String, String> = attributes

        inner class Editor {
            private var newContactKey: String? = null
            private val newAttributes = HashMap<String, String>()

            fun setContactKey(contactKey: String) = apply { newContactKey = contactKey }

            fun setAttribute(key: String, value: String) = apply { newAttributes[key] = value }

            fun commit(): Boolean {
                newContactKey?.let { contactKey = it }
                attributes.putAll(newAttributes)
                return true
            }
        }
    }

    private val pushMessageManager = PushMessageManager()
    private val registrationManager = RegistrationManager()

    fun getPushMessageManager() = pushMessageManager

    fun getRegistrationManager() = registrationManager

    companion object {
        private val instance = MarketingCloudSdk()

        /**
         * Calls the listener at once on the caller's thread, whereas the SDK may call it later,
         * once initialized.
         */
        fun requestSdk(listener: WhenReadyListener) = listener.ready(instance)
    }
}
