/*
 * Reports long-running work as plain lines on standard error: begin prints a started line and
 * returns a Progress that prints how the work ended.
 */
package com.altatix.notification

/** Tells how long-running work goes: each step is one line on the bridge's standard error. */
class Notifier {
    fun begin(work: Work): Progress {
        System.err.println("${work.title}: started")
        return Progress(work)
    }

    /** The steps of one piece of [work]. */
    class Progress(private val work: Work) {
        /**
         * A blank message prints only "done"; title "Index" with "3 files" prints "Index: done. 3
         * files".
         */
        fun done(message: String) = System.err.println("${work.title}: done${if (message.isBlank()) "" else ". $message"}")

        fun cancelled() = System.err.println("${work.title}: cancelled")

        fun failed(reason: FailureReason) = System.err.println("${work.title}: failed. ${reason.message}")
    }
}

/** A piece of work shown while it runs. */
class Work(val id: String, val title: String)

/** Why work failed, in words. */
class FailureReason(val message: String) {
    companion object {
        /**
         * A null or blank message falls back to the error's toString, which names at least its
         * class.
         */
        fun of(error: Throwable) = FailureReason(error.message?.takeIf { it.isNotBlank() } ?: error.toString())
    }
}
