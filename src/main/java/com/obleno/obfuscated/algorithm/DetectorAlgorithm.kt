package com.obleno.obfuscated.algorithm

/** What a detector listens to: the speech recogniser or a sensor. */
interface DetectorAlgorithm {
    interface DetectorAlgorithmListener {
        fun onReady(detectorAlgorithm: DetectorAlgorithm)
        fun onPaused(detectorAlgorithm: DetectorAlgorithm)
        fun onResumed(detectorAlgorithm: DetectorAlgorithm)
        fun onAborted(detectorAlgorithm: DetectorAlgorithm)
        fun onDestroyed(detectorAlgorithm: DetectorAlgorithm)
        fun onEvent(detectorAlgorithm: DetectorAlgorithm, event: Any)
        fun onDetected(detectorAlgorithm: DetectorAlgorithm, results: List<String>)
    }
}
