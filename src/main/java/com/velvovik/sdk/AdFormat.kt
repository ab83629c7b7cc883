package com.velvovik.sdk

/**
 * The ad formats: value indexes per-format tables, bit is the format's flag, field prefixes the
 * format's unit-id keys.
 */
enum class AdFormat(
    @JvmField val value: Int,
    @JvmField val bit: Int,
    @JvmField val label: String,
    @JvmField val field: String,
    @JvmField val isAdView: Boolean
) {
    BANNER(0, 1, "Banner", "banner", true),
    INTERSTITIAL(1, 2, "Interstitial", "inter", false),
    REWARDED(2, 4, "Rewarded", "reward", false),
    APP_OPEN(3, 64, "AppOpen", "appopen", false),
    NATIVE(4, 8, "Native", "native", false),
    /**
     * Shares the "banner" field with BANNER, so both read the same unit-id keys; its own bit, 16,
     * keeps them apart.
     */
    MEDIUM_RECTANGLE(5, 16, "MREC", "banner", true)
}
