package app.wrapper.safewave.data.local;

import d5.j_2;

import h5.d_2;

import java.util.List;

/**
 * Each call takes a d_2 continuation last, and its Object return carries the result.
 */
public interface PendingAlertDao {

    Object insert(PendingAlert pendingAlert, d_2<? super Long> continuation);

    Object getPendingAlerts(d_2<? super List<PendingAlert>> continuation);

    Object markAsSynced(long id, d_2<? super j_2> continuation);

    Object deleteSyncedOlderThan(long timestamp, d_2<? super j_2> continuation);


    Object getPendingCount(d_2<? super Integer> continuation);

    Object deleteAll(d_2<? super j_2> continuation);
}
