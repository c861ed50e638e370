/*
 * Holds a username and password pair as one immutable value with value equality.
 */
package com.talvino.pwa.models

data class AuthenticationInformation(
    val username: String,
    val password: String
)
