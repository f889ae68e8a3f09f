package com.alnetra.app

/**
 * Single switch for the AdMob setup.
 *
 * While [USE_TEST_ADS] is true every request uses Google's public TEST unit
 * ids, so development and QA never request live ads.
 */
object AdsConfig {

    /**
     * With false, both getters return the live ids.
     */
    const val USE_TEST_ADS = false

    // Google's documented sample ids — always safe to request.
    private const val TEST_BANNER = "ca-app-pub-3940256099942544/6300978111"
    private const val TEST_REWARDED = "ca-app-pub-3940256099942544/5224354917"

    // Live ad unit ids.
    private const val LIVE_BANNER = "YOUR_BANNER_AD_UNIT_ID"
    private const val LIVE_REWARDED = "YOUR_REWARDED_AD_UNIT_ID"

    /**
     * The id is picked on every read from the current USE_TEST_ADS value.
     */
    val bannerUnitId: String
        get() = if (USE_TEST_ADS) TEST_BANNER else LIVE_BANNER

    val rewardedUnitId: String
        get() = if (USE_TEST_ADS) TEST_REWARDED else LIVE_REWARDED
}
