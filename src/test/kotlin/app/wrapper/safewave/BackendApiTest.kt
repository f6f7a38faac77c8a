package app.wrapper.safewave

import android.webkit.CookieManager
import app.update.UpdateChecker
import app.wrapper.safewave.core.Constants
import app.wrapper.safewave.data.local.AppDatabase
import app.wrapper.safewave.data.local.PendingAlert
import app.wrapper.safewave.data.repository.ChatRepository
import app.wrapper.safewave.data.repository.SyncRepository
import app.wrapper.safewave.data.repository.SyncRepository.AlertSyncResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AppHost

@RunWith(RobolectricTestRunner::class)
class BackendApiTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val backend = AppHost.start()

    @Before
    fun signIn() {
        freshDatabase()
        CookieManager.getInstance().setCookie(Constants.API_BASE_URL, "auth_token=" + jwt(System.currentTimeMillis() / 1000 + 600, 42, "Luis"))
    }

    @Test
    fun chatMessageGoesToTheServerAndComesBack() = runBlocking {
        val repository = ChatRepository(context)
        val localId = repository.sendLocalMessageOptimistic(31, 42, "Luis", "hola nodo")
        assertTrue(localId < 0)
        assertEquals(1, repository.syncPendingMessages())
        val stored = backend.chatMessages.last()
        assertEquals(listOf(31, 42, "Luis", "hola nodo"), listOf(stored.nodeId, stored.userId, stored.userName, stored.message))
        assertEquals(listOf(stored.id to false), repository.getLocalMessages(31).map { it.id to it.isPendingSync })

        assertFalse(repository.fetchRemoteMessages(31))
        AppDatabase.getInstance(context).chatDao().clearAll()
        assertTrue(repository.fetchRemoteMessages(31))
        assertEquals(listOf("hola nodo"), repository.getLocalMessages(31).map { it.message })
    }

    @Test
    fun alertsAndPanicsSyncAndAnExpiredTokenIsRefused() = runBlocking {
        val repository = SyncRepository(context)
        suspend fun saved(type: Int) = PendingAlert(typeId = type, title = "Robo", description = "moto", lat = -0.18, lng = -78.47, nodeId = 3)
            .let { it.copy(id = repository.saveAlertLocally(it)) }

        assertEquals(AlertSyncResult.SUCCESS, repository.syncAlert(saved(2)))
        assertEquals("Robo", backend.alerts.last().body.get("title").asString)
        assertEquals(AlertSyncResult.SUCCESS, repository.syncAlert(saved(99)))
        assertEquals(-0.18, backend.panics.last().body.get("latitude").asDouble, 0.0)
        assertEquals(3, backend.panics.last().body.get("device_id").asInt)
        assertEquals(0, repository.getPendingCount())

        CookieManager.getInstance().setCookie(Constants.API_BASE_URL, "auth_token=" + jwt(System.currentTimeMillis() / 1000 - 1))
        val alertsBefore = backend.alerts.size
        assertEquals(AlertSyncResult.AUTH_ERROR, repository.syncAlert(saved(2)))
        assertEquals(alertsBefore, backend.alerts.size)
        assertEquals(1, repository.getPendingCount())
    }

    @Test
    fun updateFeedWithoutReleaseGivesNoUpdate() {
        backend.release = null
        assertNull(UpdateChecker.fetchUpdate())
    }
}
