package com.altatix.cache

import java.nio.file.Path

/** Named spaces of small files under [root], each kept apart by its name and version. */
class DiskCache(private val root: Path) {
    /** Opens the space [name] at [version]; a space written under another version starts empty. */
    fun space(name: String, version: Int, policy: DiskPolicy): DiskSpace =
        DiskSpace(root.resolve(name), name, version, policy)
}

/** How long an entry may go unused, neither written nor read, before opening its space removes it. */
class DiskPolicy(val idle: java.time.Duration)
