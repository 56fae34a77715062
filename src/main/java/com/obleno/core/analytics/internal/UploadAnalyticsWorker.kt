package com.obleno.core.analytics.internal

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.ad.core.analytics.AnalyticsEvent
import com.obleno.core.analytics.internal.model.request.BatchItem
import com.obleno.core.analytics.internal.model.request.Endpoint
import com.obleno.core.analytics.internal.model.request.EndpointDemographic
import com.obleno.core.analytics.internal.model.request.EndpointLocation
import com.obleno.core.analytics.internal.model.request.EndpointUser
import com.obleno.core.analytics.internal.model.request.Event
import com.obleno.core.analytics.internal.model.request.EventsBatch
import com.obleno.core.analytics.internal.model.request.Session
import com.obleno.obfuscated.config.OblenoRuntime
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.network.HttpStatusException
import com.obleno.obfuscated.utils.HttpClient
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Uploads one stored batch of analytics events to AWS Pinpoint (PutEvents), signed with AWS Signature V4,
 * and deletes the batch once Pinpoint took or rejected it.
 */
class UploadAnalyticsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    private val moshi = Moshi.Builder().build()

    override fun doWork(): Result {
        val uuid = inputData.getString("work_uuid")
        val projectId = inputData.getString("pinpoint_project_id")
        val accessKey = inputData.getString("pinpoint_access_key")
        val secretKey = inputData.getString("pinpoint_secret_access_key")
        val region = inputData.getString("pinpoint_region")
        if (uuid == null || projectId == null || accessKey == null || secretKey == null || region == null) return Result.failure()

        val dao = OblenoRuntime.database?.analyticsDao ?: return Result.retry()
        val task = dao.getByUuid(uuid) ?: return Result.failure()
        val listAdapter: JsonAdapter<List<AnalyticsEvent>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, AnalyticsEvent::class.java))
        val events = try {
            task.payload?.let { listAdapter.fromJson(it) }
        } catch (e: Exception) {
            null
        }
        if (events.isNullOrEmpty()) {
            dao.delete(task)
            return Result.success()
        }

        val endpointId = OblenoRuntime.uniqueId
        val session = Session(
            id = inputData.getString("current_session_id") ?: "",
            startTimestamp = inputData.getString("current_session_start_timestamp")
        )
        val batch = BatchItem(mapOf(endpointId to EventsBatch(
            Endpoint(address = null, user = EndpointUser(endpointId), demographic = EndpointDemographic(), location = EndpointLocation()),
            events.mapIndexed { index, event ->
                "$uuid-$index" to Event(
                    eventType = event.id,
                    attributes = (event.params + event.customParams.orEmpty()).filterValues { it != null }.mapValues { it.value.toString() },
                    timestamp = event.timestamp,
                    session = session
                )
            }.toMap()
        )))
        val body = moshi.adapter(BatchItem::class.java).toJson(batch).toByteArray()
        val base = System.getProperty(BASE_URL_PROPERTY, "https://pinpoint.$region.amazonaws.com")
        val url = URL("${base.trimEnd('/')}/v1/apps/$projectId/events")

        return try {
            val reply = HttpClient.request(url.toString(), HttpClient.HttpMethod.POST,
                AwsSignatureV4.sign(url, body, accessKey, secretKey, region, Date()), body, 30_000)
            val results = PinpointResultParser(kotlinMoshi, reply?.first).parse()
            Logger.log("UploadAnalyticsWorker", "Pinpoint results: $results")
            dao.delete(task)
            Result.success()
        } catch (e: HttpStatusException) {
            if (e.statusCode in 400..499 && e.statusCode != 408 && e.statusCode != 429) {
                dao.delete(task)
                Result.failure()
            } else {
                Result.retry()
            }
        } catch (e: IOException) {
            Result.retry()
        }
    }

    companion object {
        /** Base URL of the Pinpoint endpoint, for a local one. */
        const val BASE_URL_PROPERTY = "obleno.pinpoint.baseUrl"
        private val kotlinMoshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    }
}

/** Signs a Pinpoint POST with AWS Signature Version 4 (service `mobiletargeting`). */
internal object AwsSignatureV4 {
    private const val SERVICE = "mobiletargeting"

    fun sign(url: URL, body: ByteArray, accessKey: String, secretKey: String, region: String, now: Date): Map<String, String> {
        val amzDate = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(now)
        val date = amzDate.substring(0, 8)
        val host = if (url.port == -1 || url.port == url.defaultPort) url.host else "${url.host}:${url.port}"
        val canonicalRequest = "POST\n${url.path}\n\ncontent-type:application/json\nhost:$host\nx-amz-date:$amzDate\n\n" +
            "content-type;host;x-amz-date\n${hex(sha256(body))}"
        val scope = "$date/$region/$SERVICE/aws4_request"
        val stringToSign = "AWS4-HMAC-SHA256\n$amzDate\n$scope\n${hex(sha256(canonicalRequest.toByteArray()))}"
        val key = listOf(date, region, SERVICE, "aws4_request").fold("AWS4$secretKey".toByteArray()) { key, part -> hmac(key, part) }
        return mapOf(
            "Content-Type" to "application/json",
            "X-Amz-Date" to amzDate,
            "Authorization" to "AWS4-HMAC-SHA256 Credential=$accessKey/$scope, SignedHeaders=content-type;host;x-amz-date, " +
                "Signature=${hex(hmac(key, stringToSign))}"
        )
    }

    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data)

    private fun hmac(key: ByteArray, data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data.toByteArray())

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
