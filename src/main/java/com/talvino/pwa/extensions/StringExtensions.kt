/*
 * Compares two dotted version strings part by part, as numbers and not as text, so "1.10" is
 * Greater than "1.9". A version with extra trailing parts ranks higher, so "1.2" is Lesser than
 * "1.2.0".
 */
package com.talvino.pwa.extensions

fun String.versionCompare(otherVersion: String): VersionCompare {

    val currentVersionArr = this.split(".").map(String::toInt)
    // An empty other version is compared against this version itself, so the result is Equal. Any
    // part that is not a number makes toInt throw.
    val targetVersionArr = (otherVersion.ifEmpty { this }).split(".").map(String::toInt)

    for ((index, value) in currentVersionArr.withIndex()) {

        if ((index + 1) > targetVersionArr.size) return VersionCompare.Greater

        if (value == targetVersionArr[index]) continue

        return when {
            value < targetVersionArr[index] -> VersionCompare.Lesser
            else -> VersionCompare.Greater
        }
    }

    if (targetVersionArr.size > currentVersionArr.size) return VersionCompare.Lesser
    return VersionCompare.Equal
}
