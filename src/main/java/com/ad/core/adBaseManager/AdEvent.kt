/*
 * Describes one event an ad manager emits: the ad it concerns, a typed kind and optional extra
 * data. Types fall into three sealed families (player states, playback positions and other
 * events), and each carries a string value. States and positions can be turned into the
 * Tracking.EventType values that AdBaseManagerAdapter.urlsForTracking takes. Positions also give
 * the point in playback at which they fire.
 */
package com.ad.core.adBaseManager

import com.ad.core.adFetcher.model.Tracking

interface AdEvent {
    /**
     * Keys go into extraAdData as rawValue strings, because that map is keyed by String rather
     * than by this enum.
     */
    enum class ExtraAdDataKeys(val rawValue: String) {
        EVENT_DELAY_KEY("event_delay"),
        EVENT_VOLUME_KEY("event_volume"),
        EVENT_NO_AD_URL_KEY("event_no_ad_url")
    }

    val ad: AdData?

    val type: Type

    /**
     * Values are typed Any, so a reader has to cast them to use them.
     */
    val extraAdData: Map<String, Any>?

    sealed class Type(val value: String) {
        sealed class State(value: String) : Type(value) {
            object FirstAdWillInitialize : State("first_ad_will_initialize")

            object Initialized : State("initialized")

            object Unknown : State("unknown")

            /**
             * The value "error" is also used by Other.Error, so a value string alone does not
             * identify a type.
             */
            object ErrorState : State("error")

            object PreparingForPlay : State("preparing_for_play")

            object ReadyForPlay : State("ready_for_play")

            object WillStartBuffering : State("will_start_buffering")

            object DidFinishBuffering : State("did_finish_buffering")

            object DidStartPlaying : State("did_start_playing")

            object DidResumePlaying : State("did_resume_playing")

            object DidPausePlaying : State("did_pause_playing")

            object DidFinishPlaying : State("did_finish_playing")

            object Completed : State("completed")

            object AllAdsCompleted : State("all_ads_completed")

            object DidSkip : State("did_skip")

            object NotUsed : State("not_used")

            object AdUpdated : State("ad_updated")

            /**
             * Only DidSkip, NotUsed, DidPausePlaying and DidResumePlaying map to a tracking type.
             * Every other state, for example DidStartPlaying, returns null, meaning it has no
             * tracking counterpart.
             */
            internal fun toTrackingEvent(): Tracking.EventType? {
                return when (this) {
                    is DidSkip -> Tracking.EventType.SKIP
                    is NotUsed -> Tracking.EventType.NOT_USED
                    is DidPausePlaying -> Tracking.EventType.PAUSE
                    is DidResumePlaying -> Tracking.EventType.RESUME
                    else -> null
                }
            }
        }

        sealed class Position(value: String) : Type(value) {
            object Loaded : Position("loaded")

            object Start : Position("start")

            object FirstQuartile : Position("first_quartile")

            object Midpoint : Position("mid_point")

            object ThirdQuartile : Position("third_quartile")

            object Complete : Position("complete")

            /**
             * whenToFire returns position unchanged, so it is compared on the same scale as the
             * fixed positions, where Midpoint is 0.5.
             */
            data class Progress(val position: Double) : Position("progress")

            /**
             * Fixed positions lie on a 0.0–1.0 scale, with quartiles at 0.25, 0.5 and 0.75. Loaded
             * uses -1.0, which places it before Start.
             */
            internal val whenToFire: Double get() {
                return when (this) {
                    is Loaded -> -1.0
                    is Start -> 0.0
                    is FirstQuartile -> 0.25
                    is Midpoint -> 0.5
                    is ThirdQuartile -> 0.75
                    is Complete -> 1.0
                    is Progress -> this.position
                }
            }

            /**
             * True for the six fixed positions listed by defaultPositions, and false only for
             * Progress.
             */
            internal val isDefault: Boolean
                get() {
                    return this !is Progress
                }

            /**
             * Unlike the State mapping, this one is exhaustive: every position, Progress included,
             * has a tracking type.
             */
            internal fun toTrackingEvent(): Tracking.EventType {
                return when (this) {
                    is Loaded -> Tracking.EventType.LOADED
                    is Start -> Tracking.EventType.START
                    is FirstQuartile -> Tracking.EventType.FIRST_QUARTILE
                    is Midpoint -> Tracking.EventType.MIDPOINT
                    is ThirdQuartile -> Tracking.EventType.THIRD_QUARTILE
                    is Complete -> Tracking.EventType.COMPLETE
                    is Progress -> Tracking.EventType.PROGRESS
                }
            }

            companion object {
                /**
                 * Builds a new list on each call, ordered by whenToFire from Loaded (-1.0) to
                 * Complete (1.0).
                 */
                fun defaultPositions(): List<Position> {
                    return listOf(
                        Loaded,
                        Start,
                        FirstQuartile,
                        Midpoint,
                        ThirdQuartile,
                        Complete
                    )
                }
            }
        }

        // Events that are neither state changes nor playback positions; no tracking mapping is
        // defined for them here.
        sealed class Other(value: String) : Type(value) {
            object Log : Other("log")
            object Prepare : Other("prepare")
            object AdAdded : Other("ad_added")
            object AdRemoved : Other("ad_removed")
            object VolumeChanged : Other("volume_changed")
            object Error : Other("error")
            object EmptyAd : Other("no_ad")
        }
    }
}
