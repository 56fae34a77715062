/*
 * Shows a companion ad by loading resources sent from a CompanionModel into one of two web views,
 * so new content loads off-screen and is swapped in only when its page finishes while the view is
 * actually on screen. The model is initialized on attach and reports back through
 * onInitializationFinished. Only after that callback does updateRegistration register or
 * unregister the model as size, visibility and alpha change. onUpdate chooses the load path by
 * resource type, sizes the web views to fit the frame, and loads into whichever buffer is not
 * currently shown. Taps end in handleClickThrough, which fires click tracking, lets the listener
 * take over, and otherwise opens the URI in another app; detaching unregisters and cleans up the
 * model.
 */
package com.ad.core.companion

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebView
import android.widget.FrameLayout
import com.ad.core.companion.internal.AdCompanionModelInterface
import com.ad.core.companion.internal.CompanionWebClient
import com.ad.core.companion.internal.CompanionWebView
import com.ad.core.companion.internal.CompanionModel
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.ad.dpToPx
import java.lang.ref.WeakReference

class AdCompanionView : FrameLayout, AdCompanionModelInterface.Listener {

    /**
     * Host callbacks: willLoadAd on page start, didDisplayAd when a finished page is on screen,
     * didFailToDisplayAd on a load error, didEndDisplay when shown content is cleared, and the
     * click-through pair around leaving the app.
     */
    interface Listener {
        fun didDisplayAd(adCompanionView: AdCompanionView)
        fun didEndDisplay(adCompanionView: AdCompanionView)
        fun didFailToDisplayAd(adCompanionView: AdCompanionView, error: Error)
        fun onRenderProcessGone(adCompanionView: AdCompanionView, didCrash: Boolean)
        /**
         * Returning true stops handleClickThrough before willLeaveApplication and the intent, but
         * click tracking has already fired by then.
         */
        fun shouldOverrideClickThrough(adCompanionView: AdCompanionView, uri: Uri): Boolean
        fun willLeaveApplication(adCompanionView: AdCompanionView)
        fun willLoadAd(adCompanionView: AdCompanionView)
    }

    companion object {
        /**
         * Shared by all instances and pre-incremented in the constructor, so the first view gets
         * id 1, the next 2, and so on.
         */
        private var instanceCounter: Int = 0
    }

