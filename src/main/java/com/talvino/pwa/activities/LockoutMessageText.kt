/*
 * Exposes a JSON element's string value as text for display.
 */
package com.talvino.pwa.activities

import com.google.gson.JsonElement

val lockoutMessageText: (JsonElement) -> CharSequence = { it.asString }
