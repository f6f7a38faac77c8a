/*
 * Formats log messages, masks sensitive values and writes them to Logcat. Warning, error and
 * critical calls go through logInternal, which appends masked extra data and the exception
 * message. It then runs regex masking over the whole string and hands the result to logToLogcat,
 * which prints it in chunks. The debug, info and verbose methods have empty bodies, and audit
 * builds a string that it does not write anywhere. The object holds no mutable state.
 */
package app.wrapper.safewave.core

import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Secure logger that obfuscates sensitive information like passwords and auth tokens.
 *
 * Features:
 * - Automatic obfuscation of sensitive fields
 * - Chunked logging for long messages
 * - Multiple log levels: ERROR, WARNING, INFO, DEBUG, VERBOSE, CRITICAL
 */
object SecureLogger {

    /**
     * Messages longer than this are printed in pieces: a 9,000-character message prints as 4,000,
     * 4,000 and 1,000 characters.
     */
    private const val MAX_LOG_LENGTH = 4000 // Maximum length for log chunks
    private const val OBFUSCATED_TOKEN = "***OBFUSCATED***"

    /**
     * Log level enumeration
     */
    enum class Level(val priority: Int) {
        /**
         * Each level carries the matching android.util.Log priority, which Log.println takes
         * directly; CRITICAL maps to ASSERT.
         */
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARNING(Log.WARN),
        ERROR(Log.ERROR),
        CRITICAL(Log.ASSERT)
    }

    /**
     * Debug messages are not emitted
     */
    fun d(tag: String, message: String, data: Map<String, Any?>? = null) {
    }

    /**
     * Info messages are not emitted
     */
    fun i(tag: String, message: String, data: Map<String, Any?>? = null) {
    }

    /**
     * Log a warning message
     */
    fun w(tag: String, message: String, throwable: Throwable? = null, data: Map<String, Any?>? = null) {
        logInternal(Level.WARNING, tag, message, data, throwable)
    }

    /**
     * Log an error message
     */
    fun e(tag: String, message: String, throwable: Throwable? = null, data: Map<String, Any?>? = null) {
        logInternal(Level.ERROR, tag, message, data, throwable)
    }

    /**
     * Verbose messages are not emitted
     */
    fun v(tag: String, message: String, data: Map<String, Any?>? = null) {
    }

    /**
     * Log critical application events
     */
    fun critical(tag: String, message: String, throwable: Throwable? = null, data: Map<String, Any?>? = null) {
        logInternal(Level.CRITICAL, tag, message, data, throwable)
    }

    /**
     * Build an audit event message; the message is not emitted
     */
    fun audit(action: String, userId: String?, details: Map<String, Any>) {
        // A new SimpleDateFormat per call avoids sharing one, since the class is not thread-safe.
        // The details map is masked by the same rules as log data.
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val auditMessage = buildString {
            append("AUDIT: $action")
            append(" | User: ${userId ?: "anonymous"}")
            append(" | Time: $timestamp")
            append(" | Details: ${obfuscateData(details)}")
        }
    }

    /**
     * Builds the message in this order: the text, then " | Data: " with the masked map only when
     * data is non-null and non-empty, then " | Exception: " with the throwable's message. A null
     * exception message prints as "null", and no stack trace is added. Regex masking runs after
     * assembly, so it also covers the message and exception text.
     */
    private fun logInternal(
        level: Level,
        tag: String,
        message: String,
        data: Map<String, Any?>?,
        throwable: Throwable?
    ) {
        val logMessage = buildString {
            append(message)
            if (!data.isNullOrEmpty()) {
                append(" | Data: ${obfuscateData(data)}")
            }
            if (throwable != null) {
                append(" | Exception: ${throwable.message}")
            }
        }

        logToLogcat(level, tag, obfuscateMessage(logMessage))
    }

    /**
     * minOf clamps the end index so the last piece is shorter. Pieces split at fixed offsets,
     * possibly mid-word or mid-line.
     */
    private fun logToLogcat(level: Level, tag: String, message: String) {
        if (message.length <= MAX_LOG_LENGTH) {
            Log.println(level.priority, tag, message)
        } else {
            // Split long messages into chunks
            var i = 0
            while (i < message.length) {
                val end = minOf(i + MAX_LOG_LENGTH, message.length)
                Log.println(level.priority, tag, message.substring(i, end))
                i = end
            }
        }
    }

    /**
     * Keys match case-insensitively by substring, and the first matching branch wins, so a key
     * such as "passwordToken" is hidden as a password. The result is Map.toString, e.g.
     * {lat=52.123, name=x}.
     */
    private fun obfuscateData(data: Map<String, Any?>): String {
        val obfuscated = data.mapValues { (key, value) ->
            when {
                key.lowercase().contains("password") -> OBFUSCATED_TOKEN
                // Only String values longer than 20 characters are hidden; a 20-character token or
                // a non-String value is kept.
                key.lowercase().contains("token") && value is String && value.length > 20 -> OBFUSCATED_TOKEN
                key.lowercase().contains("email") && value is String -> obfuscateEmail(value)
                // Location keys must match exactly, in this casing. A Double 52.123456 becomes
                // "52.123", and other value types pass through unchanged.
                key == "lat" || key == "lng" || key == "latitude" || key == "longitude" -> {
                    // Reduce precision of location values
                    if (value is Double) String.format("%.3f", value) else value
                }
                else -> value
            }
        }
        return obfuscated.toString()
    }

    private fun obfuscateEmail(email: String): String {
        return if (email.contains("@")) {
            val parts = email.split("@")
            if (parts.size == 2) {
                val local = parts[0]
                val domain = parts[1]
                val obfuscatedLocal = local.take(1) + "***"
                // With no dot in the domain, substringAfterLast returns the whole domain, so
                // "user@localhost" becomes "u***@*****.localhost".
                val domainTLD = domain.substringAfterLast(".")
                "$obfuscatedLocal@*****.$domainTLD"
            } else {
                email
            }
        } else {
            email
        }
    }

    /**
     * Obfuscate sensitive patterns in log messages
     */
    private fun obfuscateMessage(message: String): String {
        // The three patterns run in sequence, each on the output of the one before.
        var obfuscated = message

        // Obfuscate JWT tokens
        val jwtPattern = Regex("eyJ[A-Za-z0-9_-]{20,}\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")
        // Matches three dot-separated base64url segments whose first starts with "eyJ" plus at
        // least 20 characters. Because this runs before the token pattern, "token=eyJ..." is
        // replaced whole rather than only up to its first dot.
        obfuscated = jwtPattern.replace(obfuscated) { match: MatchResult ->
            OBFUSCATED_TOKEN
        }

        // Obfuscate passwords
        val passwordPattern = Regex("password[\"']?\\s*[:=]\\s*[\"']?([^,}\\s\"']+)")
        obfuscated = passwordPattern.replace(obfuscated) { _: MatchResult ->
            "password=***OBFUSCATED***"
        }

        // Obfuscate tokens in general
        val tokenPattern = Regex("token[\"']?\\s*[:=]\\s*[\"']?([A-Za-z0-9_-]{20,})")
        // Only values of 20 or more characters from [A-Za-z0-9_-] are replaced; shorter ones stay
        // visible.
        obfuscated = tokenPattern.replace(obfuscated) { _: MatchResult ->
            "token=***OBFUSCATED***"
        }

        return obfuscated
    }

    private fun timestamp(): String {
        return SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
    }
}
