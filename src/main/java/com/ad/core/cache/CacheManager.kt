/*
 * Keeps one process-wide download manager that fetches ad assets into a disk cache ahead of
 * playback, and tells listeners and analytics how each download goes. An asset URI passed to
 * addAssetToCache becomes a download request whose id and URI are both that string. From then on
 * the private download listener maps each state change to per-asset callbacks, global callbacks
 * and an analytics event. The database provider, cache and download manager are built together in
 * the init block or reinit, and torn down together by cleanup; after cleanup, calls that use !!
 * throw until reinit runs.
 */
package com.ad.core.cache

import android.content.ContentResolver
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import com.ad.core.AdRuntime
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.utils.phone.SDKError
import com.obleno.obfuscated.logging.Logger
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

object CacheManager {

    private var databaseProvider: DatabaseProvider? = null
    private var cache: Cache? = null
    private var downloadManager: DownloadManager? = null
    /**
     * Per-asset listeners keyed by the asset URI string. Weak references let a registered listener
     * be collected without being removed first; dead entries are skipped when callbacks fire. An
     * entry is dropped when its download is removed from the manager.
     */
    internal val listeners = mutableMapOf<String, CopyOnWriteArrayList<WeakReference<Listener>>>()

    /**
     * Listener used to track asset downloads status.
     *
     */
    interface Listener {
        /**
         * Notify when an asset starts being downloaded.
         *
         * @param assetUri The asset URI string.
         */
        fun onDownloadStarted(assetUri: String)

        /**
         * Notify when an asset has been downloaded successfully.
         *
         * @param assetUri The asset URI string.
         */
        fun onDownloadCompleted(assetUri: String)

        /**
         * Notify when an asset download has failed.
         *
         * @param assetUri The asset URI string.
         */
        fun onDownloadFailed(assetUri: String, error: Error)
    }

    // Listeners observing every download
    internal val globalListenerList: CopyOnWriteArrayList<WeakReference<Listener>> = CopyOnWriteArrayList()

    /**
     * Directory for both the cache content and the legacy action files that initialize migrates.
     * It is read before the init block runs, so its declaration must stay above init.
     */
    private val cacheDir =
        File(AdRuntime.instance.appContext?.filesDir, "acme_downloads")
    /**
     * The same byte array is attached as custom data to every download request.
     */
    private var downloadData = ByteArray(1024)
    /**
     * Start flag per URI: false once the download is queued, true once the start callbacks and
     * analytics have fired, and removed on completion. If DOWNLOADING is seen for a URI with no
     * prior QUEUED entry, the lookup gives null rather than false, so no start event fires.
     */
    private val downloadStartedMap = mutableMapOf<String, Boolean>()

    /**
     * Prune the global listeners, removing the weak references
     * whose listeners are no longer in memory.
     *
     */
    private fun pruneGlobalListeners() {
        // CopyOnWriteArrayList iterates over a snapshot, so removing inside forEach cannot throw
        // ConcurrentModificationException.
        globalListenerList.forEach {
            if (it.get() == null) {
                globalListenerList.remove(it)
            }
        }
    }

    /**
     * Register global pre-cache listener.
     *
     */
    fun addGlobalListener(listener: Listener) {
        // Prune dead references first
        pruneGlobalListeners()

        // Register the listener only if indeed not already registered
        globalListenerList.firstOrNull { it.get() == listener } ?: run {
            // Listeners are compared with equals, so the same listener is registered only once.
            globalListenerList.add(WeakReference(listener))
        }
    }

    /**
     * Remove global pre-cache listener.
     *
     */
    fun removeGlobalListener(listener: Listener) {
        // Prune dead references first
        pruneGlobalListeners()

        // Removes every entry equal to the listener; the snapshot iteration keeps removal during
        // the loop allowed.
        globalListenerList.forEach {
            if (it.get() == listener) {
                globalListenerList.remove(it)
            }
        }
    }

