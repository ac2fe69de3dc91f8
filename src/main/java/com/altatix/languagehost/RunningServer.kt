package com.altatix.languagehost

import com.altatix.languageserver.LanguageServerSession

/** SKELETON */
class RunningServer(val adapter: LanguageAdapter, val session: LanguageServerSession) {
    fun used(): Unit = TODO()
}
