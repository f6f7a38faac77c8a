/*
 * Checks the app's local store under Robolectric: the chat DAO's insert, replace, max-id and
 * pending-delete rules, the pending-alert DAO's ordering and clean-up, the upgrade of a
 * hand-written version-1 database file, and the session round trip in AuthTokenStorage. Each test
 * first calls AppHost.start() and then freshDatabase(), so the next AppDatabase.getInstance builds
 * a new database against the application Robolectric made for that test. Expected DAO behaviour is
 * fixed only by the assertions here, so a change to a DAO's conflict or ordering rule shows up as
 * a failure in this file.
 */
package app.wrapper.safewave

import android.database.sqlite.SQLiteDatabase
import app.wrapper.safewave.data.local.AppDatabase
import app.wrapper.safewave.data.local.AuthTokenStorage
import app.wrapper.safewave.data.local.ChatMessage
import app.wrapper.safewave.data.local.PendingAlert
import app.wrapper.safewave.data.model.SessionData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AppHost

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    /**
     * This is a getter, so each use reads the application of the test that is running now, not one
     * captured when the class was built.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        AppHost.start()
        // Without this, getInstance could hand back the singleton a previous test opened against
        // its own application.
        freshDatabase()
    }

    /**
     * Only id, node, text and the pending flag vary between tests; the other constructor arguments
     * stay fixed.
     */
    private fun message(id: Long, node: Int, text: String, pending: Boolean = false) =
        ChatMessage(id, node, 7, "Ana", text, "2026-12-01T10:00:00Z", pending)

    @Test
    fun chatDaoInsertsReadsAndDeletes() = runBlocking {
        val dao = AppDatabase.getInstance(context).chatDao()
        dao.insertMessages(listOf(message(1, 5, "hola"), message(2, 5, "adios")))
        // A batch insert with an existing id must not overwrite it: the next assertion still
        // expects "hola", so insertMessages keeps the stored row.
        dao.insertMessages(listOf(message(1, 5, "ignored")))
        assertEquals(listOf("hola", "adios"), dao.getMessagesForNode(5).map { it.message })
        // The single insert, by contrast, is expected to replace the row with the same id.
        dao.insertMessage(message(1, 5, "replaced"))
        assertEquals("replaced", dao.getMessagesForNode(5).first().message)

        dao.insertMessage(message(-99, 5, "pending", pending = true))
        // The pending row's negative id does not raise the maximum, because -99 < 2. A node with
        // no rows gives null rather than 0.
        assertEquals(2L, dao.getMaxMessageId(5))
        assertNull(dao.getMaxMessageId(6))
        assertEquals(listOf(-99L), dao.getPendingMessages().map { it.id })

        // Deleting id 2 must leave that row, because it is not pending, while the pending -99 row
        // goes, so ids 1 and 2 remain.
        dao.deletePendingMessage(2)
        dao.deletePendingMessage(-99)
        assertEquals(listOf(1L, 2L), dao.getMessagesForNode(5).map { it.id })
    }

    @Test
    fun pendingAlertsAreListedOldestFirstAndCleanUpSparesUnsyncedOnes() = runBlocking {
        val dao = AppDatabase.getInstance(context).pendingAlertDao()
        // The rows are inserted out of time order, recent (5000) before old (1000); insert returns
        // each new row id.
        val recent = dao.insert(PendingAlert(typeId = 99, title = "Panico", description = "", lat = 3.0, lng = 4.0, createdAt = 5_000))
        val old = dao.insert(PendingAlert(typeId = 1, title = "Robo", description = "d", lat = 1.0, lng = 2.0, createdAt = 1_000))
        // Both rows are unsynced and older than 9000, yet both must survive, so the clean-up only
        // removes rows that are already synced.
        dao.deleteSyncedOlderThan(9_000)
        // The listing is ordered by createdAt ascending, so old (1000) comes before recent (5000),
        // whatever the insertion order.
        assertEquals(listOf(old, recent), dao.getPendingAlerts().map { it.id })
    }

    @Test
    fun versionOneFileMigratesAndKeepsItsAlerts() = runBlocking {
        // The database file is written by hand under the name AppDatabase is expected to open,
        // before any instance exists, so that it acts as an existing version-1 install.
        val file = context.getDatabasePath("safewave_database").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `pending_alerts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type_id` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `node_id` INTEGER, `created_at` INTEGER NOT NULL, `synced` INTEGER NOT NULL)")
            // One unsynced alert, with node_id left null.
            db.execSQL("INSERT INTO pending_alerts (type_id, title, description, lat, lng, created_at, synced) VALUES (?, ?, ?, ?, ?, ?, ?)", arrayOf<Any>(1, "Vieja", "d", 1.0, 2.0, 10, 0))
            // Stamping version 1 means opening the file through AppDatabase has to upgrade it, and
            // the next assertion requires the upgrade to keep this row.
            db.version = 1
        }
        val database = AppDatabase.getInstance(context)
        assertEquals(listOf("Vieja"), database.pendingAlertDao().getPendingAlerts().map { it.title })
        // The chat table must exist after the upgrade, because the version-1 file holds only
        // pending_alerts.
        database.chatDao().insertMessage(message(1, 5, "hola"))
        assertEquals(1, database.chatDao().getMessagesForNode(5).size)
    }

    @Test
    fun sessionRoundTripAndTokenOnlyUpdate() {
        val storage = AuthTokenStorage(context)
        val session = SessionData("tok-1", "7", "ana@example.com", "Ana")
        storage.saveSession(session)
        assertEquals(session, storage.getSession())
        assertEquals("tok-1", storage.getAuthToken())

        // Only the token changes: getAuthToken now gives tok-2, while getSession still equals the
        // session saved with tok-1.
        storage.saveAuthToken("tok-2")
        assertEquals("tok-2", storage.getAuthToken())
        assertEquals(session, storage.getSession())

        // clearSession must remove both the session and the separately saved token.
        storage.clearSession()
        assertNull(storage.getSession())
        assertNull(storage.getAuthToken())
    }
}
