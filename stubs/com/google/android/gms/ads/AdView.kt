// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: it shows no ad and
// reaches no network. AdView is a plain grey view of the banner's size that keeps its state.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.View

object MobileAds {
    /** Completes at once. */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete()
    }
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context) : View(context) {
    private var adSize: AdSize? = null
    var isPaused = false
        private set
    var isDestroyed = false
        private set

    init {
        setBackgroundColor(Color.LTGRAY)
    }

    fun setAdSize(size: AdSize) {
        adSize = size
        requestLayout()
    }

    /**
     * The id is dropped here; the real AdView keeps it as the ad unit that loadAd requests from.
     */
    fun setAdUnitId(id: String) {}

    /** Requests nothing: no ad is shown. */
    fun loadAd(request: AdRequest) {}

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }

    fun destroy() {
        isDestroyed = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        val size = adSize ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(
            resolveSize((size.width * density).toInt(), widthMeasureSpec),
            resolveSize((size.height * density).toInt(), heightMeasureSpec)
        )
    }
}
