package com.obleno.obfuscated.profile

/** Opens the next sensor sample window. */
internal class SamplingTask(private val collector: SensorCollector) : Runnable {
    override fun run() = collector.restartCollectionWindow()
}

/** Closes the sensor sample window: the listeners stop, and the samples are flushed. */
internal class CollectionTimeout(private val collector: SensorCollector) : Runnable {
    override fun run() {
        synchronized(collector) { collector.updateCollecting(false) }
    }
}
