/*
 * Hosts an ad video inside a frame layout: construction reads XML attributes, creates a per-view
 * video client and registers with the shared manager, and the client's callbacks then drive the
 * UI. When the client reports initialization, an aspect-ratio container and a SurfaceView or
 * TextureView are added, and surface callbacks hand the drawable Surface to the client; cleanup
 * removes them in reverse order. Touch-up events trigger click-through handling. Playback events
 * are relayed to a weakly held listener. Foreground and state changes, plus friendly-obstruction
 * edits, are reported to the manager and to analytics.
 */
package com.ad.core.video

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.widget.FrameLayout
import com.ad.core.AdRuntime
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.video.internal.AdVideoModelInterface
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.video.AdVideoClient
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Construction can throw: an explicit negative video_view_id in XML aborts it.
 */
class AdVideoView @JvmOverloads @Throws(Exception::class) constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr),
    AdVideoModelInterface.Listener,
    SurfaceHolder.Callback,
    TextureView.SurfaceTextureListener {

    /** Optional delegate, held through a weak reference. */
    interface Listener {
        fun willLeaveApplication(adVideoView: AdVideoView)
        /**
         * Returning true makes handleClickThrough skip opening the URL, the leave-app callback and
         * click tracking.
         */
        fun shouldOverrideVideoClickThrough(adVideoView: AdVideoView): Boolean
        fun onVideoEnded(adVideoView: AdVideoView)
        fun onVideoStarted(adVideoView: AdVideoView)
        fun onVideoBufferingStart(adVideoView: AdVideoView)
        fun onVideoBufferingEnd(adVideoView: AdVideoView)
        fun onVideoClickThroughChanged(adVideoView: AdVideoView, clickThroughUrl: String?)
    }

    /**
     * Pre-decrement on the shared counter gives default ids -1, -2, -3 in construction order.
     * Defaults stay negative, so they never meet the non-negative ids XML must supply.
     */
    var videoViewId: Int = --idCounter
        private set
    var resizeMode: VideoResizeMode = VideoResizeMode.FIT
        set(value) {
            field = value
            // Before initialization the container is null, so only the field changes;
            // onInitializationFinished copies it over later. rawValue is passed straight through
            // as the AspectRatioFrameLayout resize mode code.
            aspectRatioFrameLayout?.resizeMode = value.rawValue
        }
    var videoSurfaceType: VideoSurfaceType = VideoSurfaceType.AUTO_SELECT
        private set

    private var clickThroughUrl: String? = null
    /**
     * Compares the effective state before and after the change, so the manager and client hear
     * only real transitions; e.g. with NORMAL stored, going from background to foreground turns
     * MINIMIZED into NORMAL and reports NORMAL.
     */
    internal var isInForeground = false
        set(value) {
            val previousState = state
            field = value
            if (previousState != state) {
                AdVideoManager.instance.notifyStateChanged(videoViewId, state)
                videoClient.setAdVideoState(state)
            }
        }
    /**
     * While in the background every read returns MINIMIZED, but the stored value is kept. A set in
     * the background updates silently, and the isInForeground setter reports it on return to the
     * foreground.
     */
    var state: AdVideoState = AdVideoState.NORMAL
        get() = if (isInForeground) field else AdVideoState.MINIMIZED
        set(value) {
            val prev = field
            field = value
            if (isInForeground && prev != value) {
                AdVideoManager.instance.notifyStateChanged(videoViewId, value)
                videoClient.setAdVideoState(field)
            }
        }
    /**
     * Copy-on-write, so iteration in unregisterFriendlyObstruction walks a snapshot and removing
     * during it doesn't throw; entries are kept unique per view.
     */
    private val friendlyObstructions = CopyOnWriteArrayList<AdVideoFriendlyObstruction>()

    internal var aspectRatioFrameLayout: AspectRatioFrameLayout? = null
    private var surfaceView: SurfaceView? = null
    private var textureView: TextureView? = null
    private var surface: Surface? = null
    /**
     * Weak, so this view never keeps its listener alive; every callback is dropped once the
     * listener is collected.
     */
    internal var listenerRef: WeakReference<Listener>? = null
    internal val videoClient: AdVideoModelInterface
    companion object {
        private var idCounter = 0
    }

    init {
        // Apply XML attributes
        var hasViewId = false
        attrs?.let {
            for (i in 0 until it.attributeCount) {
                // Only the presence of the name is checked here; the value itself is read below
                // from the res-auto namespace.
                if (it.getAttributeName(i).equals("video_view_id", ignoreCase = false)) {
                    hasViewId = true
                    break
                }
            }
            val namespace = "http://schemas.android.com/apk/res-auto"
            // When the attribute is absent this returns the counter-based default, which is why
            // hasViewId is needed to tell an explicit negative value from the default.
            videoViewId = it.getAttributeIntValue(namespace, "video_view_id", videoViewId)
            if (hasViewId) {
                if (videoViewId < 0) throw Exception("video_view_id should have a non-negative value. Current value is $videoViewId")
            }
            // Unknown codes map to null, so the current value is kept; e.g. video_resize_mode=7
            // leaves FIT.
            resizeMode = VideoResizeMode.toVideoResizeMode(it.getAttributeIntValue(namespace, "video_resize_mode", resizeMode.rawValue)) ?: resizeMode
            videoSurfaceType = VideoSurfaceType.toVideoSurfaceType(it.getAttributeIntValue(namespace, "video_surface_type", videoSurfaceType.rawValue)) ?: videoSurfaceType
        }

        println("AdVideoView: init: videoViewId = $videoViewId, resizeMode = $resizeMode, videoSurfaceType = $videoSurfaceType")
        // Each view gets its own client keyed by its id, given the application context rather than
        // this view's context.
        videoClient = AdVideoClient(context.applicationContext, videoViewId)
        videoClient.setListener(this)
        // The listener is set before initializeModel so this view receives the completion
        // callbacks.
        videoClient.initializeModel()
        AdVideoManager.instance.registerView(this)
    }

    /**
     * Returns a copy, so callers can't change the registry through it.
     */
    fun getFriendlyObstructionList(): List<AdVideoFriendlyObstruction> = friendlyObstructions.toList()

    fun getClickThroughUrlString(): String? = clickThroughUrl

    fun registerFriendlyObstruction(friendlyObstruction: AdVideoFriendlyObstruction) {
        // Duplicates are judged by view alone: a second registration for the same view is ignored
        // even if its purpose differs, and no event is sent.
        if (friendlyObstructions.any { it.view == friendlyObstruction.view }) return
        friendlyObstructions.add(friendlyObstruction)
        emitAnalytics("ad-video-obstruction-added", buildMap {
            put("viewId", friendlyObstruction.view.id.toString())
            put("purpose", friendlyObstruction.purpose.stringValue)
            friendlyObstruction.detailedReason?.let { put("detailedReason", it) }
        })
        AdVideoManager.instance.notifyObstructionAdded(videoViewId, friendlyObstruction)
    }

    fun unregisterFriendlyObstruction(friendlyObstruction: AdVideoFriendlyObstruction) {
        // Removes every entry for the view; the analytics and manager calls describe the argument,
        // not the stored entry.
        val it = friendlyObstructions.iterator()
        while (it.hasNext()) {
            val cur = it.next()
            if (cur.view == friendlyObstruction.view) {
                friendlyObstructions.remove(cur)
                emitAnalytics("ad-video-obstruction-removed", buildMap {
                    put("viewId", friendlyObstruction.view.id.toString())
                    put("purpose", friendlyObstruction.purpose.stringValue)
                    friendlyObstruction.detailedReason?.let { put("detailedReason", it) }
                })
                AdVideoManager.instance.notifyObstructionRemoved(videoViewId, friendlyObstruction)
            }
        }
    }

    /**
     * Emits one aggregate analytics event rather than one per entry, then tells the manager the
     * view is detached.
     */
    fun unregisterAllFriendlyObstructions() {
        friendlyObstructions.clear()
        notifyObstructionsCleared()
        AdVideoManager.instance.notifyViewDetached(videoViewId)
    }

    private fun setupSurface() {
        // Adds the chosen drawing view to aspectRatioFrameLayout and registers for its surface
        // callbacks. With a null container the child is created but never attached, so callers run
        // this only once the container exists.
        when (videoSurfaceType) {
            VideoSurfaceType.NONE -> {}
            VideoSurfaceType.SURFACE_VIEW -> {
                surfaceView = SurfaceView(context).apply {
                    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                }
                aspectRatioFrameLayout?.addView(surfaceView)
                surfaceView?.holder?.addCallback(this)
            }
            VideoSurfaceType.TEXTURE_VIEW -> {
                textureView = TextureView(context).apply {
                    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                }
                aspectRatioFrameLayout?.addView(textureView)
                textureView?.setSurfaceTextureListener(this)
            }
            VideoSurfaceType.AUTO_SELECT -> {
                // TextureView needs a hardware-accelerated window, so AUTO_SELECT falls back to
                // SurfaceView otherwise.
                if (isHardwareAccelerated) {
                    textureView = TextureView(context).apply {
                        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                    }
                    aspectRatioFrameLayout?.addView(textureView)
                    textureView?.setSurfaceTextureListener(this)
                } else {
                    surfaceView = SurfaceView(context).apply {
                        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                    }
                    aspectRatioFrameLayout?.addView(surfaceView)
                    surfaceView?.holder?.addCallback(this)
                }
            }
        }
    }

    private fun releaseSurface() {
        // Mirrors setupSurface's branches, re-checking isHardwareAccelerated for AUTO_SELECT, so
        // the view that was added is the one removed. Only the texture paths release surface,
        // since that wrapper was created by this view.
        when (videoSurfaceType) {
            VideoSurfaceType.NONE -> return
            VideoSurfaceType.SURFACE_VIEW -> {
                surfaceView?.holder?.removeCallback(this)
                aspectRatioFrameLayout?.removeView(surfaceView)
                surfaceView = null
                videoClient.clearSurface()
            }
            VideoSurfaceType.TEXTURE_VIEW -> {
                textureView?.setSurfaceTextureListener(null)
                aspectRatioFrameLayout?.removeView(textureView)
                textureView = null
                videoClient.clearSurface()
                surface?.release()
            }
            VideoSurfaceType.AUTO_SELECT -> {
                if (isHardwareAccelerated) {
                    textureView?.setSurfaceTextureListener(null)
                    aspectRatioFrameLayout?.removeView(textureView)
                    textureView = null
                    videoClient.clearSurface()
                    surface?.release()
                } else {
                    surfaceView?.holder?.removeCallback(this)
                    aspectRatioFrameLayout?.removeView(surfaceView)
                    surfaceView = null
                    videoClient.clearSurface()
                }
            }
        }
        // Cleared after every non-NONE branch so a stale Surface isn't reused.
        surface = null
    }

    /**
     * Also run on window detach. It unregisters and asks the client to clean up; the container
     * itself is removed in onCleanupFinished.
     */
    fun lifecycleOnDestroy() {
        AdVideoManager.instance.unregisterView(this)
        videoClient.cleanupModel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Posted with zero delay so initialization runs on a later message-loop pass instead of
        // inside the attach dispatch.
        postDelayed({ videoClient.initializeModel() }, 0)
        AdVideoManager.instance.registerView(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        lifecycleOnDestroy()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Masking strips the pointer index bits before comparing with ACTION_UP. Returning false
        // never intercepts, so children still receive every event.
        if (ev != null && (ev.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            videoClient.notifyMotionEventUp(ev)
            handleClickThrough()
        }
        return false
    }

    /**
     * Fires the client's click tracking and notifies the manager; handleClickThrough calls it
     * after trying to open the URL, even when no activity could.
     */
    fun didHandleClickThrough() {
        videoClient.fireClickTrackingUrls()
        AdVideoManager.instance.notifyViewAttached(videoViewId)
    }

    fun clearContent() {
        // Replaces the drawing view with a fresh one; does nothing before initialization built the
        // container.
        if (aspectRatioFrameLayout != null) {
            releaseSurface()
            setupSurface()
        }
    }

    /**
     * Tears down and rebuilds the client model, in that order.
     */
    fun reconnect() {
        videoClient.cleanupModel()
        videoClient.initializeModel()
    }

    fun setListener(listener: Listener?) {
        listenerRef = listener?.let { WeakReference(it) }
    }

    /**
     * Runs only for a non-blank URL. If the listener returns true it owns the click and nothing
     * else happens here; a missing or collected listener counts as false.
     */
    internal fun handleClickThrough() {
        if (clickThroughUrl?.isNotBlank() == true) {
            val shouldOverride = listenerRef?.get()?.shouldOverrideVideoClickThrough(this) ?: false
            if (!shouldOverride) {
                listenerRef?.get()?.willLeaveApplication(this)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(clickThroughUrl)
                    // NEW_TASK lets the activity start from a context that may not be an Activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Logger.log("AdVideoView", "No activity can open the click through $clickThroughUrl")
                }
                didHandleClickThrough()
            }
        }
    }

    /**
     * Builds the centered, clickable, transparent container, copies the current resizeMode into
     * it, then adds the drawing view, which needs the container to exist.
     */
    override fun onInitializationFinished(vid: Int) {
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.CENTER
        }
        aspectRatioFrameLayout = AspectRatioFrameLayout(context).apply {
            isClickable = true
            layoutParams = lp
            this.resizeMode = this@AdVideoView.resizeMode.rawValue
            setBackgroundColor(0)
        }
        addView(aspectRatioFrameLayout)
        setupSurface()
    }

    /**
     * Releases the surface before removing the container, since releaseSurface removes its child
     * from that container.
     */
    override fun onCleanupFinished(vid: Int) {
        releaseSurface()
        removeView(aspectRatioFrameLayout)
        aspectRatioFrameLayout = null
    }

    override fun onVideoStarted(vid: Int) {
        listenerRef?.get()?.onVideoStarted(this)
    }

    override fun onVideoEnded(vid: Int) {
        listenerRef?.get()?.onVideoEnded(this)
    }

    override fun onVideoBufferingStart(vid: Int) {
        listenerRef?.get()?.onVideoBufferingStart(this)
    }

    override fun onVideoBufferingEnd(vid: Int) {
        listenerRef?.get()?.onVideoBufferingEnd(this)
    }

    override fun onVideoSizeChanged(vid: Int, width: Int, height: Int) {
        var aspectRatio = 1.0f
        // A zero dimension falls back to a square ratio; e.g. 1920x1080 gives 1.777..., while
        // 0x1080 gives 1.0.
        if (height != 0 && width != 0) aspectRatio = width * 1.0f / height
        aspectRatioFrameLayout?.setAspectRatio(aspectRatio)
    }

    override fun onAppStateChanged(vid: Int, isInForeground: Boolean) {
        // Goes through the isInForeground setter, which reports any effective state change.
        this.isInForeground = isInForeground
    }

    override fun onVideoClickThroughChanged(vid: Int, videoClickThrough: String?) {
        println("AdVideoView: onVideoClickThroughChanged: vid = $vid, videoClickThrough = $videoClickThrough")
        // Stored for handleClickThrough; null or blank disables click-through.
        clickThroughUrl = videoClickThrough
        listenerRef?.get()?.onVideoClickThroughChanged(this, videoClickThrough)
    }

    // --- SurfaceHolder.Callback ---
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Both surfaceCreated and surfaceChanged hand the holder's surface to the client, so a
        // resize resends it.
        surface = holder.surface
        videoClient.setSurface(holder.surface)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        videoClient.clearSurface()
        surface?.release()
        surface = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surface = holder.surface
        videoClient.setSurface(holder.surface)
    }

    // --- TextureView.SurfaceTextureListener ---
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // This wrapper is created and owned here, so it is released on destroy, resize and
        // releaseSurface.
        val newSurface = Surface(surfaceTexture)
        surface = newSurface
        videoClient.setSurface(newSurface)
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        // The client is cleared first so it stops drawing before the surface and texture are
        // released.
        videoClient.clearSurface()
        surfaceTexture.release()
        surface?.release()
        surface = null
        return false
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // Surface size changed — recreate
        videoClient.clearSurface()
        surface?.release()
        // The same texture is wrapped anew after the old wrapper was released.
        val newSurface = Surface(surfaceTexture)
        surface = newSurface
        videoClient.setSurface(newSurface)
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}

    private fun notifyObstructionsCleared() {
        emitAnalytics("all-ad-video-obstructions-removed", mapOf())
    }

    /**
     * Logged under category INTEGRATION at INFO level; dropped when no analytics collector is set.
     */
    private fun emitAnalytics(eventName: String, props: Map<String, Any>) {
        val event = AnalyticsEvent(
            eventName,
            "INTEGRATION",
            AnalyticsCollector.Level.INFO,
            props
        )
        AdRuntime.instance.analytics?.log(event)
    }
}
