/*
 * Keeps an in-memory ring of recent PTP diagnostic lines and also writes each one to Logcat. i, w
 * and e all pass through add, which stamps the time, shortens the tag and appends under a lock.
 * snapshot returns the newest lines that fit within a character budget, oldest first.
 */
package com.melsadex.ftp.wired.ptp

import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/** 进程内 PTP 诊断日志环形缓冲。 */
object PtpLog {
    private const val MAX_LINES = 200
    private const val MAX_COPY_CHARS = 1600

    private val lines = ArrayDeque<String>()
    private val lock = Any()

    fun i(tag: String, message: String) = add('I', tag, message)

    fun w(tag: String, message: String) = add('W', tag, message)

    fun e(tag: String, message: String, tr: Throwable? = null) {
        // Only the exception's class name and message are kept, not its stack trace.
        val line = if (tr == null) message else "$message (${tr.javaClass.simpleName}: ${tr.message})"
        add('E', tag, line)
    }

    private fun add(level: Char, tag: String, message: String) {
        when (level) {
            'E' -> Log.e(tag, message)
            'W' -> Log.w(tag, message)
            else -> Log.i(tag, message)
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and add
        // can run on many threads. Tags are cut to 14 characters.
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        val line = "$time $level/${tag.take(14)}: $message"
        synchronized(lock) {
            lines.addLast(line)
            // Only the newest 200 lines are kept.
            while (lines.size > MAX_LINES) {
                lines.removeFirst()
            }
        }
    }

    fun snapshot(maxChars: Int = MAX_COPY_CHARS): String {
        synchronized(lock) {
            if (lines.isEmpty()) return ""
            val all = lines.toList()
            val sb = StringBuilder()
            // The loop walks from the newest line backwards, prepending each one, and stops at the
            // first line that does not fit. With 100-character lines (101 with the newline) and a
            // 1600-character budget, 15 lines fit, because a 16th would reach 1616. If the newest
            // line alone is too long, the result is empty.
            for (i in all.indices.reversed()) {
                val line = all[i]
                if (sb.length + line.length + 1 > maxChars) break
                sb.insert(0, "$line\n")
            }
            return sb.toString().trim()
        }
    }

    fun clear() {
        synchronized(lock) { lines.clear() }
    }
}
