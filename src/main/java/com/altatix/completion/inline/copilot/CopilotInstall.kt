package com.altatix.completion.inline.copilot

import com.altatix.completion.CompletionException
import com.altatix.languagehost.install.InstallProgress
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import java.util.Comparator
import java.util.OptionalLong
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.path.name
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

/**
 * Turns the [CopilotRelease] this bridge chose into a server a shell can run: the first time a shell asks
 * for inline completion on this machine it downloads GitHub Copilot's own language server from the npm
 * registry, checks it, and keeps it. When the machine is one no Copilot build covers, or the registry
 * cannot be reached, the bridge says so instead of going on.
 */
internal class CopilotInstall(
  private val home: Path,
  /** The build to keep in place, or `null` when this machine is one the bridge has no release for. */
  val release: CopilotRelease? = CopilotRelease.pinned(),
  private val http: HttpClient =
    HttpClient.newBuilder()
      .followRedirects(HttpClient.Redirect.NORMAL)
      .connectTimeout(Duration.ofSeconds(20))
      .build(),
) {

  private val lock = Mutex()

  /** Where the installed build lives, whether or not it is installed. */
  val executable: Path?
    get() = release?.let { home.resolve(it.version).resolve(EXECUTABLE) }

  /** Is this pin's build in place and runnable? */
  fun installed(): Boolean {
    val binary = executable ?: return false
    return Files.isRegularFile(binary) && Files.isExecutable(binary)
  }

  /**
   * Download the build, or see that it is already here. Concurrent shells wait on one download; a download
   * that stops part way downloads again in full (never a half-written file reused); and nobody ever runs a
   * build whose checksum has not matched the version the bridge pins. [onProgress] tells the shell how far
   * along it is, while it is.
   */
  suspend fun install(onProgress: suspend (InstallProgress) -> Unit = {}) {
    val pin =
      release
        ?: throw CompletionException(
          501,
          "GitHub Copilot's server has no build for this kind of computer.",
        )
    if (runInterruptible(Dispatchers.IO) { installed() }) return
    // Checked again under the lock, so a shell that waited while another downloaded finds the
    // build in place and does not download it a second time.
    lock.withLock { if (!runInterruptible(Dispatchers.IO) { installed() }) download(pin, onProgress) }
  }

  private suspend fun download(pin: CopilotRelease, onProgress: suspend (InstallProgress) -> Unit) =
    coroutineScope {
      // The temporary folder is created inside home, so home must exist first.
      runInterruptible(Dispatchers.IO) { Files.createDirectories(home) }
      val request =
        HttpRequest.newBuilder(pin.url).timeout(Duration.ofMinutes(30)).GET().build()
      val response =
        try {
          http.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()).await()
        } catch (failure: IOException) {
          System.err.println("Copilot install: the download failed: $failure")
          throw CompletionException(
            503,
            "GitHub Copilot could not be downloaded: this machine could not reach the npm registry." +
              " Check the network and try again.",
          )
        }
      // Null when the registry sends no length; progress then has no total.
      val total = response.headers().firstValueAsLong("content-length").takeIf(OptionalLong::isPresent)?.asLong
      val received = AtomicLong()

      // Report progress against the download itself, not against how fast the bytes are copied to disk: this
      // runs from the moment the transfer starts.
      val telling = launch { while (true) { onProgress(InstallProgress(received.get(), total)); delay(TICK) } }
      // Dot-prefixed so place() leaves it alone while it is still in use.
      val work = runInterruptible(Dispatchers.IO) { Files.createTempDirectory(home, ".download-") }
      try {
        runInterruptible(Dispatchers.IO) {
          interruptibly {
            response.body().use { body ->
              if (response.statusCode() != 200) {
                throw CompletionException(
                  502,
                  "GitHub Copilot could not be downloaded (the npm registry answered ${response.statusCode()}).",
                )
              }
              val archive = work.resolve("copilot.tgz")
              val digest = MessageDigest.getInstance("SHA-512")
              try {
                // Counted sits under the digest, so the count and the checksum see the same bytes
                // as they arrive.
                Files.copy(DigestInputStream(Counted(body, received), digest), archive)
              } catch (failure: IOException) {
                // A copy that stopped because whoever was waiting gave up goes through as it is; only a
                // transfer that stopped arriving is reported.
                if (failure.givenUp()) throw failure
                throw CompletionException(
                  503,
                  "GitHub Copilot stopped arriving part way through its download. Try again.",
                )
              }
              // Keep the build only if its checksum is the one the pin names.
              val arrived = Base64.getEncoder().encodeToString(digest.digest())
              // The checksum is checked before unpacking, so nothing from an archive that does not
              // match is ever written out.
              if (arrived != pin.sha512) {
                throw CompletionException(
                  502,
                  "The GitHub Copilot that arrived is not the one published (its checksum differs)," +
                    " so it was not kept.",
                )
              }
              val versioned =
                Files.createDirectories(
                  work.resolve(pin.version) // the unpacked package is named after its own version
                )
              place(pin, unpack(archive, versioned))
            }
          }
        }
        telling.cancel()
        // Whoever is waiting on the install sees its display catch up to the whole download.
        onProgress(InstallProgress(received.get(), total))
      } catch (cancelled: Throwable) {
        // Clean up even when cancelled, so no partial download is left behind.
        telling.cancel()
        // NonCancellable lets the cleanup run even though this coroutine is already cancelled.
        // This also runs for any other failure, including a checksum mismatch.
        withContext(NonCancellable + Dispatchers.IO) { deleteTree(work) }
        throw cancelled
      }
      // The reporting loop never ends by itself, so it must be cancelled or coroutineScope would
      // never return.
      telling.cancel()
      withContext(NonCancellable + Dispatchers.IO) { deleteTree(work) }
    }

  /** Take the server out of a published package, keeping its execute bit. */
  private fun unpack(archive: Path, into: Path): Path {
    TarArchiveInputStream(GzipCompressorInputStream(Files.newInputStream(archive).buffered())).use { tar ->
      while (true) {
        // Stop between entries once whoever was waiting has gone.
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
        val entry = tar.nextEntry ?: break
        // Only this one entry is written; every other entry in the package is skipped.
        if (entry.isFile && entry.name == "package/$EXECUTABLE") {
          val target = into.resolve(EXECUTABLE)
          Files.copy(tar, target)
          // Copying out of the tar does not carry its mode over, and installed() requires the
          // execute bit.
          Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rwxr-xr-x"))
          return into
        }
      }
    }
    throw CompletionException(
      502,
      "The GitHub Copilot package that arrived has no server in it, so it was not kept.",
    )
  }

  /**
   * Settle the build where it lives: under its own version's name, moved there unless it is already
   * installed, with every other build cleared away. Hidden folders, such as downloads in progress, stay.
   */
  private fun place(pin: CopilotRelease, unpacked: Path) {
    val keep = home.resolve(pin.version)
    if (!installed()) {
      deleteTree(keep)
      // The temporary folder is made inside home, so this move stays on one file system and the
      // versioned folder appears whole or not at all. A leftover folder under that name with no
      // runnable server is cleared first so it is not in the way.
      Files.move(unpacked, keep, StandardCopyOption.ATOMIC_MOVE)
    }
    // The listing is collected and closed before anything is deleted. Dot-named folders, such as
    // the ".download-" work folder, survive.
    Files.list(home).use { names -> names.toList() }
      .filter { it != keep && !it.name.startsWith(".") && Files.isDirectory(it) }
      .forEach(::deleteTree)
  }

  /**
   * Did the work stop because whoever was waiting stopped waiting, rather than because the network
   * failed? An interrupt on this thread means the former.
   */
  private fun IOException.givenUp() =
    cause is InterruptedException || Thread.currentThread().isInterrupted

  /** Runs [work], turning an I/O failure that [givenUp] into an [InterruptedException]. */
  private inline fun <T> interruptibly(work: () -> T): T =
    try {
      work()
    } catch (failure: IOException) {
      // runInterruptible turns this into cancellation, so a shell that gave up is not told the
      // network failed.
      if (failure.givenUp()) throw InterruptedException()
      throw failure
    }

  private class Counted(input: InputStream, private val count: AtomicLong) : FilterInputStream(input) {
    /**
     * End of stream (-1) adds nothing to the count.
     */
    override fun read(): Int = super.read().also { if (it >= 0) count.incrementAndGet() }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
      super.read(buffer, offset, length).also { if (it > 0) count.addAndGet(it.toLong()) }
  }

  companion object {
    /** Where the server sits in the published package. */
    const val EXECUTABLE = "copilot-language-server"

    /** How often the bridge tells the shell how much it has downloaded. */
    private val TICK = 250.toDuration(DurationUnit.MILLISECONDS)

    fun deleteTree(path: Path) {
      // Files.walk would throw on a path that does not exist.
      if (!Files.exists(path)) return
      // Reverse order puts every path before its parent, so each folder is already empty when its
      // turn to be deleted comes.
      Files.walk(path).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists) }
    }
  }
}
