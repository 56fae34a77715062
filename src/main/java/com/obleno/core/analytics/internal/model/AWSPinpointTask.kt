package com.obleno.core.analytics.internal.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room assigns key on insert while it is left at 0.
 */
@Entity
data class AWSPinpointTask(
    @PrimaryKey(autoGenerate = true) var key: Int = 0,
    val uuid: String,
    val payload: String?
)
