package com.altatix.languageserver

import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** How to start a language server and talk to it. */
class SessionOptions(
    val serverCommand: ServerCommand,
    val initializationOptions: Any? = null,
    /** The settings `workspace/configuration` and `workspace/didChangeConfiguration` give. */
    val settings: Map<String, Any> = emptyMap(),
    /** Requests the server speaks beyond LSP. */
    val methods: List<ServerMethod<*>> = emptyList(),
    val limits: SessionLimits = SessionLimits(),
    /** Every notification the session does not consume itself, its params as Gson JSON. */
    val onNotification: (method: String, params: Any?) -> Unit = { _, _ -> },
)

/** The command line [argv] of a server, and the [folder] it runs in and serves. */
class ServerCommand(val argv: List<String>, val folder: Path)

/** How long a request may take unless its call says otherwise, and how long `close()` waits. */
class SessionLimits(
    val requestTimeout: Duration = 30.seconds,
    val shutdownTimeout: Duration = 5.seconds,
)

/** A JSON-RPC request a server speaks beyond LSP, whose answer is read as [result]. */
class ServerMethod<R : Any>(val name: String, val result: Class<R>)
