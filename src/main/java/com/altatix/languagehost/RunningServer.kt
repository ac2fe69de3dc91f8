/*
 * Pairs an adapter with its live session and keeps, on a monotonic clock, when used() last marked
 * it.
 */
package com.altatix.languagehost

import com.altatix.languageserver.LanguageServerSession
import kotlin.time.TimeSource

/** A started server of [adapter] for one project. */
class RunningServer(val adapter: LanguageAdapter, val session: LanguageServerSession) {
    @Volatile
    var lastUsed = TimeSource.Monotonic.markNow()
        private set

    fun used() {
        lastUsed = TimeSource.Monotonic.markNow()
    }
}
