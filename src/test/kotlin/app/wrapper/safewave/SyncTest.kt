/*
 * Drives SyncWorker through work-testing's builder against the BackendStub server. Pending alerts
 * and optimistic chat messages must go out only while a live token is present, type 99 alerts must
 * go to the panic endpoint, a failing send must be retried a bounded number of times, and an
 * expired token must fail the run. The last two tests check that MainActivity's start schedules
 * the periodic sync and that a returning network enqueues a one-off run. BackendStub is one server
 * per process, so its lists keep entries from earlier tests, and every check here counts or
 * matches by title rather than by total size.
 */
package app.wrapper.safewave

import android.content.Context
import android.net.ConnectivityManager
import android.webkit.CookieManager
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.wrapper.safewave.core.Constants
import app.wrapper.safewave.data.local.AppDatabase
import app.wrapper.safewave.data.local.AuthTokenStorage
import app.wrapper.safewave.data.local.PendingAlert
import app.wrapper.safewave.data.repository.ChatRepository
import app.wrapper.safewave.workers.SyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.AppHost
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private lateinit var context: Context
    /**
     * This getter resolves against the context set in host(); reading it before then would fail on
     * the uninitialised lateinit.
     */
    private val db get() = AppDatabase.getInstance(context)

    @Before
    fun host() {
        AppHost.start()
        context = RuntimeEnvironment.getApplication()
        // The AppDatabase singleton can outlive a test, so its tables are emptied here rather than
        // trusted to start out empty.
        runBlocking { db.pendingAlertDao().deleteAll(); db.chatDao().clearAll() }
    }

    /**
     * Calls doWork directly on a worker built with the given run attempt count, so retry limits
     * can be tested without WorkManager scheduling anything.
     */
    private fun run(attempt: Int = 0) =
        runBlocking { TestListenableWorkerBuilder<SyncWorker>(context).setRunAttemptCount(attempt).build().doWork() }

    private fun signIn(token: String) {
        AuthTokenStorage(context).saveAuthToken(token)
        // BackendStub authenticates only from an auth_token cookie holding a JWT whose exp lies in
        // the future, so the token is stored in both places.
        CookieManager.getInstance().setCookie(Constants.API_BASE_URL, "auth_token=$token")
    }

    /**
     * Every alert goes to node 5, which the panic check later reads back as device_id.
     */
    private fun alert(typeId: Int, title: String, createdAt: Long = System.currentTimeMillis(), synced: Boolean = false) =
        runBlocking { db.pendingAlertDao().insert(PendingAlert(typeId = typeId, title = title, description = "d", lat = 1.5, lng = 2.5, nodeId = 5, createdAt = createdAt, synced = synced)) }

    @Test
    fun workerSendsPendingAlertsAndMessagesOnlyWhenSignedIn() {
        val backend = AppHost.backend
        alert(3, "Incendio-sync")
        alert(99, "Panico-sync")
        // This row is synced and eight days old, and the final query expects it to be deleted by
        // the sync.
        alert(3, "Vieja-sync", createdAt = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8), synced = true)
        runBlocking { ChatRepository(context).sendLocalMessageOptimistic(5, 7, "Ana", "hola-sync") }
        // The count is taken first because the shared stub may already hold panics from other
        // tests.
        val panicsBefore = backend.panics.size

        // With no token the run still reports success, but it sends nothing.
        assertEquals(Result.success(), run())
        assertTrue(backend.alerts.none { it.body.get("title").asString == "Incendio-sync" })
        assertEquals(panicsBefore, backend.panics.size)

        signIn(validJwt())
        assertEquals(Result.success(), run())
        // The type-3 alert reaches the alerts endpoint exactly once and keeps its type_id.
        assertEquals(1, backend.alerts.count { it.body.get("title").asString == "Incendio-sync" && it.body.get("type_id").asInt == 3 })
        // The type-99 alert goes to the panic endpoint instead.
        assertEquals(panicsBefore + 1, backend.panics.size)
        assertEquals(5, backend.panics.last().body.get("device_id").asInt)
        val sent = backend.chatMessages.single { it.message == "hola-sync" }
        runBlocking {
            assertEquals(0, db.pendingAlertDao().getPendingCount())
            val stored = ChatRepository(context).getLocalMessages(5).single()
            // The local row takes the id the stub assigned and loses its pending flag; single()
            // proves the optimistic copy was replaced, not duplicated.
            assertEquals(sent.id to false, stored.id to stored.isPendingSync)
        }
        // The two sent alerts stay as rows, now counted as synced (the pending count is 0), while
        // the old synced row has been removed.
        db.openHelper.readableDatabase.query("SELECT title FROM pending_alerts").use { c ->
            assertEquals(2, c.count)
            while (c.moveToNext()) assertTrue(c.getString(0) != "Vieja-sync")
        }
    }

    @Test
    fun workerFailsOnExpiredAuthAndRetriesFailedSendsTwice() {
        signIn(validJwt())
        // BackendStub answers a blank message with 400, so this send fails on every attempt.
        runBlocking { ChatRepository(context).sendLocalMessageOptimistic(5, 7, "Ana", " ") }
        // Attempts 0 and 1 ask for a retry, and at attempt 2 the worker gives up and reports
        // success, so a failing send is retried twice.
        assertEquals(Result.retry(), run(0))
        assertEquals(Result.retry(), run(1))
        assertEquals(Result.success(), run(2))

        // This token expired a minute ago, so the stub answers 401.
        signIn(jwt(System.currentTimeMillis() / 1000 - 60))
        alert(3, "Caducada-sync")
        // An expired token makes the run fail outright instead of retrying, and the alert stays
        // pending.
        assertEquals(Result.failure(), run())
        runBlocking { assertEquals(1, db.pendingAlertDao().getPendingCount()) }
    }

    @Test
    fun startSchedulesTheSyncAndRunNowAndCancelUseTheAppsWorkManager() {
        val wm = WorkManager.getInstance(context)
        fun unique() = wm.getWorkInfosForUniqueWork("sync_pending_alerts").get()

        // Starting MainActivity on its own must enqueue the periodic sync under this unique name.
        launchMain()
        val periodic = unique().single()
        // Scheduling again keeps the same work id, so the request already enqueued is kept and not
        // replaced.
        SyncWorker.schedule(context)
        assertEquals(periodic.id, unique().single().id)
        // Fifteen minutes is WorkManager's minimum interval for periodic work.
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodic.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, periodic.constraints.requiredNetworkType)
        assertEquals(WorkInfo.State.ENQUEUED, periodic.state)

        SyncWorker.runNow(context)
        // runNow adds a one-off request; WorkManager tags work with the worker's class name, and
        // the periodic request is excluded by its id.
        val oneTime = wm.getWorkInfosByTag(SyncWorker::class.java.name).get().single { it.id != periodic.id }
        assertEquals(null, oneTime.periodicityInfo)
        assertEquals(NetworkType.CONNECTED, oneTime.constraints.requiredNetworkType)

        // cancel is expected to cancel the unique periodic work.
        SyncWorker.cancel(context)
        assertEquals(WorkInfo.State.CANCELLED, unique().single().state)
    }

    @Test
    fun networkReturnEnqueuesASyncRun() {
        val activity = launchMain().get()
        // Counts only one-off runs; the periodic request made at start has periodicity info and is
        // filtered out.
        fun runs() = WorkManager.getInstance(context).getWorkInfosByTag(SyncWorker::class.java.name).get()
            .filter { it.periodicityInfo == null }
        assertEquals(0, runs().size)

        val cm = activity.getSystemService(ConnectivityManager::class.java)
        // Calls every registered network callback as if a network had become available.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        // Runs anything the callback posted to the main looper before the runs are counted.
        idleMain()
        assertEquals(1, runs().size)
    }
}
