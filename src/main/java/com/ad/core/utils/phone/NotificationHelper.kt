/*
 * Posts system notifications for the app under a single channel id, optionally with a large icon
 * downloaded from a URL. createChannel and deleteChannel manage the channel on Android O and
 * later, and the channel field records what this instance registered. showNotification either
 * posts at once or first fetches the image on Dispatchers.IO. Every post goes through
 * postNotification, which builds the notification and gives it the next id from
 * lastNotificationId. If the download throws, FallbackExceptionHandler posts the same notification
 * without the image.
 */
package com.ad.core.utils.phone

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ad.core.AdRuntime
import java.io.InputStream
import java.net.URL
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * lastNotificationId is the id used last, and each post increments it first. A helper created with
 * 0 posts its first notification as id 1 and its second as id 2, so later posts do not replace
 * earlier ones.
 */
class NotificationHelper(
    private val channelId: String,
    private var lastNotificationId: Int
) {
    private fun postNotification(
        context: Context,
        title: String,
        text: String,
        bitmap: Bitmap?,
        autoCancel: Boolean?,
        intent: PendingIntent?
    ) {
        // An empty title falls back to the app name from AdRuntime; the text is used as given.
        val builder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(if (title.isEmpty()) AdRuntime.instance.appName else title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        // If the application icon cannot be set, the error is only logged and the notification is
        // still built and posted.
        try {
            // set icon from application icon
            builder.setSmallIcon(context.applicationInfo.icon)
        } catch (e: Exception) {
            Log.e("Notification","Notification retrieval did not succeed. Notification will not show")
        }

        // Null options leave the builder's defaults in place.
        autoCancel?.let { builder.setAutoCancel(it) }
        bitmap?.let { builder.setLargeIcon(it) }
        intent?.let { builder.setContentIntent(it) }

        with(NotificationManagerCompat.from(context)) {
            // Runs on the caller's thread for posts without an image URL and on the main
            // dispatcher otherwise.
            notify(++lastNotificationId, builder.build())
        }
    }

    /**
     * Set only by createChannel on this instance. deleteChannel checks it, so a channel with the
     * same id that this helper did not create is not deleted through it.
     */
    private var channel: NotificationChannel? = null

    fun deleteChannel() {
        AdRuntime.instance.appContext?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (channel != null) {
                    val notificationManager =
                        ContextCompat.getSystemService(it, NotificationManager::class.java)

                    notificationManager?.deleteNotificationChannel(channelId)

                    // Clearing the field lets a later createChannel register the channel again.
                    channel = null
                }
            }
        }
    }

    fun showNotification(title: String, text: String, imageUrl: String?, autoCancel: Boolean?, intent: PendingIntent?) {
        AdRuntime.instance.appContext?.let { context ->
            if (!imageUrl.isNullOrBlank()) {
                // if the image download fails, the notification is posted without a large icon
                CoroutineScope(FallbackExceptionHandler(this, context, title, text, autoCancel, intent)).launch {
                    // The download runs in a child coroutine. Its exception propagates to the root
                    // coroutine, whose context holds FallbackExceptionHandler.
                    launch(Dispatchers.Main) {
                        val bitmap = withContext(Dispatchers.IO) {
                            // If BitmapFactory cannot decode the stream it returns null instead of
                            // throwing. The notification is then posted without a large icon
                            // through the normal path.
                            URL(imageUrl).openConnection().getInputStream().use { stream: InputStream -> BitmapFactory.decodeStream(stream) }
                        }
                        postNotification(context, title, text, bitmap, autoCancel, intent)
                    }
                }
            } else {
                postNotification(context, title, text, null, autoCancel, intent)
            }
        }
    }

    fun createChannel(mute: Boolean) {
        AdRuntime.instance.appContext?.let {
            val channelName = AdRuntime.instance.appName
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Once a channel exists, a later call changes nothing, even with a different mute
                // value, until deleteChannel clears the field.
                if (channel == null) {
                    val importance = NotificationManager.IMPORTANCE_DEFAULT
                    channel = NotificationChannel(channelId, channelName, importance)
                    channel!!.description = ""
                    if (mute) {
                        // Clearing the sound makes notifications posted on this channel silent.
                        channel!!.setSound(null, null)
                    }
                    // Register the channel with the system
                    val notificationManager =
                        ContextCompat.getSystemService(it, NotificationManager::class.java)
                    notificationManager?.createNotificationChannel(channel!!)
                }
            }
        }
    }

    /**
     * Keeps the arguments of the pending post so that a failed image download still produces the
     * notification, only without a large icon.
     */
    private class FallbackExceptionHandler(
        private val helper: NotificationHelper,
        private val context: Context,
        private val title: String,
        private val text: String,
        private val autoCancel: Boolean?,
        private val intent: PendingIntent?,
    ) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // The handler can run on the thread where the failure surfaced, so the post is moved
            // to the main dispatcher, like the successful path.
            CoroutineScope(Dispatchers.Main).launch {
                helper.postNotification(
                    this@FallbackExceptionHandler.context,
                    title,
                    text,
                    null,
                    autoCancel,
                    intent
                )
            }
        }
    }
}
