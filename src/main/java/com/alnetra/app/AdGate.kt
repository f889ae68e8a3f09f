package com.alnetra.app

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Ad gate for premium features.
 *
 * Unlocking requires watching a given number of rewarded ads in a row. An ad
 * only counts once its reward callback fired, so dismissing an ad early keeps
 * the gate locked.
 */
object AdGate {

    /**
     * At most one preloaded ad is held, and each one is handed out exactly once.
     */
    private var cached: RewardedAd? = null
    /**
     * This stays true from the start of a load until either callback fires, so repeated preload
     * calls never start two loads at once.
     */
    private var loading = false

    /** Warm the cache; safe to call repeatedly. */
    fun preload(context: Context) {
        // Without consent ready, no ad is loaded at all.
        if (cached != null || loading || !ConsentManager.isReady()) return
        loading = true
        try {
            RewardedAd.load(
                context.applicationContext,
                AdsConfig.rewardedUnitId,
                AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) {
                        cached = ad
                        loading = false
                    }
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        cached = null
                        loading = false
                    }
                },
            )
        } catch (_: Throwable) {
            // A load that throws before either callback fires would otherwise leave loading stuck
            // true and block every later preload.
            loading = false
        }
    }

    /**
     * Shows the "watch N ads" intro and runs the sequence. [onGranted] fires
     * only when all ads were earned (or the fail-open applies).
     */
    fun request(activity: Activity, adsRequired: Int, reason: String, onGranted: () -> Unit) {
        // Without consent ready, the feature is granted immediately and no intro dialog or ad is
        // shown.
        if (!ConsentManager.isReady()) { onGranted(); return }
        MaterialAlertDialogBuilder(activity)
            .setTitle(reason)
            .setMessage(activity.getString(R.string.adgate_message, adsRequired))
            .setPositiveButton(R.string.adgate_continue) { _, _ ->
                playSequence(activity, adsRequired, onGranted)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun playSequence(activity: Activity, remaining: Int, onGranted: () -> Unit) {
        // This is where the sequence ends: after the last earned ad, remaining reaches 0. A
        // finishing activity also grants.
        if (remaining <= 0 || activity.isFinishing) { onGranted(); return }

        val ready = cached
        if (ready != null) {
            // The cache must be cleared before calling preload, because preload returns early
            // while cached is non-null.
            cached = null
            preload(activity)
            show(activity, ready, remaining, onGranted)
            return
        }

        // Not cached yet — load on demand behind a small progress dialog.
        val progress = ProgressDialog(activity).apply {
            setMessage(activity.getString(R.string.adgate_loading))
            // The dialog can't be cancelled, so it only closes from a load callback.
            setCancelable(false)
            show()
        }
        RewardedAd.load(
            activity,
            AdsConfig.rewardedUnitId,
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    progress.dismissQuietly(activity)
                    if (activity.isFinishing) { onGranted(); return }
                    // Start loading the next ad so later steps in the sequence can use the cache.
                    preload(activity)
                    show(activity, ad, remaining, onGranted)
                }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    progress.dismissQuietly(activity)
                    failOpen(activity, onGranted)
                }
            },
        )
    }

    private fun ProgressDialog.dismissQuietly(activity: Activity) {
        try {
            // Dismissing on a finishing activity can throw, so it is skipped or swallowed.
            if (isShowing && !activity.isFinishing) dismiss()
        } catch (_: Throwable) {
            // Activity already gone.
        }
    }

    private fun show(activity: Activity, ad: RewardedAd, remaining: Int, onGranted: () -> Unit) {
        // This is set by the reward callback and read when the ad is dismissed.
        var earned = false
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Each earned ad lowers the count by one. For example, with 3 required: 3 → 2 → 1
                // → 0, and onGranted fires.
                if (earned) playSequence(activity, remaining - 1, onGranted)
                // Dismissed without earning the reward → gate stays locked.
            }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                failOpen(activity, onGranted)
            }
        }
        ad.show(activity) { earned = true }
    }

    /**
     * When no ad can be loaded or shown, the gate opens anyway as long as
     * [Prefs] still allows a fail-open; otherwise the user is told that no ad
     * is available.
     */
    private fun failOpen(activity: Activity, onGranted: () -> Unit) {
        // Each fail-open is recorded, so Prefs decides how many times it can still apply.
        if (Prefs.canFailOpen(activity)) {
            Prefs.recordFailOpen(activity)
            onGranted()
        } else if (!activity.isFinishing) {
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.adgate_unavailable_title)
                .setMessage(R.string.adgate_unavailable_body)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}
