package com.talvino.pwa

/**
 * The build's settings, as the Android build generates them for this Maven build's debug variant.
 */
object BuildConfig {
    /**
     * A compile-time constant, so every check against it is fixed when compiled.
     */
    const val BUILD_TYPE = "debug"
}
