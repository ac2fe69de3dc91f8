/*
 * Holds the single Kotlin-aware Jackson mapper that every request and answer goes through.
 */
package com.altatix.client

import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.jacksonObjectMapper

/** The one JSON mapper of the bridge, with Kotlin's constructors, defaults and nullability. */
object Json {
    val mapper: ObjectMapper = jacksonObjectMapper()
}