    /**
     * Full-size params used as the default for both web views; clearContent restores them, and
     * updateWebViewLayout falls back to them when no positive content size is known.
     */
    private val webViewLayoutParams = LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )

    // ---------------------------------------------------------------------------------------------
    // region: Listener
    // ---------------------------------------------------------------------------------------------

    var listener: Listener? = null

    // endregion

    val companionId: Int

    /**
     * Set when a loaded page is shown, so clearContent sends didEndDisplay only once per display.
     */
    private var viewHasContent = false
    /**
     * Trimmed click-through from the latest update that had shouldUpdate set; read only on
     * touch-up when urlLoaded is true.
     */
    internal var clickThroughUrlString: String? = null
    /**
     * True only while the current content is a STATIC resource loaded by URL; for IFRAME and HTML
     * content, clicks reach handleClickThrough only through the web client's onUrlOverride
     * callback.
     */
    private var urlLoaded = false
    /**
     * Holds the result of companionClient.register(); it is cleared before each unregister, so
     * registration is tried again on the next visible check.
     */
    internal var isRegistered = false
    /**
     * updateRegistration does nothing until onInitializationFinished sets this; reconnect clears
     * it again.
     */
    internal var ipcInitializationDone = false

    /**
     * Double buffer: content loads into the view not referenced by visibleWebView and is swapped
     * in on page finish. Both are replaced with new instances when the render process goes away.
     */
    internal var frontWebView: CompanionWebView? = null
    internal var backWebView: CompanionWebView? = null
    /**
     * Starts as backWebView, so the first load goes into frontWebView.
     */
    private var visibleWebView: WebView? = null
    /**
     * Content size in dp from the latest update; null or non-positive values make the web views
     * fill the frame.
     */
    internal var contentWidth: Int? = null
    internal var contentHeight: Int? = null

    internal val companionClient: AdCompanionModelInterface

    constructor(context: Context) : this(context, null) {}
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context, attrs: AttributeSet?,
                defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.companionId = (++instanceCounter)
        this.companionClient =
            CompanionModel(this.companionId)
        // Registers for model callbacks before onAttachedToWindow can call initialize.
        this.companionClient.setListener(this)
        // Both web views are created here, but onUpdate adds them as children, and each stays GONE
        // until its page finishes loading while the view is visible.
        this.frontWebView = createWebView(context)
        this.backWebView = createWebView(context)
        this.frontWebView?.layoutParams = this.webViewLayoutParams
        this.backWebView?.layoutParams = this.webViewLayoutParams
        this.frontWebView?.visibility = View.GONE
        this.backWebView?.visibility = View.GONE
        // Transparent, so the frame's own background shows around content that is smaller than the
        // frame.
        this.frontWebView?.setBackgroundColor(Color.TRANSPARENT)
        this.backWebView?.setBackgroundColor(Color.TRANSPARENT)
        this.visibleWebView = this.backWebView

        // Set the background to white if no other background (color or drawable) was set
        var backgroundFound = false
        // Matches attribute names case-sensitively and ignores the namespace; instances built in
        // code (attrs null) always get white.
        if (attrs != null) {
            for (i in 0 until attrs.attributeCount) {
                if (attrs.getAttributeName(i).equals("background", false)) {
                    backgroundFound = true
                    break
                }
            }
        }

        if (!backgroundFound) this.setBackgroundColor(Color.WHITE)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Registration waits until the model reports back through onInitializationFinished.
        this.companionClient.initialize()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Unregisters and cleans up the model; attaching again calls initialize again.
        this.lifecycleOnDestroy()
    }

    override fun onInitializationFinished(companionId: Int) {
        // Must be set before updateRegistration, which returns early otherwise.
        this.ipcInitializationDone = true
        this.updateRegistration()
    }

    private fun createWebView(context: Context): CompanionWebView {
        val client = CompanionWebClient()
        // The callback object is a field of this view and stays alive as long as the view does,
        // even though the client holds it only weakly.
        client.setCallback(WeakReference(this.webClientListener))
        return CompanionWebView(context, client)
    }

    internal val webClientListener: CompanionWebClient.WebClientCallback
            = object : CompanionWebClient.WebClientCallback {

        override fun onPageLoadStarted() {
            listener?.willLoadAd(this@AdCompanionView)
        }

        // A finished page counts as displayed only if the view is shown, not fully transparent,
        // non-empty, and its global visible rect overlaps the display bounds. Example: a view at
        // (0,2000)-(1080,2400) on a 1080x1920 display does not intersect, so the new page stays
        // GONE and nothing fires.
        override fun onPageLoadFinished() {
            val isViewVisible = isShown &&
                    alpha != 0.0f &&
                    width != 0 && height != 0 &&
                    run {
                        val r = Rect()
                        val hasVisibleRect = getGlobalVisibleRect(r)
                        // System display metrics cover the whole screen, not this window.
                        val dm = Resources.getSystem().displayMetrics
                        val size = Rect(0, 0, dm.widthPixels, dm.heightPixels)
                        hasVisibleRect && Rect.intersects(r, size)
                    }

            if (isViewVisible) {
                // didDisplayAd and the created-view tracking fire on each visible page finish,
                // before the buffers swap.
                this@AdCompanionView.listener?.didDisplayAd(this@AdCompanionView)
                this@AdCompanionView.viewHasContent = true
                companionClient.fireCreatedViewTrackingUrls()

                // Swap the visible web view
                val hiddenWebView =
                    if (this@AdCompanionView.visibleWebView === this@AdCompanionView.frontWebView) {
                        this@AdCompanionView.backWebView.also {
                            this@AdCompanionView.backWebView?.visibility = View.VISIBLE
                            this@AdCompanionView.frontWebView?.visibility = View.GONE
                        }
                    } else {
                        this@AdCompanionView.frontWebView.also {
                            this@AdCompanionView.frontWebView?.visibility = View.VISIBLE
                            this@AdCompanionView.backWebView?.visibility = View.GONE
                        }
                    }
                this@AdCompanionView.visibleWebView = hiddenWebView
            }
        }

        override fun onLoadError(error: WebResourceError?) {
            // error may be null; then the code is null and the description becomes the string
            // "null" in both calls.
            this@AdCompanionView.companionClient.onContentFailedToLoad(error?.errorCode, error?.description.toString())
            this@AdCompanionView.listener?.didFailToDisplayAd(this@AdCompanionView,
                Error(error?.description.toString()))
        }

        override fun onUrlOverride(url: Uri) {
            this@AdCompanionView.handleClickThrough(url)
        }

        // Removes both web views and creates fresh GONE ones without adding them, so the next
        // onUpdate adds them once childCount is 0. visibleWebView still points to a removed
        // instance, so the next load targets the new frontWebView.
        override fun onRenderProcessGone(didCrash: Boolean) {
            this@AdCompanionView.frontWebView?.let { this@AdCompanionView.removeView(it) }
            this@AdCompanionView.frontWebView = createWebView(context).apply { visibility = View.GONE }

            this@AdCompanionView.backWebView?.let { this@AdCompanionView.removeView(it) }
            this@AdCompanionView.backWebView = createWebView(context).apply { visibility = View.GONE }

            this@AdCompanionView.listener?.onRenderProcessGone(this@AdCompanionView, didCrash)
        }
    }

    /**
     * Only observes touches: it always returns false, so the web views still receive every event.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let { event ->
            val actionMasked = event.action and MotionEvent.ACTION_MASK

            when (actionMasked) {
                MotionEvent.ACTION_UP -> {
                    // Every touch-up goes to the model, whatever the content type.
                    this.companionClient.notifyMotionEventUp(event)

                    // For a loaded URL, open the click through URL ourselves.
                    if (this.urlLoaded) {
                        val clickThroughUrl = this.clickThroughUrlString
                        // A missing or empty click-through does nothing, and no click tracking
                        // fires.
                        if (!clickThroughUrl.isNullOrEmpty()) {
                            this.handleClickThrough(Uri.parse(clickThroughUrl))
                        }
                    }
                }
            }
        }

        return false
    }

    private fun handleClickThrough(url: Uri) {
        // Click tracking fires first, even when the listener then handles the URI itself.
        companionClient.fireCompanionClickTrackingUrls()

        // Give the SDK user a chance to manually handle the URL
        val listener = listener
        if (listener != null && listener.shouldOverrideClickThrough(this, url)) return

        // Handle it ourselves by opening it in the browser
        listener?.willLeaveApplication(this)
        val intent = Intent(Intent.ACTION_VIEW, url)
        // Needed so startActivity works when the context is not an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            this.context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.log("AdCompanionView", "No activity can open the click through $url")
        }
    }

    /**
     * With shouldUpdate false, nothing changes, not even the click-through. A null resource or
     * type clears the content but keeps the new click-through. Otherwise the web views are added
     * if needed, resized, and the resource is loaded off-screen.
     */
    override fun onUpdate(
        companionId: Int,
        shouldUpdate: Boolean,
        companionResource: String?,
        companionResourceType: CompanionResourceType?,
        companionClickThrough: String?,
        companionWidth: Int?,
        companionHeight: Int?
    ) {
        Logger.log("AdCompanionView",
            "onUpdate: [${this.companionId}] companionResourceType = $companionResourceType")

        if (!shouldUpdate) return
        this.clickThroughUrlString = companionClickThrough?.trim()

        if (companionResource == null || companionResourceType == null) {
            this.clearContent()
            return
        }
        this.contentWidth = companionWidth
        this.contentHeight = companionHeight

        // childCount is 0 on first use, after clearContent, and after a render process loss.
        if (this.childCount == 0) {
            this.addView(this.frontWebView)
            this.addView(this.backWebView)
        }
        // Uses the current size, which is 0 before the first layout; onLayout runs this again with
        // the real size.
        this.updateWebViewLayout(this.width, this.height)

        // Reset here so that only the STATIC branch sets it.
        this.urlLoaded = false
        when (companionResourceType) {
            CompanionResourceType.STATIC -> {
                this.urlLoaded = true
                this.loadUrl(companionResource)
            }
            CompanionResourceType.IFRAME ->
                this.loadIFrame(companionResource)
            CompanionResourceType.HTML ->
                this.loadHtmlData(companionResource)
        }
    }

    /**
     * Sizes both web views for the content. If the pixel size fits the frame, it is used as is and
     * centered. Otherwise the dp size is scaled by the tighter ratio: content 300x250 in a 400x400
     * frame gives scale = min(1.333, 1.6) = 1.333, so 300*1.333+0.5 = 400 and 250*1.333+0.5 = 333
     * pixels.
     */
    private fun updateWebViewLayout(viewWidth: Int, viewHeight: Int) {
        Logger.log("AdCompanionView", "setWebViewLayoutParams: contentWidth = $contentWidth, " +
                "contentHeight = $contentHeight")

        // Only frontWebView's params are compared, because both web views are assigned together.
        val oldLayoutParams = this.frontWebView?.layoutParams

        val newLayoutParams = run {
            if (contentWidth != null && contentHeight != null &&
                contentWidth!! > 0 && contentHeight!! > 0) {

                val contentWidthPx = this.context.dpToPx(contentWidth!!)
                val contentHeightPx = this.context.dpToPx(contentHeight!!)

                Logger.log("AdCompanionView", "setWebViewLayoutParams: viewWidth = $viewWidth, " +
                        "viewHeight = $viewHeight")
                Logger.log("AdCompanionView", "setWebViewLayoutParams: contentWidthPx = " +
                        "$contentWidthPx, contentHeightPx = $contentHeightPx")

                if (contentWidthPx <= viewWidth && contentHeightPx <= viewHeight) {
                    // The content fits: use its size 1:1.
                    LayoutParams(contentWidthPx, contentHeightPx, Gravity.CENTER)
                } else {

                    // Scale to fit the available space, keeping the aspect ratio
                    val scale = Math.min(viewWidth / contentWidth!!.toDouble(),
                        viewHeight / contentHeight!!.toDouble())
                    // Adding 0.5 before toInt rounds to the nearest pixel instead of truncating.
                    val scaledContentWidthPx = (contentWidth!! * scale + 0.5).toInt()
                    val scaledContentHeightPx = (contentHeight!! * scale + 0.5).toInt()

                    Logger.log("AdCompanionView", "setWebViewLayoutParams: " +
                            "scaledContentWidthPx = $scaledContentWidthPx, scaledContentHeightPx = $scaledContentHeightPx")

                    LayoutParams(scaledContentWidthPx,
                        scaledContentHeightPx, Gravity.CENTER)
                }

            } else {
                this.webViewLayoutParams
            }
        }

        // Only apply the layout params when their size changed.
        if (oldLayoutParams == null ||
            newLayoutParams.width != oldLayoutParams.width ||
            newLayoutParams.height != oldLayoutParams.height) {

            this.frontWebView?.layoutParams = newLayoutParams
            this.backWebView?.layoutParams = newLayoutParams

            // Request a new layout of both web views on the main thread.
            Handler(Looper.getMainLooper()).postDelayed({
                this.frontWebView?.requestLayout()
                this.backWebView?.requestLayout()
            }, 0)
        }
    }

    /**
     * Removes the web views from the frame but keeps the instances, so the next onUpdate adds them
     * back. visibleWebView is left as it is, so buffering continues from the same side.
     */
    fun clearContent() {
        if (this.viewHasContent) {
            listener?.didEndDisplay(this)
            this.viewHasContent = false
        }

        this.removeAllViews()
        this.frontWebView?.visibility = View.GONE
        this.backWebView?.visibility = View.GONE
        this.frontWebView?.layoutParams = this.webViewLayoutParams
        this.backWebView?.layoutParams = this.webViewLayoutParams
        this.contentWidth = null
        this.contentHeight = null
    }

    /**
     * Loads into the buffer that is not shown; the swap happens in onPageLoadFinished.
     */
    internal fun loadUrl(urlString: String) {
        val targetWebView =
            if (this.visibleWebView === this.frontWebView) {
                this.backWebView
            } else {
                this.frontWebView
            }
        targetWebView?.loadUrl(urlString)
    }

    /**
     * Wraps the URI in a borderless, full-size iframe and loads it as HTML into the off-screen
     * buffer.
     */
    internal fun loadIFrame(iFrameData: String) {
        // a VAST IFrameResource is the URI of the page to frame
        this.loadHtmlData("<iframe src=\"$iFrameData\" width=\"100%\" height=\"100%\" frameborder=\"0\" scrolling=\"no\"></iframe>")
    }

    /**
     * Picks the off-screen buffer the same way as loadUrl and loads the markup with no base or
     * history URL.
     */
    internal fun loadHtmlData(htmlData: String) {
        val targetWebView =
            if (this.visibleWebView === this.frontWebView) {
                this.backWebView
            } else {
                this.frontWebView
            }
        targetWebView?.loadDataWithBaseURL(null, htmlData, "text/html; charset=UTF-8;",
            null, null)
    }

    /**
     * While the view is visible (shown, alpha above 0, non-zero size), each call asks for new data
     * and registers if not yet registered. Otherwise it unregisters only if registered. It is
     * triggered by size, visibility and alpha changes and by initialization.
     */
    private fun updateRegistration() {
        if (!this.ipcInitializationDone) return

        if (this.isShown && alpha > 0.0f && width > 0 && height > 0) {
            companionClient.checkForNewData()
            if (!isRegistered) {
                // A false result leaves isRegistered false, so the next visible check tries again.
                isRegistered = companionClient.register()
            }
        } else if (this.isRegistered) {
            isRegistered = false
            companionClient.unregister()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A size of 0 stops registration; a first non-zero size can start it.
        this.updateRegistration()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Sizes the web views to this frame's new bounds before the children are laid out.
        this.updateWebViewLayout(right - left, bottom - top)
        super.onLayout(changed, left, top, right, bottom)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        this.updateRegistration()
    }

    /**
     * The framework calls this on alpha changes; the super result is passed through unchanged.
     */
    override fun onSetAlpha(alpha: Int): Boolean {
        val result = super.onSetAlpha(alpha)
        this.updateRegistration()
        return result
    }

    /**
     * Public teardown, also run on detach; it leaves the content and web views in place.
     */
    fun lifecycleOnDestroy() {
        this.isRegistered = false
        this.companionClient.unregister()
        this.companionClient.cleanup()
    }

    /**
     * Restarts the model from scratch; registration resumes only after the next
     * onInitializationFinished.
     */
    fun reconnect() {
        this.ipcInitializationDone = false
        this.isRegistered = false
        this.companionClient.unregister()
        this.companionClient.cleanup()
        this.companionClient.initialize()
    }
}
