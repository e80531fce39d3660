// Stand-in for the Google Mobile Ads SDK's interstitial ads: an ad unit id loads an ad unless it is
// blank, and a shown ad is closed by the player at once.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity?) {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        /**
         * Answers at once, unlike the SDK, which loads over the network.
         */
        @JvmStatic
        fun load(context: Context?, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            if (adUnitId.isBlank())
                loadCallback.onAdFailedToLoad(LoadAdError("No ad unit id"))
            else
                loadCallback.onAdLoaded(InterstitialAd())
        }
    }
}
