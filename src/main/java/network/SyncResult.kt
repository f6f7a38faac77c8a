package network

/** What the network source reports to WorkSyncCollector. */
sealed class SyncResult

/** A network became available: time to sync. */
object SyncSuccess : SyncResult()
