/*
 * Result of versionCompare; each constant carries the sign -1, 0 or 1.
 */
package com.talvino.pwa.extensions

enum class VersionCompare(val value: Int)  {
    Lesser(-1),
    Equal(0),
    Greater(1)
}
