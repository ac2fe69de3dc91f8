package com.altatix.languagehost.install

/** How much of a download has arrived, of [total] when it is known. */
class InstallProgress(val received: Long, val total: Long?)
