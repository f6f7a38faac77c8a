package app.wrapper.safewave.workers

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters
import app.wrapper.safewave.data.local.AuthTokenStorage
import app.wrapper.safewave.data.repository.ChatRepository
import app.wrapper.safewave.data.repository.SyncRepository
import java.util.concurrent.TimeUnit

/**
 * Periodic background sync of pending alerts AND pending chat messages.
 *
 * Runs every 15 minutes when network is available.
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val syncRepository = SyncRepository(applicationContext)
    private val chatRepository = ChatRepository(applicationContext)
    private val authStorage = AuthTokenStorage(applicationContext)

    override suspend fun doWork(): Result {
        // Guard: if user has no token, nothing to do
        val token = authStorage.getAuthToken()
        // Returning success rather than failure keeps the periodic schedule running and avoids
        // backoff while signed out.
        if (token.isNullOrBlank()) {
            return Result.success()
        }

        // ── SOS / alerts sync ──────────────────────────────────────────
        val pending = syncRepository.getPendingAlerts()
        var failedCount = 0
        var authExpired = false

        // Only the alert sync reports auth expiry, so authExpired stays false when no alerts are
        // pending.
        if (pending.isNotEmpty()) {
            val result = syncRepository.syncAllPending()
            failedCount = result.failed
            authExpired = result.authExpired
        }

        // ── Chat messages sync ─────────────────────────────────────────
        val pendingMessages = chatRepository.getPendingMessages()
        // Chat sync still runs even after the alert sync reported expired auth.
        if (pendingMessages.isNotEmpty()) {
            val sentCount = chatRepository.syncPendingMessages()
            // Unsent messages count as failures for the retry decision.
            failedCount += pendingMessages.size - sentCount
        }

        // Nothing was pending in either bucket; nothing else to do.
        if (pending.isEmpty() && pendingMessages.isEmpty()) {
            return Result.success()
        }

        // Reached only when at least one bucket had pending items.
        syncRepository.cleanupOldSynced()

        // runAttemptCount starts at 0, so a run retries at most twice; on the third attempt (count
        // 2) failures are reported as success.
        return when {
            // Auth failure — don't retry.
            authExpired -> Result.failure()
            // Some sends failed — let WorkManager retry with backoff
            failedCount > 0 && runAttemptCount < 2 -> Result.retry()
            // All sent successfully, or we've retried too many times
            else -> Result.success()
        }
    }

    companion object {
        private const val WORK_NAME = "sync_pending_alerts"
        /**
         * WorkManager does not allow a periodic interval below 15 minutes.
         */
        private val INTERVAL_MINUTES = 15L

        /** Schedule the periodic background sync. Idempotent. */
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Backoff starts at WorkManager's minimum and doubles, for example 10s, then 20s, then
            // 40s.
            val work = PeriodicWorkRequestBuilder<SyncWorker>(
                INTERVAL_MINUTES, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    WorkRequest.MIN_BACKOFF_MILLIS,
                    TimeUnit.MILLISECONDS
                )
                .build()

            // KEEP leaves an existing schedule untouched, so interval or constraint changes reach
            // only newly enqueued work.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                work
            )
        }

        /** Cancel the periodic sync */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }

        /** Run sync immediately (one-time) */
        fun runNow(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Not unique work, so each call queues another run that can overlap the periodic one.
            val oneTime = androidx.work.OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueue(oneTime)
        }
    }
}
