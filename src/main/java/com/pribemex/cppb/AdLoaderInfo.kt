/*
 * Non-cancelable dialog showing the ad_loader layout while an ad loads.
 */
package com.pribemex.cppb

import android.app.Dialog
import android.content.Context

class AdLoaderInfo(ctx: Context) : Dialog(ctx) {
    init {
        setContentView(R.layout.ad_loader)
        setCancelable(false)
    }
}