    // Internal listener used for the download manager
    private var downloadListener = object : DownloadManager.Listener {
        // Runs for every state change reported by the download manager. Only QUEUED, DOWNLOADING,
        // COMPLETED and FAILED are handled; any other state is ignored.
        override fun onDownloadChanged(
            downloadManager: DownloadManager,
            download: Download,
            finalException: Exception?
        ) {
            // Every callback and analytics field is keyed by this URI string, so a download
            // without one is skipped.
            val uri = download?.request?.uri?.toString() ?: return
            when (download.state) {
                Download.STATE_DOWNLOADING -> {
                    Logger.log(
                        "STATE",
                        "DOWNLOADING ---> uri:$uri, percentDownloaded: ${download.percentDownloaded}"
                    )

                    // DOWNLOADING is reported repeatedly as progress changes; this check makes the
                    // start callbacks and analytics fire once per queued download.
                    if (downloadStartedMap[uri] == false) {
                        downloadStartedMap[uri] = true

                        // Trigger callback to listener
                        listeners[uri]?.forEach { listener ->
                            listener.get()?.onDownloadStarted(uri)
                        }

                        // Trigger callback to global listeners
                        globalListenerList.forEach {
                            it.get()?.onDownloadStarted(uri)
                        }

                        // Collecting the Precache Download Started
                        val precacheDownloadAnalyticsEvent = AnalyticsEvent(
                            "ad-asset-start-download",
                            "PRE-CACHE",
                            AnalyticsCollector.Level.INFO,
                            mutableMapOf<String, Any>().apply {
                                // Base parameters come from buildParams; the asset URL and, when
                                // it can be worked out, the MIME type are added on top.
                                putAll(AnalyticsEvent.buildParams(null, null, null))
                                put("assetUrl", uri)

                                // For a content URI the type comes from the content resolver.
                                // Otherwise the extension is taken from the URL, lowercased and
                                // mapped, so ".../ad.MP4" gives "mp4" and then "video/mp4". If
                                // there is no app context, the extension is unknown or anything
                                // throws, the mimeType field is left out.
                                AdRuntime.instance.appContext?.let {
                                    try {
                                        // Get MIME type from URI
                                        // From content:// scheme
                                        val mimeType = if (Uri.parse(uri)
                                                .scheme == ContentResolver.SCHEME_CONTENT
                                        ) {
                                            it.contentResolver.getType(Uri.parse(uri))
                                        } else {
                                            // From file:// or file path
                                            MimeTypeMap.getFileExtensionFromUrl(Uri.parse(uri).toString())
                                                ?.lowercase(Locale.getDefault())?.run {
                                                    MimeTypeMap.getSingleton()
                                                        .getMimeTypeFromExtension(this)
                                                }
                                        }
                                        mimeType?.run { put("mimeType", this) }
                                    } catch (e: Exception) {
                                        // Nothing to do here
                                    }
                                }
                            }
                        )

                        // If no analytics instance exists, the event is built and then dropped.
                        AdRuntime.instance.analytics?.log(precacheDownloadAnalyticsEvent)
                    }

                }
                Download.STATE_COMPLETED -> {
                    Logger.log(
                        "STATE",
                        "COMPLETED ---> uri:$uri, percentDownloaded: ${download.percentDownloaded}"
                    )
                    // Clearing the flag means a later download of the same URI is announced again
                    // once it passes through QUEUED.
                    downloadStartedMap.remove(uri)
                    // Listener lists are kept after completion; they are dropped only by
                    // onDownloadRemoved or cleared by removeAssetFromCache.
                    listeners[uri]?.forEach { listener ->
                        listener.get()?.onDownloadCompleted(uri)
                    }

                    // Trigger callback to global listeners
                    globalListenerList.forEach {
                        it.get()?.onDownloadCompleted(uri)
                    }

                    // Collecting the Precache Download Completed event
                    val precacheDownloadAnalyticsEvent = AnalyticsEvent(
                        "ad-asset-ready",
                        "PRE-CACHE",
                        AnalyticsCollector.Level.INFO,
                        mutableMapOf<String, Any>().apply {
                            putAll(AnalyticsEvent.buildParams(null, null, null))
                            put("assetUrl", uri)
                            AdRuntime.instance.appContext?.let {
                                try {
                                    // Get MIME type from URI
                                    // From content:// scheme
                                    val mimeType = if (Uri.parse(uri)
                                            .scheme == ContentResolver.SCHEME_CONTENT
                                    ) {
                                        it.contentResolver.getType(Uri.parse(uri))
                                    } else {
                                        // From file:// or file path
                                        MimeTypeMap.getFileExtensionFromUrl(Uri.parse(uri).toString())
                                            ?.lowercase(Locale.getDefault())?.run {
                                                MimeTypeMap.getSingleton()
                                                    .getMimeTypeFromExtension(this)
                                            }
                                    }
                                    mimeType?.run { put("mimeType", this) }
                                } catch (e: Exception) {
                                    // Nothing to do here
                                }
                            }
                        }
                    )

                    AdRuntime.instance.analytics?.log(precacheDownloadAnalyticsEvent)


                }
                // The start flag is not cleared here; a new QUEUED state for the URI resets it to
                // false.
                Download.STATE_FAILED -> {
                    Log.d(
                        "STATE",
                        "FAILED ---> uri:$uri, dP: ${download.percentDownloaded}"
                    )

                    // Each listener gets its own Error, with the stop reason in the message and
                    // finalException, possibly null, as the cause.
                    listeners[uri]?.forEach { listener ->
                        listener.get()?.onDownloadFailed(
                            uri, Error(
                                "Stop Reason: " +
                                        download.stopReason, finalException
                            )
                        )
                    }

                    // Trigger callback to global listeners
                    globalListenerList.forEach {
                        it.get()?.onDownloadFailed(
                            uri, Error(
                                "Stop Reason: " +
                                        download.stopReason, finalException
                            )
                        )
                    }

                    // Collecting the Precache Download Completed Failed Event
                    val precacheDownloadAnalyticsEvent = AnalyticsEvent(
                        "ad-asset-download-error",
                        "PRE-CACHE",
                        AnalyticsCollector.Level.ERROR,
                        mutableMapOf<String, Any>().apply {
                            putAll(AnalyticsEvent.buildParams(null, null, null))
                            put("assetUrl", uri)
                            // The error code's raw value is stored as a string.
                            put("error", SDKError.SDKErrorCode.PRE_CACHE_DOWNLOAD_FAILED.rawValue.toString())

                            AdRuntime.instance.appContext?.let {
                                try {
                                    // Get MIME type from URI
                                    // From content:// scheme
                                    val mimeType = if (Uri.parse(uri)
                                            .scheme == ContentResolver.SCHEME_CONTENT
                                    ) {
                                        it.contentResolver.getType(Uri.parse(uri))
                                    } else {
                                        // From file:// or file path
                                        MimeTypeMap.getFileExtensionFromUrl(Uri.parse(uri).toString())
                                            ?.lowercase(Locale.getDefault())?.run {
                                                MimeTypeMap.getSingleton()
                                                    .getMimeTypeFromExtension(this)
                                            }
                                    }
                                    mimeType?.run { put("mimeType", this) }
                                } catch (e: Exception) {
                                    // Nothing to do here
                                }
                            }
                        }
                    )

                    AdRuntime.instance.analytics?.log(precacheDownloadAnalyticsEvent)
                }
                Download.STATE_QUEUED -> {
                    Logger.log(
                        "STATE",
                        "QUEUING ---> uri:$uri, percentDownloaded: ${download.percentDownloaded}"
                    )
                    // Arms the one-time start notification handled in the DOWNLOADING branch.
                    downloadStartedMap[uri] = false
                }
            }
        }

        override fun onDownloadRemoved(
            downloadManager: DownloadManager,
            download: Download
        ) {
            // Removing a download from the manager also drops every per-asset listener for that
            // URI.
            download?.request?.uri?.let { listeners.remove(it.toString()) }
        }

    }

