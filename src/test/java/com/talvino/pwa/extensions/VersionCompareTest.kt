/*
 * Checks String.versionCompare. Dot-separated parts are compared as numbers from left to right, so
 * 2.9.1 is Lesser than 2.10.0. When one string has an extra trailing part, the longer one is
 * Greater, and any version compared with an empty string is Equal.
 */
package com.talvino.pwa.extensions

import org.junit.Assert.assertEquals
import org.junit.Test

/** String.versionCompare. */
class VersionCompareTest {
    @Test
    fun comparesNumericPartsLeftToRight() {
        assertEquals(VersionCompare.Lesser, "2.9.1".versionCompare("2.10.0"))
        assertEquals(VersionCompare.Greater, "3.0".versionCompare("2.99.99"))
        assertEquals(VersionCompare.Equal, "4.1.7".versionCompare("4.1.7"))
    }

    @Test
    fun longerIsGreaterAndAnEmptyOtherIsEqual() {
        assertEquals(VersionCompare.Lesser, "1.2".versionCompare("1.2.0"))
        assertEquals(VersionCompare.Greater, "1.2.0".versionCompare("1.2"))
        assertEquals(VersionCompare.Equal, "1.2".versionCompare(""))
    }
}
