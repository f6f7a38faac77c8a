package app.wrapper.safewave

import android.util.Log
import app.random.base.CachedRandomSource
import app.wrapper.safewave.core.FileLogger
import app.wrapper.safewave.core.SecureLogger
import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SharedPiecesTest {
    @Before
    fun clearLog() = ShadowLog.clear()

    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag)

    @Test
    fun secureLoggerMasksSensitiveData() {
        val jwt = "eyJhbGciOiJIUzI1NiJ9xxxxxxxxxx.eyJzdWIiOiIxIn0.c2lnbmF0dXJl"
        SecureLogger.e("T", "login failed token=abcdefghijklmnopqrstuvwxyz", RuntimeException("bad $jwt"),
            mapOf("userPassword" to null, "authToken" to "a".repeat(21), "shortToken" to "abc",
                "email" to "ana@example.com", "lat" to 51.50735, "Lat" to 51.50735))
        FileLogger.w("T", "password: hunter2")
        SecureLogger.critical("T", "down")

        val (error, warning, critical) = logged("T")
        assertEquals(Log.ERROR, error.type)
        assertEquals("login failed token=***OBFUSCATED*** | Data: {userPassword=***OBFUSCATED***, " +
            "authToken=***OBFUSCATED***, shortToken=abc, email=a***@*****.com, lat=51.507, Lat=51.50735} " +
            "| Exception: bad ***OBFUSCATED***", error.msg)
        assertEquals(Log.WARN, warning.type)
        assertEquals("password=***OBFUSCATED***", warning.msg)
        assertEquals(Log.ASSERT, critical.type)
    }

    @Test
    fun secureLoggerChunksLongMessagesAndSkipsQuietLevels() {
        SecureLogger.d("T", "debug")
        SecureLogger.i("T", "info")
        SecureLogger.v("T", "verbose")
        SecureLogger.audit("login", null, mapOf("k" to "v"))
        assertTrue(logged("T").isEmpty())

        SecureLogger.e("T", "x".repeat(9000))
        assertEquals(listOf(4000, 4000, 1000), logged("T").map { it.msg.length })
    }

    @Test
    fun cachedRandomSourceGivesOneRandomPerThread() {
        val source = CachedRandomSource()
        val mine = source.getRandom()
        assertSame(mine, source.getRandom())
        var other: Random? = null
        Thread { other = source.getRandom() }.apply { start(); join() }
        assertNotSame(mine, other)
    }
}