    /**
     * Runs on first access to the object. AdRuntime.appContext must be non-null by then, or the !!
     * throws. downloadListener is declared above this block, so it is already set when initialize
     * registers it.
     */
    init {
        databaseProvider = ExoDatabaseProvider(AdRuntime.appContext!!)
        cache = SimpleCache(
            cacheDir, LeastRecentlyUsedCacheEvictor(31457280L),
            databaseProvider!!
        )
        initialize()
    }

    /**
     * Method responsible to transfer an asset URL string to download manager and initiate a download.
     *
     * @param assetUri The asset URI string.
     * @param listener Optional listener to assign to the download.
     */
    fun addAssetToCache(
        assetUri: String,
        listener: Listener? = null
    ) {
        // The list for a URI is created on first use. The same listener added twice is stored
        // twice, unlike addGlobalListener, which skips duplicates.
        listener?.let {
            listeners[assetUri] ?: run {
                listeners[assetUri] =
                    CopyOnWriteArrayList<WeakReference<Listener>>()
            }

            listeners[assetUri]?.add(WeakReference(it))
        }
        // The download is requested even when no listener is given.
        startDownload(assetUri)
    }

    /**
     * Method responsible to initialize Cache Manager in order to use download feature provide by ExoPlayer.
     *
     */
    private fun initialize() {
        // Network requests go through a plain HTTP source with an SDK-specific user agent.
        // DefaultDataSourceFactory wraps it so that local URIs can also be read.
        val dataSourceFactory = DefaultHttpDataSourceFactory(
            Util.getUserAgent(
                AdRuntime.appContext!!, "AcmeSDK-PreCache"
            )
        )
        val upstreamFactory = DefaultDataSourceFactory(
            AdRuntime.appContext!!,
            dataSourceFactory
        )

        // Legacy action files are folded into the download index before the manager is created, so
        // migrated downloads are already in the index when the manager loads it. Entries from
        // "tracked_actions" are added as completed; those from "actions" are not.
        val downloadIndex = DefaultDownloadIndex(databaseProvider!!)
        upgradeActionFile("actions", downloadIndex,  /* addNewDownloadsAsCompleted= */false)
        upgradeActionFile(
            "tracked_actions", downloadIndex,  /* addNewDownloadsAsCompleted= */true
        )

        // Downloaders write through a CacheDataSource into the shared cache, so downloaded bytes
        // land where getCacheDataSourceFactory later reads them.
        downloadManager = DownloadManager(
            AdRuntime.appContext!!,
            downloadIndex,
            DefaultDownloaderFactory(CacheDataSource.Factory().setCache(cache!!).setUpstreamDataSourceFactory(upstreamFactory))
        ).apply { addListener(downloadListener) }

        // Downloads run one at a time; others wait in the queue.
        downloadManager?.maxParallelDownloads = 1

        // A manager whose downloads start paused is resumed so that queued work proceeds.
        if (downloadManager?.downloadsPaused == true) {
            downloadManager?.resumeDownloads()
        }
    }

