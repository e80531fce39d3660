// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only what UrhoActivity calls.
package com.google.android.gms.ads

import android.content.Context

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError?) {}
}

object MobileAds {
    var initialized = false

    @JvmStatic
    fun initialize(context: Context, listener: () -> Unit) {
        initialized = true
        listener()
    }
}
