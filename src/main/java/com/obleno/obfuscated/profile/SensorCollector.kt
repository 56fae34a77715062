package com.obleno.obfuscated.profile

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.ad.core.AdRuntime
import com.ad.core.AdvertisingIdProvider
import com.ad.core.utils.phone.HttpRequest
import com.ad.core.utils.phone.ResultIO
import com.ad.core.utils.phone.SDKError
import com.obleno.core.zc.model.ZCConfig
import com.obleno.datacollector.config.ConfigDataCollector
import com.obleno.datacollector.config.ConfigDynamic
import com.obleno.datacollector.config.DataFormatEnum
import com.obleno.datacollector.internal.model.DynamicEndpointModel
import com.obleno.datacollector.internal.model.SensorDataModel
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.utils.HttpClient.HttpMethod
import com.obleno.obfuscated.events.EventLogger
import com.obleno.obfuscated.zcconfig.ConfigEventListener
import com.obleno.obfuscated.zcconfig.ConfigEventType
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SensorCollector {

    var config: ConfigDynamic = ConfigDynamic()
        private set

    val isCollecting: Boolean
        get() = collecting

    companion object {
        private val dynamicEndpointAdapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(DynamicEndpointModel::class.java)

        fun uploadSamples(
            adId: String?,
            limitAdTracking: Boolean,
            startTime: Long,
            accelerometerSamples: List<SensorDataModel>?,
            gyroscopeSamples: List<SensorDataModel>?,
            dataFormat: DataFormatEnum,
            blockCallback: (isValidBody: Boolean, headers: Map<String, String>, body: ByteArray) -> Unit
        ) {
            CoroutineScope(Dispatchers.Main).launch {
                // Serializes the collected samples and hands the request body to blockCallback
                val dynamicEndpoint = DynamicEndpointModel(
                    adId,
                    limitAdTracking,
                    startTime,
                    accelerometerSamples,
                    gyroscopeSamples
                )
                val body = dynamicEndpointAdapter.toJson(dynamicEndpoint)?.toByteArray(Charsets.UTF_8)
                if (body != null) {
                    blockCallback(true, mapOf("Content-Type" to "application/json"), body)
                } else {
                    blockCallback(false, emptyMap(), ByteArray(0))
                }
            }
        }
    }

    private val configListener = object : ConfigEventListener {
        // Listener implementation

        override fun onConfigEvent(zcConfig: ZCConfig, eventType: ConfigEventType) {
            val zcConfigModuleCollector =
                zcConfig.modules[EventLogger.UploadReporter.getModuleId()] as? ConfigDataCollector ?: ConfigDataCollector()
            applyDynamicConfig(force = false, zcConfigModuleCollector)
        }
    }

    private var baseUrl: String? = null
    private var samplingExecutor: ScheduledThreadPoolExecutor? = null
    private var samplingFuture: ScheduledFuture<*>? = null
    private var uploadTimeoutFuture: ScheduledFuture<*>? = null

    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    private var gyroscope: Sensor? = null

    private var collecting: Boolean = false
    private var startTime: Long? = null

    /**
     * Single-threaded so the sampling task and the collection timeout never run at the same time.
     * Shutting down any previous executor keeps a repeated start from leaving an old thread and
     * its schedule running.
     */
    fun start(configDataCollector: ConfigDataCollector) {
        val appContext = AdRuntime.instance.appContext
        val sensorService = appContext?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        sensorManager = sensorService
        accelerometer = sensorService?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        gyroscope = sensorService?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

        samplingExecutor?.shutdownNow()
        samplingExecutor = ScheduledThreadPoolExecutor(1)

        // force = true always schedules sampling, even when the new config equals the current one.
        applyDynamicConfig(force = true, configDataCollector)

        // Added after the initial apply, so only later config events reach the listener.
        ZcConfigManager.instance.addListener(configListener)
    }

    fun stop() {
        // Removed first so a config event arriving during teardown cannot reschedule sampling on
        // the executor being shut down.
        ZcConfigManager.instance.removeListener(configListener)
        samplingFuture?.cancel(true)
        samplingFuture = null
        uploadTimeoutFuture?.cancel(true)
        uploadTimeoutFuture = null
        synchronized(this) {
            // Unregisters the sensors and flushes any buffered samples before the executor is shut
            // down.
            updateCollecting(false)
        }
        samplingExecutor?.shutdownNow()
        samplingExecutor = null

        accelerometer = null
        gyroscope = null
        sensorManager = null
    }

    private var accelerometerSamples = mutableListOf<SensorDataModel>()
    private var gyroscopeSamples = mutableListOf<SensorDataModel>()

    private val accelerometerListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            val e = event ?: return
            // Events with fewer than three axis values are dropped instead of indexing past the
            // array.
            if (e.values.size < 3) return

            val sample = SensorDataModel(
                x = e.values[0].toDouble(),
                y = e.values[1].toDouble(),
                z = e.values[2].toDouble(),
                timestamp = e.timestamp,
                isSimulated = !AdRuntime.instance.isAnyModuleActive(),
                accuracy = e.accuracy,
            )

            // Holds the same monitor that flushSamples takes. Java monitors are reentrant, so the
            // nested flush does not deadlock.
            synchronized(this@SensorCollector) {
                accelerometerSamples.add(sample)
                // When either list reaches the limit, both lists are flushed together so one
                // upload covers both sensors. With no startTime, the batch is cleared without
                // being uploaded.
                if (accelerometerSamples.size >= config.maxUploadSamplesCount) {
                    this@SensorCollector.startTime?.let { flushSamples(it) }
                    this@SensorCollector.startTime = System.currentTimeMillis()
                    accelerometerSamples.clear()
                    gyroscopeSamples.clear()
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            // No-op
        }
    }

    private val gyroscopeListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            val e = event ?: return
            if (e.values.size < 3) return

            val sample = SensorDataModel(
                x = e.values[0].toDouble(),
                y = e.values[1].toDouble(),
                z = e.values[2].toDouble(),
                timestamp = e.timestamp,
                isSimulated = !AdRuntime.instance.isAnyModuleActive(),
                accuracy = e.accuracy,
            )

            synchronized(this@SensorCollector) {
                gyroscopeSamples.add(sample)
                if (gyroscopeSamples.size >= config.maxUploadSamplesCount) {
                    this@SensorCollector.startTime?.let { flushSamples(it) }
                    this@SensorCollector.startTime = System.currentTimeMillis()
                    accelerometerSamples.clear()
                    gyroscopeSamples.clear()
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            // No-op
        }
    }


    /**
     * force = false only restarts sampling when one of the compared fields changed. A change to
     * baseURL alone, or to dataFormat, takes effect without rescheduling.
     */
    private fun applyDynamicConfig(force: Boolean, zcConfigModuleCollector: ConfigDataCollector) {
        Logger.i("Collector", "dynamic enabled:${zcConfigModuleCollector.enabled}")
        var shouldStartCollecting = force
        baseUrl = zcConfigModuleCollector.baseURL
        val newConfig = zcConfigModuleCollector.endpoints.dynamic
        if(!force) {
            // This must run before config is replaced, because it compares the old config with the
            // new one.
            if (config.enabled != newConfig.enabled
                || config.maxUploadSamplesCount != newConfig.maxUploadSamplesCount
                || config.collectDuration != newConfig.collectDuration
                || config.cycleInterval != newConfig.cycleInterval
                || config.accelerometer != newConfig.accelerometer
                || config.gyroscope != newConfig.gyroscope
            ) {
                shouldStartCollecting = true
                // cancel(false) lets a task that is already running finish. stop() uses
                // cancel(true) to interrupt it.
                samplingFuture?.cancel(false)
                samplingFuture = null
                uploadTimeoutFuture?.cancel(false)
                uploadTimeoutFuture = null
                synchronized(this) {
                    updateCollecting(false)
                }
            }
        }

        config = newConfig

        // Sampling needs the config enabled and at least one sensor with a non-zero frequency.
        if (shouldStartCollecting && config.enabled && (config.accelerometer.frequency != 0 || config.gyroscope.frequency != 0)) {
            samplingFuture?.cancel(false)
            // cycleInterval is in seconds. For example, 30 becomes 30000 ms. It must be positive,
            // because scheduleAtFixedRate rejects a zero period. Before start, samplingExecutor is
            // null and nothing is scheduled.
            samplingFuture = samplingExecutor?.scheduleAtFixedRate(
                SamplingTask(this),
                0,
                (config.cycleInterval * 1000).toLong(),
                TimeUnit.MILLISECONDS
            )
        }
    }

    fun flushSamples(startTime: Long) {
        var accelerometerSamples: List<SensorDataModel>
        var gyroscopeSamples: List<SensorDataModel>

        // The lists are copied and cleared under the lock, and the upload runs outside it, so
        // sensor callbacks are not blocked by the network.
        synchronized(this) {
            accelerometerSamples = this.accelerometerSamples.toList()
            gyroscopeSamples = this.gyroscopeSamples.toList()
            this.accelerometerSamples.clear()
            this.gyroscopeSamples.clear()
        }

        // When both lists are empty, no request is sent.
        if (accelerometerSamples.size > 0 || gyroscopeSamples.size > 0) {
            upload(startTime, accelerometerSamples, gyroscopeSamples) { }
        }
    }

    fun upload(
        startTime: Long,
        accelerometerSamples: List<SensorDataModel>?,
        gyroscopeSamples: List<SensorDataModel>?,
        completionBlock: (Boolean) -> Unit
    ) {
        // completionBlock is invoked exactly once on every path.
        val url = baseUrl ?: run {
            EventLogger.UploadReporter.reportError(SDKError.SDKErrorCode.MALFORMED_URL, "dynamic")
            completionBlock(false)
            return
        }
        if (!config.enabled) {
            completionBlock(false)
            return
        }

        EventLogger.UploadReporter.reportStart("dynamic")
        // Ensures one slash before the path segment. For example, "api" becomes "api/dynamic". An
        // empty base gives "dynamic".
        val endpoint = if (url.isNotEmpty() && url.last() != '/') "$url/" else url
        AdvertisingIdProvider.instance.fetchAdvertisingId() { adId, limitAdTracking ->
            uploadSamples(
                adId = adId,
                limitAdTracking = limitAdTracking,
                startTime = startTime,
                accelerometerSamples = accelerometerSamples,
                gyroscopeSamples = gyroscopeSamples,
                dataFormat = config.dataFormat
            ) { isValidBody, headers, body ->
                if (isValidBody) {
                    HttpRequest(
                        urlString = "${endpoint}dynamic",
                        httpMethod = HttpMethod.POST,
                        headers = headers,
                        body = body,
                        timeout = 60 * 1000,
                    ).send { _, resultIO ->
                        when (resultIO) {
                            is ResultIO.Success -> {
                                EventLogger.UploadReporter.reportOk("dynamic")
                                completionBlock(true)
                            }

                            else -> {
                                val error = resultIO.failure as? SDKError
                                EventLogger.UploadReporter.reportError(error?.sdkErrorCode, "dynamic")
                                completionBlock(false)
                            }
                        }
                    }
                } else {
                    EventLogger.UploadReporter.reportError(
                        SDKError.SDKErrorCode.BAD_DATA_AFTER_SERIALIZATION,
                        "dynamic"
                    )
                    completionBlock(false)
                }
            }
        }
    }


    fun restartCollectionWindow() {
        synchronized(this) {
            // startTime is set before the sensors register, so the first full batch already has a
            // window start to upload with.
            startTime = System.currentTimeMillis()
            updateCollecting(true)
        }
        uploadTimeoutFuture?.cancel(false)
        // collectDuration is in seconds. For example, 10 becomes 10000 ms until CollectionTimeout
        // fires. Any earlier timeout is cancelled so only one is pending.
        uploadTimeoutFuture = samplingExecutor?.schedule(
            CollectionTimeout(this),
            (config.collectDuration * 1000).toLong(),
            TimeUnit.MILLISECONDS
        )
    }

    fun updateCollecting(collecting: Boolean) {
        // Repeated calls with the same state do nothing, so stop() and config changes can call
        // this freely.
        if (collecting == this.collecting) return
        this.collecting = collecting
        if (collecting) {
            if (!config.enabled) {
                // Reverted when the config is disabled, so isCollecting never reports true without
                // registered sensors.
                this.collecting = false
                return
            }
            if (config.accelerometer.frequency != 0) {
                sensorManager?.registerListener(
                    accelerometerListener,
                    accelerometer,
                    1000000 / config.accelerometer.frequency
                )
            }
            if (config.gyroscope.frequency != 0) {
                sensorManager?.registerListener(
                    gyroscopeListener,
                    gyroscope,
                    1000000 / config.gyroscope.frequency
                )
            }
        } else {
            // The listeners are unregistered before flushing so no new samples arrive during the
            // final flush.
            sensorManager?.unregisterListener(accelerometerListener)
            sensorManager?.unregisterListener(gyroscopeListener)
            startTime?.let { flushSamples(it) }
            startTime = null
            synchronized(this) {
                accelerometerSamples.clear()
                gyroscopeSamples.clear()
            }
        }
    }
}