    private fun startDownload(assetUri: String) {
        // Using the URI string as the request id lets cancelDownload and cancelAllDownloads pass
        // either the id or the URI to removeDownload. If the manager is null after cleanup, the
        // request is silently dropped.
        val downloadRequest = DownloadRequest.Builder(assetUri, Uri.parse(assetUri)).setData(downloadData).build()
        downloadManager?.addDownload(downloadRequest)
    }

    /**
     * Method responsible to upgrade actions file from CacheManager cache.
     */
    private fun upgradeActionFile(
        fileName: String,
        downloadIndex: DefaultDownloadIndex,
        addNewDownloadsAsCompleted: Boolean
    ) {
        try {
            // Migrates the named file into the index and deletes it; deleteOnFailure is true, so
            // an unreadable file is also deleted.
            ActionFileUpgradeUtil.upgradeAndDelete(
                File(cacheDir, fileName),  /* downloadIdProvider= */
                null,
                downloadIndex,  /* deleteOnFailure= */
                true,
                addNewDownloadsAsCompleted
            )
        } catch (e: IOException) {
            // A failed migration is logged and ignored, so initialization continues without those
            // entries.
            com.google.android.exoplayer2.util.Log.e(
                "CacheManager",
                "Failed to upgrade action file: $fileName", e
            )
        }
    }

