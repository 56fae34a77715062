package com.obleno.obfuscated.connector

import com.obleno.mercury.plugin.internal.db.MercuryEventDatabase
import com.obleno.obfuscated.events.EventTranslator
import com.obleno.obfuscated.http.HttpPostSubmitter
import kotlin.coroutines.CoroutineContext

/** What the Mercury connector works with. */
internal interface Dependencies {
    val eventTranslator: EventTranslator
    val metrics: HttpPostSubmitter
    val database: MercuryEventDatabase
    val coroutineContext: CoroutineContext
}
