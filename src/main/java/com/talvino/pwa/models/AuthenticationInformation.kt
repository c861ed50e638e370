package com.talvino.pwa.models

/**
 * Both fields are non-null. AppState starts with an instance holding two empty strings.
 */
data class AuthenticationInformation(
    val Username: String,
    val Password: String
)
