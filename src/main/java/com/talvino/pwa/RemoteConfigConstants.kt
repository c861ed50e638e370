/*
 * Defines the string keys under which remote configuration values are looked up; the constants are
 * key names, not the values themselves.
 */
package com.talvino.pwa

class RemoteConfigConstants {
    companion object {
        /**
         * Every key starts with pwa_wrapper_. Some end in _android, while others, such as the
         * forgot-password and redirect-regex keys, have no platform suffix.
         */
        const val AllowedOriginRegex = "pwa_wrapper_allowed_origin_regex"
        const val CurrentVersion = "pwa_wrapper_current_version_android"
        const val CustomerCareNumber = "pwa_wrapper_customer_care_number"
        const val CustomJavascript = "pwa_wrapper_custom_js_android"
        /**
         * Several URLs come as pairs of a test key and a live key, for example
         * pwa_wrapper_join_test_url_android beside pwa_wrapper_join_url_android. This class only
         * names both and does not choose between them.
         */
        const val CustomJoinTestUrl = "pwa_wrapper_join_test_url_android"
        const val CustomJoinUrl = "pwa_wrapper_join_url_android"
        const val ForgotPasswordTestUrl = "pwa_wrapper_forgot_password_test_url"
        const val ForgotPasswordUrl = "pwa_wrapper_forgot_password_url"
        const val ForgotUsernameTestUrl = "pwa_wrapper_forgot_username_test_url"
        const val ForgotUsernameUrl = "pwa_wrapper_forgot_username_url"
        const val LearningCenterPageTestUrl = "pwa_wrapper_learning_center_test_url_android"
        const val LearningCenterPageUrl = "pwa_wrapper_learning_center_url_android"
        const val LearningCenterRedirectRegex = "pwa_wrapper_learning_center_redirect_regex"
        const val MinimumVersion = "pwa_wrapper_minimum_version_android"
        const val NativeLoginRedirectRegex = "pwa_wrapper_native_login_redirect_regex"
        const val NativeSignUpRedirectRegex = "pwa_wrapper_native_sign_up_redirect_regex"
        const val OtherSchemesRegex = "pwa_wrapper_other_schemes_regex"
        const val ServerEndpointTestUrl = "pwa_wrapper_server_test_endpoint"
        const val ServerEndpointUrl = "pwa_wrapper_server_endpoint"
        const val SplashPageTestUrl = "pwa_wrapper_splash_test_url_android"
        const val SplashPageUrl = "pwa_wrapper_splash_url_android"
    }
}
