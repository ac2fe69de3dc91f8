/*
 * Describes each language server the host can start: the extensions it serves, its command line,
 * how long it must be quiet and which files mark a project. languageOf maps a path to the server's
 * language id. projectOf walks upward from a file to find its project root without leaving the
 * open folder.
 */
package com.altatix.languagehost

import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** A language server this program can start, the files it serves and how projects are found for it. */
class LanguageAdapter(
    val id: String,
    val title: String,
    /** How long the server must have been quiet before it is asked. */
    val settle: Duration,
    /** File extension to the server's language id. */
    val languages: Map<String, String>,
    /** The server's command line, its program looked up on PATH. */
    val command: List<String>,
    /** Files that mark a project's folder. */
    val projectFiles: List<String>,
    /** What to install when the command is missing. */
    val install: String,
) {
    /**
     * Uses the last dot of the file name only, so `a/b.d.ts` gives "ts"; a name with no dot gives
     * "" and then null.
     */
    fun languageOf(file: String): String? = languages[file.substringAfterLast('/').substringAfterLast('.', "").lowercase()]

    /** The nearest folder at or above [file], inside [folder], holding a project file; else [folder]. */
    fun projectOf(folder: Path, file: Path): Path {
        var at = file.parent
        // The walk stops once it leaves the folder, so with folder /w and file /w/a/b/x.ts it
        // tests /w/a/b, /w/a and /w, then answers /w.
        while (at != null && at.startsWith(folder)) {
            if (projectFiles.any { Files.isRegularFile(at.resolve(it)) }) return at
            at = at.parent
        }
        return folder
    }

    companion object {
        /**
         * The only adapter listed is TypeScript and JavaScript, so other extensions have no server
         * here.
         */
        val all: List<LanguageAdapter> = listOf(
            LanguageAdapter(
                id = "typescript",
                title = "TypeScript and JavaScript",
                settle = 200.milliseconds,
                languages = mapOf(
                    "ts" to "typescript", "mts" to "typescript", "cts" to "typescript", "tsx" to "typescriptreact",
                    "js" to "javascript", "mjs" to "javascript", "cjs" to "javascript", "jsx" to "javascriptreact",
                ),
                command = listOf("typescript-language-server", "--stdio"),
                projectFiles = listOf("tsconfig.json", "jsconfig.json", "package.json"),
                install = "npm install -g typescript-language-server typescript",
            ),
        )
    }
}
