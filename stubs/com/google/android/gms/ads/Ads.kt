/*
 * Stand-in for Google's mobile ads service, which no machine here reaches: the members that the
 * app calls, doing nothing.
 */
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /**
     * Does nothing here, while the real call starts up the ads SDK.
     */
    fun initialize(context: Context, appId: String) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}
