/*
 * Declares the pending-alert store. Insert yields a Long and the reads yield the pending list or
 * an Integer count. The remaining calls change rows by id, by timestamp, or all at once.
 */
package app.wrapper.safewave.data.local;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import java.util.List;

/**
 * Each call takes a Continuation last, and its Object return carries the result.
 */
public interface PendingAlertDao {

    Object insert(PendingAlert pendingAlert, Continuation<? super Long> continuation);

    Object getPendingAlerts(Continuation<? super List<PendingAlert>> continuation);

    Object markAsSynced(long id, Continuation<? super Unit> continuation);

    Object deleteSyncedOlderThan(long timestamp, Continuation<? super Unit> continuation);


    Object getPendingCount(Continuation<? super Integer> continuation);

    Object deleteAll(Continuation<? super Unit> continuation);
}
