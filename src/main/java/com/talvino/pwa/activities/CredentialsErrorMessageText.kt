/*
 * Reads a Gson JSON element's string value as displayable text.
 */
package com.talvino.pwa.activities

import com.google.gson.JsonElement

val credentialsErrorMessageText: (JsonElement) -> CharSequence = { it.asString }
