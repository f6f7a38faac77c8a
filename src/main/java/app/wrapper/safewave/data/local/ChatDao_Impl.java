/*
 * Implements ChatDao on the chat_messages table of the RoomDatabase passed in. Two insertion
 * adapters bind the same seven columns and differ only in conflict policy: the batch insert keeps
 * an existing row with the same id, while the single insert overwrites it. Two shared statements
 * serve the deletes. The two list reads map rows into ChatMessage by column name with identical
 * code, so a column change must be made in both and in both binders.
 */
package app.wrapper.safewave.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.util.DBUtil;

import androidx.room.util.CursorUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Writes run inside their own transaction through CoroutinesRoom.execute. Reads go through
 * CoroutinesRoom.execute with a CancellationSignal and always close the cursor and release the query in finally.
 */
public final class ChatDao_Impl implements ChatDao {
    private final RoomDatabase __db;
    /**
     * Used by insertMessages. With INSERT OR IGNORE, a row whose id already exists is skipped and
     * the stored row is kept.
     */
    private final EntityInsertionAdapter<ChatMessage> __insertionAdapterOfChatMessage;
    /**
     * Used by insertMessage. With INSERT OR REPLACE, a row with an existing id deletes and
     * replaces the stored one.
     */
    private final EntityInsertionAdapter<ChatMessage> __insertionAdapterOfChatMessage_1;
    /**
     * Holds a reusable compiled statement. Each acquire must be paired with a release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeletePendingMessage;
    private final SharedSQLiteStatement __preparedStmtOfClearAll;

    public ChatDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfChatMessage = new EntityInsertionAdapter<ChatMessage>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR IGNORE INTO `chat_messages` (`id`,`node_id`,`user_id`,`user_name`,`message`,`created_at`,`is_pending_sync`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ChatMessage value) {
                // Bind positions 1 to 7 must follow the column order in createQuery.
                statement.bindLong(1, value.getId());
                statement.bindLong(2, value.getNodeId());
                statement.bindLong(3, value.getUserId());
                // user_name is NOT NULL in the table, so under INSERT OR IGNORE a null bound here
                // makes SQLite skip the row instead of failing.
                if (value.getUserName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getUserName());
                }
                if (value.getMessage() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getMessage());
                }
                if (value.getCreatedAt() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getCreatedAt());
                }
                // The boolean is stored as 1 or 0. The reads turn any nonzero value back into
                // true.
                statement.bindLong(7, value.isPendingSync() ? 1L : 0L);
            }
        };
        this.__insertionAdapterOfChatMessage_1 = new EntityInsertionAdapter<ChatMessage>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `chat_messages` (`id`,`node_id`,`user_id`,`user_name`,`message`,`created_at`,`is_pending_sync`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ChatMessage value) {
                statement.bindLong(1, value.getId());
                statement.bindLong(2, value.getNodeId());
                statement.bindLong(3, value.getUserId());
                // Under INSERT OR REPLACE, a null in a NOT NULL column with no default aborts the
                // statement. The exception then rolls back insertMessage's transaction.
                if (value.getUserName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getUserName());
                }
                if (value.getMessage() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getMessage());
                }
                if (value.getCreatedAt() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getCreatedAt());
                }
                statement.bindLong(7, value.isPendingSync() ? 1L : 0L);
            }
        };
        this.__preparedStmtOfDeletePendingMessage = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Matches only a row that is still pending. A message with the same id that is
                // already synced is kept.
                return "DELETE FROM chat_messages WHERE id = ? AND is_pending_sync = 1";
            }
        };
        this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM chat_messages";
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        // Empty list: no type converters are needed for ChatMessage's columns.
        return Collections.emptyList();
    }

    @Override
    public Object insertMessages(final List<ChatMessage> list, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    // The whole list goes in under one transaction, so either every non-ignored
                    // row commits or none does. An empty list commits nothing.
                    __insertionAdapterOfChatMessage.insert(list);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object insertMessage(final ChatMessage chatMessage, Continuation<? super Long> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                __db.beginTransaction();
                try {
                    // Returns the inserted row's rowid. id is a single INTEGER primary key, which
                    // makes it the rowid, so the result equals the bound id.
                    long _result = __insertionAdapterOfChatMessage_1.insertAndReturnId(chatMessage);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object getMaxMessageId(int nodeId, Continuation<? super Long> continuation) {
        // Pending rows are excluded. For example, with synced ids 3 and 9 and pending id 12 on
        // node 5, the result is 9. When no synced row matches, MAX returns one NULL row.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT MAX(id) FROM chat_messages WHERE node_id = ? AND is_pending_sync = 0", 1);
        _statement.bindLong(1, nodeId);
        // The false flag makes this a read outside a transaction. The signal lets cancelling the
        // coroutine cancel the query.
        CancellationSignal _csCopy = new CancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, _csCopy, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    Long _result = null;
                    // The empty-cursor and NULL checks both end in null, so callers must treat
                    // null as "no synced messages yet".
                    if (_cursor.moveToFirst()) {
                        boolean hasValue = !_cursor.isNull(0);
                        if (hasValue) {
                            _result = Long.valueOf(_cursor.getLong(0));
                        }
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // Returns the pooled query object. It must not be used after release, which is
                    // why release is the last step in finally.
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object getMessagesForNode(int nodeId, Continuation<? super List<ChatMessage>> continuation) {
        // Includes both synced and pending rows, ordered by ascending id.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM chat_messages WHERE node_id = ? ORDER BY id ASC", 1);
        _statement.bindLong(1, nodeId);
        CancellationSignal _csCopy = new CancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, _csCopy, new Callable<List<ChatMessage>>() {
            @Override
            public List<ChatMessage> call() throws Exception {
                Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    // Indices are looked up by name once, before the loop. A missing column throws
                    // here instead of producing wrong fields.
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfNodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "node_id");
                    int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
                    int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
                    int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
                    int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    int _cursorIndexOfIsPendingSync = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pending_sync");
                    // Sized from the row count. No matching rows gives an empty list, never null.
                    List<ChatMessage> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        long _tmpId = _cursor.getLong(_cursorIndexOfId);
                        int _tmpNodeId = _cursor.getInt(_cursorIndexOfNodeId);
                        int _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
                        String _tmpUserName;
                        if (_cursor.isNull(_cursorIndexOfUserName)) {
                            _tmpUserName = null;
                        } else {
                            _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
                        }
                        String _tmpMessage;
                        if (_cursor.isNull(_cursorIndexOfMessage)) {
                            _tmpMessage = null;
                        } else {
                            _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
                        }
                        String _tmpCreatedAt;
                        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                            _tmpCreatedAt = null;
                        } else {
                            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
                        }
                        boolean _tmpIsPendingSync = _cursor.getInt(_cursorIndexOfIsPendingSync) != 0;
                        _result.add(new ChatMessage(_tmpId, _tmpNodeId, _tmpUserId, _tmpUserName, _tmpMessage, _tmpCreatedAt, _tmpIsPendingSync));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object getPendingMessages(Continuation<? super List<ChatMessage>> continuation) {
        // created_at is TEXT, so the order is lexicographic. For example, "09:00" sorts before
        // "10:00", but "9:00" sorts after it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM chat_messages WHERE is_pending_sync = 1 ORDER BY created_at ASC", 0);
        CancellationSignal _csCopy = new CancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, _csCopy, new Callable<List<ChatMessage>>() {
            @Override
            public List<ChatMessage> call() throws Exception {
                Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    // Same row mapping as getMessagesForNode; the two copies must change together.
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfNodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "node_id");
                    int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
                    int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
                    int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
                    int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    int _cursorIndexOfIsPendingSync = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pending_sync");
                    List<ChatMessage> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        long _tmpId = _cursor.getLong(_cursorIndexOfId);
                        int _tmpNodeId = _cursor.getInt(_cursorIndexOfNodeId);
                        int _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
                        String _tmpUserName;
                        if (_cursor.isNull(_cursorIndexOfUserName)) {
                            _tmpUserName = null;
                        } else {
                            _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
                        }
                        String _tmpMessage;
                        if (_cursor.isNull(_cursorIndexOfMessage)) {
                            _tmpMessage = null;
                        } else {
                            _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
                        }
                        String _tmpCreatedAt;
                        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                            _tmpCreatedAt = null;
                        } else {
                            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
                        }
                        boolean _tmpIsPendingSync = _cursor.getInt(_cursorIndexOfIsPendingSync) != 0;
                        _result.add(new ChatMessage(_tmpId, _tmpNodeId, _tmpUserId, _tmpUserName, _tmpMessage, _tmpCreatedAt, _tmpIsPendingSync));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object deletePendingMessage(final long messageId, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is acquired and bound before the transaction starts. The outer
                // finally returns it to the pool even when the transaction fails.
                SupportSQLiteStatement _stmt = __preparedStmtOfDeletePendingMessage.acquire();
                _stmt.bindLong(1, messageId);
                try {
                    __db.beginTransaction();
                    try {
                        // Zero rows change when the id is missing or the message is already
                        // synced, and that case raises no error.
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfDeletePendingMessage.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Object clearAll(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Deletes every chat row, pending or synced. Unlike clearAllTables, it leaves
                // pending_alerts alone and neither checkpoints nor vacuums.
                SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfClearAll.release(_stmt);
                }
            }
        }, continuation);
    }
}
