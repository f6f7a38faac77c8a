/*
 * Room data access for the pending_alerts table. Inserts bind a PendingAlert through an
 * EntityInsertionAdapter, the three bulk writes reuse shared prepared statements through
 * executeUpdate, and the two reads acquire a fresh RoomSQLiteQuery on each call. Every method
 * hands its work to CoroutinesRoom.execute, so the Kotlin caller suspends until the work finishes.
 * A row starts with synced 0 and is listed and counted until markAsSynced sets it to 1; after
 * that, deleteSyncedOlderThan can prune it, while deleteAll ignores the flag.
 */
package app.wrapper.safewave.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Same shape as ChatDao_Impl: writes run in a transaction through CoroutinesRoom.execute, reads
 * close the cursor and release the query in finally.
 */
public final class PendingAlertDao_Impl implements PendingAlertDao {
    private final RoomDatabase __db;
    /**
     * Builds the INSERT once and binds one PendingAlert per call; insertAndReturnId returns the
     * rowid that SQLite assigned.
     */
    private final EntityInsertionAdapter<PendingAlert> __insertionAdapterOfPendingAlert;
    /**
     * Each SharedSQLiteStatement compiles its SQL once and lends it out through acquire and
     * release, which executeUpdate pairs in a finally block.
     */
    private final SharedSQLiteStatement __preparedStmtOfMarkAsSynced;
    private final SharedSQLiteStatement __preparedStmtOfDeleteSyncedOlderThan;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public PendingAlertDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPendingAlert = new EntityInsertionAdapter<PendingAlert>(__db) {
            @Override
            public String createQuery() {
                // id 0 is bound as NULL so SQLite generates it.
                return "INSERT OR ABORT INTO `pending_alerts` (`id`,`type_id`,`title`,`description`,`lat`,`lng`,`node_id`,`created_at`,`synced`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, PendingAlert value) {
                // Because of the nullif in the SQL, the default id 0 lets SQLite pick the next
                // rowid; a nonzero id is inserted as given, and under OR ABORT a clash with an
                // existing id throws.
                statement.bindLong(1, value.getId());
                statement.bindLong(2, value.getTypeId());
                statement.bindString(3, value.getTitle());
                statement.bindString(4, value.getDescription());
                statement.bindDouble(5, value.getLat());
                statement.bindDouble(6, value.getLng());
                // node_id is the only nullable column, so it needs an explicit bindNull; passing
                // the null Integer to bindLong would throw on unboxing.
                if (value.getNodeId() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, value.getNodeId());
                }
                statement.bindLong(8, value.getCreatedAt());
                // SQLite has no boolean type, so synced is stored as 1 or 0 to match the synced
                // filters in the queries.
                statement.bindLong(9, value.getSynced() ? 1L : 0L);
            }
        };
        this.__preparedStmtOfMarkAsSynced = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // A synced row stays in the table; it only leaves the unsynced reads and becomes a
                // candidate for pruning.
                return "UPDATE pending_alerts SET synced = 1 WHERE id = ?";
            }
        };
        this.__preparedStmtOfDeleteSyncedOlderThan = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Pending alerts are never deleted, however old.
                return "DELETE FROM pending_alerts WHERE synced = 1 AND created_at < ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every row, including alerts still waiting with synced 0.
                return "DELETE FROM pending_alerts";
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object insert(final PendingAlert pendingAlert, Continuation<? super Long> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // If the insert throws, setTransactionSuccessful is skipped and endTransaction in
                // finally rolls the insert back; the exception then reaches the suspended caller.
                __db.beginTransaction();
                try {
                    // For a row built with id 0, this is the generated id, which is the value
                    // markAsSynced later needs to find the row.
                    long _result = __insertionAdapterOfPendingAlert.insertAndReturnId(pendingAlert);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object getPendingAlerts(Continuation<? super List<PendingAlert>> continuation) {
        // Oldest first by created_at; rows with equal created_at come back in no defined order.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM pending_alerts WHERE synced = 0 ORDER BY created_at ASC", 0);
        CancellationSignal _csCopy = new CancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, _csCopy, new Callable<List<PendingAlert>>() {
            @Override
            public List<PendingAlert> call() throws Exception {
                Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    // Indexes are looked up by column name once per query, so the loop does not
                    // depend on the column order of SELECT *; a missing column throws
                    // IllegalArgumentException.
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
                    int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
                    int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
                    int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
                    int _cursorIndexOfNodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "node_id");
                    int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
                    List<PendingAlert> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // isNull is checked first because getInt reads NULL as 0, which would turn
                        // an alert without a node into node 0.
                        Integer _tmpNodeId = _cursor.isNull(_cursorIndexOfNodeId) ? null : _cursor.getInt(_cursorIndexOfNodeId);
                        _result.add(new PendingAlert(
                                _cursor.getLong(_cursorIndexOfId),
                                _cursor.getInt(_cursorIndexOfTypeId),
                                _cursor.getString(_cursorIndexOfTitle),
                                _cursor.getString(_cursorIndexOfDescription),
                                _cursor.getDouble(_cursorIndexOfLat),
                                _cursor.getDouble(_cursorIndexOfLng),
                                _tmpNodeId,
                                _cursor.getLong(_cursorIndexOfCreatedAt),
                                _cursor.getInt(_cursorIndexOfSynced) != 0));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // release returns the query to RoomSQLiteQuery's shared pool, so _statement
                    // must not be used after this.
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object markAsSynced(final long id, Continuation<? super Unit> continuation) {
        // An id with no matching row updates nothing and raises no error.
        return executeUpdate(__preparedStmtOfMarkAsSynced, id, continuation);
    }

    @Override
    public Object deleteSyncedOlderThan(final long timestamp, Continuation<? super Unit> continuation) {
        // The cutoff is compared with created_at, which defaults to System.currentTimeMillis, so
        // it is in milliseconds; for example, now minus 86400000 prunes synced alerts older than
        // one day.
        return executeUpdate(__preparedStmtOfDeleteSyncedOlderThan, timestamp, continuation);
    }

    @Override
    public Object getPendingCount(Continuation<? super Integer> continuation) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM pending_alerts WHERE synced = 0", 0);
        CancellationSignal _csCopy = new CancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, _csCopy, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    // COUNT(*) gives one row even for an empty table, so this is normally that
                    // count; the 0 covers a cursor with no row.
                    return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteAll(Continuation<? super Unit> continuation) {
        // null skips binding, because this DELETE has no placeholder.
        return executeUpdate(__preparedStmtOfDeleteAll, null, continuation);
    }

    /**
     * Runs one shared statement in its own transaction; the value, when given, binds to its only
     * parameter.
     */
    private Object executeUpdate(final SharedSQLiteStatement statement, final Long value, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // acquire hands out the compiled statement, or a new one if another caller holds
                // it at that moment.
                SupportSQLiteStatement _stmt = statement.acquire();
                if (value != null) {
                    _stmt.bindLong(1, value);
                }
                try {
                    __db.beginTransaction();
                    try {
                        // The affected-row count is dropped, so callers cannot tell whether any
                        // row matched.
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    // This outer finally releases the statement even when beginTransaction or the
                    // update throws, so the statement is never left held.
                    statement.release(_stmt);
                }
            }
        }, continuation);
    }
}
