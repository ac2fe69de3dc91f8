/*
 * Runs the Copilot language server as a subprocess and keeps one session per open folder. It also
 * keeps an observable account status, which request answers and the server's own notifications
 * both write. Every operation goes through session(), which reuses a ready session for the same
 * folder and otherwise closes the old one and launches a new one. Each launch runs checkStatus
 * straight away. Sign-in is two calls made in order: signIn() gets a device code, then
 * finishSignIn() waits for the flow to finish and re-reads the status. current() reports a status
 * without starting anything.
 */
package com.altatix.completion.inline.copilot

import com.altatix.completion.CompletionException
import com.altatix.languagehost.install.InstallProgress
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.ServerCommand
import com.altatix.languageserver.SessionLimits
import com.altatix.languageserver.SessionOptions
import com.altatix.languageserver.SessionStatus
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The copilot-language-server subprocess and the one [LanguageServerSession] over it, kept across
 * the sign-in wait. The editor's own version rides as `editorInfo`.
 *
 * [status] is the account's state on this machine: request answers and the server's unprompted
 * `didChangeStatus` notifications both write it.
 */
class CopilotServer internal constructor(
    internal val install: CopilotInstall,
    private val root: () -> Path?,
    private val notifier: Notifier,
    private val owner: CoroutineScope,
    /** Replaces the installed binary's command line when set. */
    private val command: (() -> List<String>)? = null,
    private val environment: Map<String, String> = System.getenv(),
    private val editorVersion: String = "dev",
) {
    /**
     * Guards session() and close() so two callers cannot launch two servers at once, or close a
     * session while another is starting; requests made on a returned session run outside it.
     */
    private val lock = Mutex()

    /**
     * Volatile because current() reads it without taking the lock.
     */
    @Volatile private var running: Running? = null

    private class Running(val root: Path, val session: LanguageServerSession)

    /**
     * Starts as STOPPED and is overwritten by start, checked, signIn, signOut and told.
     */
    private val mutableStatus = MutableStateFlow(CopilotStatus(CopilotState.STOPPED))

    val status: StateFlow<CopilotStatus> = mutableStatus.asStateFlow()

    /**
     * An injected command wins even when nothing is installed; otherwise both an executable path
     * and installed() are needed, and null means there is nothing to run.
     */
    private fun command(): List<String>? {
        command?.invoke()?.let { return it }
        val executable = install.executable ?: return null
        return if (install.installed()) listOf(executable.toString(), "--stdio") else null
    }

    /** The live status when a session is ready, else one derived from the install. */
    suspend fun current(): CopilotStatus {
        // Only a READY session trusts the live status; in any other phase the answer is rebuilt
        // from the install.
        if (running?.session?.status?.value?.phase == SessionStatus.Phase.READY) return status.value
        // command() and the install checks run on the IO dispatcher, and a cancellation interrupts
        // them.
        return runInterruptible(Dispatchers.IO) {
            when {
                // UNSUPPORTED needs both no release and no command, so an injected command still
                // lets a build-less machine fall through to the later cases.
                install.release == null && command() == null -> CopilotStatus(CopilotState.UNSUPPORTED, message = "GitHub Copilot has no build for this kind of computer yet.")
                command() == null -> CopilotStatus(CopilotState.NOT_INSTALLED)
                // A FAILED status is kept, so a start-failure message stays visible until a later
                // attempt replaces it.
                status.value.state == CopilotState.FAILED -> status.value
                else -> CopilotStatus(CopilotState.STOPPED)
            }
        }
    }

    /** Installs the server, shown as one piece of work in the notifier. */
    suspend fun install(onProgress: suspend (InstallProgress) -> Unit = {}) {
        // Cancellation and interruption are reported as cancelled rather than failed, and every
        // outcome is rethrown to the caller.
        val progress = notifier.begin(Work("copilot-install", "GitHub Copilot install"))
        try {
            install.install(onProgress)
            progress.done("")
        } catch (cancel: CancellationException) {
            progress.cancelled()
            throw cancel
        } catch (interrupted: InterruptedException) {
            progress.cancelled()
            throw interrupted
        } catch (error: Throwable) {
            progress.failed(FailureReason.of(error))
            throw error
        }
    }

    /** The session for the open folder, started on first use and kept over the sign-in wait. */
    suspend fun session(): LanguageServerSession = lock.withLock {
        // With no open folder there is nothing to root the server in, so the call is rejected with
        // 409.
        val folder = root() ?: throw CompletionException(409, "Open a folder first.")
        val alive = running
        // Reuse needs the same folder and the READY phase; a session for another folder, or in any
        // other phase, is replaced.
        if (alive != null && alive.root == folder && alive.session.status.value.phase == SessionStatus.Phase.READY) {
            return@withLock alive.session
        }
        // The field is cleared before the close, so current() stops trusting this session while it
        // shuts down.
        alive?.let {
            running = null
            it.session.close()
        }
        // The field is set only after start returns, so a failed start leaves it null.
        start(folder).also { running = Running(folder, it) }
    }

    private suspend fun start(folder: Path): LanguageServerSession {
        val argv = runInterruptible(Dispatchers.IO) { command() }
            ?: throw CompletionException(409, "Install GitHub Copilot first (Settings \u203a Editor \u203a Inline suggestions).")
        // STARTING is set only once a command exists; a missing install throws without touching
        // the status.
        mutableStatus.value = CopilotStatus(CopilotState.STARTING)
        val session = try {
            LanguageServerSession.launch(owner, SessionOptions(
                serverCommand = ServerCommand(argv, folder),
                initializationOptions = mapOf(
                    "editorInfo" to mapOf("name" to "WTFCode", "version" to editorVersion),
                    "editorPluginInfo" to mapOf("name" to "WTFCode Copilot", "version" to editorVersion),
                ),
                settings = settings(),
                methods = CopilotProtocol.methods,
                limits = SessionLimits(requestTimeout = 60.seconds, shutdownTimeout = 20.seconds),
                onNotification = ::told,
            ))
        } catch (failure: LanguageServerFailure) {
            System.err.println("Copilot: the server did not start: ${failure.message}")
            // Leaves a FAILED status that current() keeps reporting after the exception
            // propagates.
            mutableStatus.value = CopilotStatus(CopilotState.FAILED, message = "GitHub Copilot's server did not start. Try again, or install it again from Settings.")
            throw failure
        }
        // Runs checkStatus before handing out the session, so the status reflects sign-in state
        // from the first use.
        checked(session)
        return session
    }

    private suspend fun checked(session: LanguageServerSession) {
        val answer = try {
            session.request(CopilotProtocol.checkStatus, emptyMap<String, Any>())
        } catch (failure: LanguageServerFailure) {
            System.err.println("Copilot: checkStatus failed: ${failure.message}")
            // A failed checkStatus becomes null, which signedIn turns into FAILED; the session
            // itself is still kept and returned.
            null
        }
        mutableStatus.value = signedIn(answer?.status, answer?.user)
    }

    /**
     * Ensures a session exists, then reports whatever status the post-launch check left.
     */
    suspend fun start(): CopilotStatus {
        session()
        return status.value
    }

    /**
     * Returns the device-flow code to show, or the signed-in user when the server asks for no code.
     */
    suspend fun signIn(): CopilotSignIn {
        val session = session()
        val answer = session.request(CopilotProtocol.signIn, emptyMap<String, Any>())
        val user = answer?.user
        // No user code means the server needs no device flow, so the status is set from the answer
        // now. Otherwise the status is left alone until finishSignIn.
        if (answer?.userCode == null) {
            mutableStatus.value = signedIn(answer?.status, user)
            return CopilotSignIn(user = user)
        }
        // When the server omits the verification address, a fixed device-login page is used
        // instead.
        return CopilotSignIn(userCode = answer.userCode, verificationUri = answer.verificationUri ?: "https://github.com/login/device")
    }

    /**
     * Waits up to 15 minutes for the device flow to finish, then re-reads the status and returns
     * the signed-in user.
     */
    suspend fun finishSignIn(): String {
        val progress = notifier.begin(Work("copilot-sign-in", "GitHub Copilot sign-in"))
        try {
            val session = session()
            // The device-flow command gets its own 15-minute timeout instead of the session's
            // 60-second request limit.
            session.executeCommand("github.copilot.finishDeviceFlow", emptyList(), 15.minutes)
            // The result comes from a fresh checkStatus; a status without a user fails with 401.
            checked(session)
            val user = status.value.user ?: throw CompletionException(401, "GitHub did not confirm the sign-in. Try again.")
            progress.done("Signed in as $user.")
            return user
        } catch (cancel: CancellationException) {
            progress.cancelled()
            throw cancel
        } catch (interrupted: InterruptedException) {
            progress.cancelled()
            throw interrupted
        } catch (error: Throwable) {
            progress.failed(FailureReason.of(error))
            throw error
        }
    }

    suspend fun signOut() {
        // SIGNED_OUT is written only after the request returns, so a failing request leaves the
        // status as it was.
        session().request(CopilotProtocol.signOut, emptyMap<String, Any>())
        mutableStatus.value = CopilotStatus(CopilotState.SIGNED_OUT)
    }

    /**
     * Holds the lock so a close cannot interleave with a start; the status is left unchanged.
     */
    suspend fun close() = lock.withLock {
        running?.session?.close()
        running = null
    }

    /** Reads the server's unprompted `didChangeStatus` notifications into [status]. */
    private fun told(method: String, params: Any?) {
        // Ignores every other notification method, and ignores a payload that is not a JSON
        // object.
        if (method != "didChangeStatus") return
        val payload = params as? JsonObject ?: return
        // Non-primitive fields are skipped; busy defaults to false and kind may be null, which
        // falls to the unchanged branch.
        val kind = payload.get("kind")?.takeIf(JsonElement::isJsonPrimitive)?.asString
        val busy = payload.get("busy")?.takeIf(JsonElement::isJsonPrimitive)?.asBoolean ?: false
        payload.get("message")?.takeIf(JsonElement::isJsonPrimitive)?.asString
            ?.takeIf(String::isNotBlank)?.let { System.err.println("Copilot status ($kind): $it") }
        // update applies the change atomically against concurrent writes. For example, Normal with
        // no user keeps the state and only sets busy, and Error with no user gives SIGNED_OUT with
        // no message.
        mutableStatus.update {
            when (kind) {
                "Normal" -> if (it.user != null) CopilotStatus(CopilotState.READY, it.user, busy = busy) else it.copy(busy = busy)
                "Warning" -> CopilotStatus(CopilotState.WARNING, it.user, "GitHub Copilot could not be reached just now. It tries again by itself.")
                "Error" -> CopilotStatus(
                    if (it.user == null) CopilotState.SIGNED_OUT else CopilotState.NO_ACCESS,
                    it.user,
                    if (it.user == null) null else "GitHub Copilot refused this account: check its subscription, or sign in again.",
                )
                "Inactive" -> it.copy(message = "GitHub Copilot is off for this file.", busy = false)
                else -> it
            }
        }
    }

    /** Maps the server's sign-in answer to a status; MaybeOk counts as ready. */
    private fun signedIn(answer: String?, user: String?): CopilotStatus = when (answer) {
        // A null answer covers both a failed request and an answer without a status.
        null -> CopilotStatus(CopilotState.FAILED, message = "GitHub Copilot did not say whether it is signed in. Try again.")
        "MaybeOk", "OK", "AlreadySignedIn" -> CopilotStatus(CopilotState.READY, user)
        "NotAuthorized" -> CopilotStatus(CopilotState.NO_ACCESS, user, "This GitHub account has no Copilot. GitHub Copilot Free is enough to use it here.")
        else -> CopilotStatus(CopilotState.SIGNED_OUT)
    }

    /** Telemetry off; proxy and GitHub Enterprise host from the environment. */
    private fun settings(): Map<String, Any> {
        // Telemetry is always off; the other two entries are added only when the environment
        // provides them.
        val settings = mutableMapOf<String, Any>("telemetry" to mapOf("telemetryLevel" to "off"))
        (environment["HTTPS_PROXY"] ?: environment["https_proxy"])?.takeIf(String::isNotBlank)?.let {
            settings["http"] = mapOf("proxy" to it)
        }
        // A plain github.com host adds nothing; any other non-blank host is sent with an https
        // scheme put in front.
        environment["GH_HOST"]?.takeIf(String::isNotBlank)?.takeIf { it != "github.com" }?.let {
            settings["github-enterprise"] = mapOf("uri" to "https://$it")
        }
        return settings
    }
}
