/*
 * Carries the fields of one tracking event as an immutable value; every field is nullable, so
 * absent parts stay null instead of taking defaults.
 */
package com.talvino.pwa.models

data class TrackingEvent(
    val category: String?,
    val type: String?,
    val view: String?,
    val widget: String?,
    val control: String?,
    val time: String?,
    val uniqueID: String?,
    val globalVisitID: String?,
    val globalVisitorID: String?,
    val globalClientID: String?,
    val globalApplicationID: String?,
    val accountNumber: Int?,
    val globalPortalID: String?,
    val brand: String?
)
