/*
 * Collects a flow of SyncResult and starts SyncWorker at once, using the application context, for
 * each SyncSuccess; other results are ignored.
 */
package app.webview

import app.wrapper.safewave.presentation.webview.MainActivity
import app.wrapper.safewave.workers.SyncWorker
import kotlinx.coroutines.flow.FlowCollector
import network.SyncResult
import network.SyncSuccess

class WorkSyncCollector(private val activity: MainActivity) : FlowCollector<SyncResult> {
    override suspend fun emit(syncResult: SyncResult) {
        if (syncResult is SyncSuccess) {
            SyncWorker.runNow(activity.applicationContext)
        }
    }
}