    /**
     * Method responsible to cancel download of a given URI string.
     */
    fun cancelDownload(assetUri: String) {
        downloadManager?.currentDownloads?.let { currentDownloads ->
            for (dl in currentDownloads) {
                // Matches on the request URI string and removes by that same string, which works
                // because startDownload makes the id equal to the URI.
                if (dl.request?.uri.toString() == assetUri) {
                    // A download already at 100 percent is left in place.
                    if (dl.percentDownloaded < 100f) {
                        downloadManager?.removeDownload(assetUri)
                    }
                }
            }
        }
    }

    /**
     * Method responsible to cancel all downloads at once.
     */
    fun cancelAllDownloads() {
        downloadManager?.currentDownloads?.forEach {
            // Passes the request id, which startDownload set to the asset URI string, so it
            // matches the URI comparison in cancelDownload. Each call scans currentDownloads
            // again.
            cancelDownload(it.request.id)
            Log.d(
                "CacheManager",
                "REMOVE download:" + it.request?.uri + " - " + it.percentDownloaded
            )
        }
    }

    /**
     * Method responsible to remove asset from cache (deleting the file).
     */
    fun removeAssetFromCache(assetUri: String) {
        // Removes cached data stored under the assetUri key. The listener list is emptied but its
        // map entry stays.
        cache?.removeResource(assetUri)
        listeners[assetUri]?.clear()
    }

    /**
     * Removes a listener associated with an asset.
     *
     * @param assetUri   The asset's URI.
     * @param listener The listener to be removed.
     */
    fun removeListener(assetUri: String, listener: Listener) {
        // Compares with equals, and iterates a CopyOnWriteArrayList snapshot, so removing during
        // the loop is allowed.
        listeners[assetUri]?.let { list ->
            list.forEach {
                if (it.get() == listener) {
                    list.remove(it)
                }
            }
        }
    }

    /**
     * Method responsible used to release resources used by CacheManager.
     */
    fun cleanup() {
        // Per-asset listeners are dropped here, so callers must register them again after reinit.
        listeners.clear()
        // The download manager is released before the cache it writes into, and the database is
        // closed last, after both users of it are gone.
        downloadManager?.release()
        cache?.release()
        (databaseProvider as? ExoDatabaseProvider)?.close()
        // After these fields are nulled, calls that use ?. do nothing, and
        // getCacheDataSourceFactory and reinit's own !! paths rely on reinit having recreated
        // them.
        databaseProvider = null
        cache = null
        downloadManager = null
        downloadStartedMap.clear()
        globalListenerList.clear()
    }

    /**
     * Method responsible to get cache data source factory.
     */
    fun getCacheDataSourceFactory(upstreamFactory: DefaultHttpDataSourceFactory) =
        CacheDataSourceFactory(cache!!, upstreamFactory, FileDataSourceFactory(), null, 1, null)

    /**
     * Method responsible to reinit CacheManager resources.
     */
    internal fun reinit() {
        // Cleanup releases the old cache first, so that a new SimpleCache can open the same
        // directory.
        cleanup()
        databaseProvider = ExoDatabaseProvider(AdRuntime.appContext!!)
        cache = SimpleCache(
            cacheDir, LeastRecentlyUsedCacheEvictor(31457280L),
            databaseProvider!!
        )
        initialize()
    }
}
