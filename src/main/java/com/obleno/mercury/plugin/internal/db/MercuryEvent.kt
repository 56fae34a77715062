package com.obleno.mercury.plugin.internal.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A Mercury event stored until it is sent. */
@Entity
data class MercuryEvent(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val uuid: String,
    val eventType: String,
    val payload: ByteArray,
    val clientFields: ByteArray
)
