/*
 * Room database implementation backing the pending_alerts and chat_messages tables. The two DAOs
 * are created lazily, one per database instance, with double-checked locking. createOpenHelper
 * supplies the schema version, the identity hash and a delegate. The delegate creates or drops the
 * tables, forwards lifecycle events to registered callbacks, and validates the on-disk schema
 * against the expected columns and indices. clearAllTables empties both tables in one transaction,
 * then checkpoints the write-ahead log and vacuums the file.
 */
package app.wrapper.safewave.data.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomDatabase;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.util.DBUtil;

import androidx.room.util.TableInfo.Column;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * volatile so that the unlocked first read in chatDao sees an instance that another thread
     * wrote under the lock.
     */
    private volatile ChatDao _chatDao;
    private volatile PendingAlertDao _pendingAlertDao;

    @Override
    public ChatDao chatDao() {
        ChatDao chatDao;
        // Fast path: once the DAO exists, later calls return it without taking the lock.
        if (this._chatDao != null) {
            return this._chatDao;
        }
        synchronized (this) {
            // Checked again under the lock, so two threads that both saw null on the fast path
            // still create only one ChatDao_Impl.
            if (this._chatDao == null) {
                this._chatDao = new ChatDao_Impl(this);
            }
            chatDao = this._chatDao;
        }
        return chatDao;
    }

    @Override
    public void clearAllTables() {
        // The deletes and VACUUM below block, so the call is refused on the main thread.
        super.assertNotMainThread();
        SupportSQLiteDatabase _writable_database = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Both tables validate with empty foreign-key sets, so the order of the two deletes
            // does not matter for constraints.
            _writable_database.execSQL("DELETE FROM `pending_alerts`");
            _writable_database.execSQL("DELETE FROM `chat_messages`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction runs in finally, so a failed DELETE rolls back both deletes and the
            // transaction is not left open.
            super.endTransaction();
            // A FULL checkpoint writes the log back into the main file before VACUUM. The cursor
            // is closed at once because only the side effect is needed.
            _writable_database.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction. When this call is nested in an outer
            // transaction, endTransaction only closes the inner level, so the vacuum is skipped.
            if (!_writable_database.inTransaction()) {
                _writable_database.execSQL("VACUUM");
            }
        }
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // The two empty maps mean no shadow tables and no views. Only the two named tables are
        // observed for changes.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "pending_alerts", "chat_messages");
    }

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // Schema version 2. The first hash after the delegate is the one createAllTables writes to
        // room_master_table, and RoomOpenHelper compares it on open to detect a changed schema.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // id is AUTOINCREMENT here, so SQLite assigns alert ids. node_id is the only
                // nullable column in either table.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `pending_alerts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type_id` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `node_id` INTEGER, `created_at` INTEGER NOT NULL, `synced` INTEGER NOT NULL)");
                // Unlike pending_alerts, chat_messages ids are not generated; the insert adapters
                // in ChatDao_Impl bind the caller's id.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`id` INTEGER NOT NULL, `node_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `user_name` TEXT NOT NULL, `message` TEXT NOT NULL, `created_at` TEXT NOT NULL, `is_pending_sync` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_messages_node_id` ON `chat_messages` (`node_id`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_messages_is_pending_sync` ON `chat_messages` (`is_pending_sync`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 is the single row that holds the identity hash; INSERT OR REPLACE keeps
                // it at one row.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7dcee9f1c8204e94b588a55acf40a11e')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                    // Runs on destructive migration. Callbacks are told only after both tables are
                    // gone.
                    _db.execSQL("DROP TABLE IF EXISTS `pending_alerts`");
                    _db.execSQL("DROP TABLE IF EXISTS `chat_messages`");
                    if (AppDatabase_Impl.this.mCallbacks != null) {
                        Iterator iter = AppDatabase_Impl.this.mCallbacks.iterator();
                        while (iter.hasNext()) {
                            ((RoomDatabase.Callback) iter.next()).onDestructiveMigration(_db);
                        }
                    }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    Iterator iter = AppDatabase_Impl.this.mCallbacks.iterator();
                    while (iter.hasNext()) {
                        ((RoomDatabase.Callback) iter.next()).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set before the invalidation tracker and the callbacks run, so both
                // work on the database that was just opened.
                AppDatabase_Impl.this.mDatabase = _db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    Iterator iter = AppDatabase_Impl.this.mCallbacks.iterator();
                    while (iter.hasNext()) {
                        ((RoomDatabase.Callback) iter.next()).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes FTS sync triggers before migrations run.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Column arguments are name, type, notNull, primary-key position, default and
                // origin. For example, id has position 1 and is the key, node_id has notNull false
                // to match its nullable column, and every other column has position 0.
                HashMap _columnsPendingAlerts = new HashMap(9);
                _columnsPendingAlerts.put("id", new Column("id", "INTEGER", true, 1, null, 1));
                _columnsPendingAlerts.put("type_id", new Column("type_id", "INTEGER", true, 0, null, 1));
                _columnsPendingAlerts.put("title", new Column("title", "TEXT", true, 0, null, 1));
                _columnsPendingAlerts.put("description", new Column("description", "TEXT", true, 0, null, 1));
                _columnsPendingAlerts.put("lat", new Column("lat", "REAL", true, 0, null, 1));
                _columnsPendingAlerts.put("lng", new Column("lng", "REAL", true, 0, null, 1));
                _columnsPendingAlerts.put("node_id", new Column("node_id", "INTEGER", false, 0, null, 1));
                _columnsPendingAlerts.put("created_at", new Column("created_at", "INTEGER", true, 0, null, 1));
                _columnsPendingAlerts.put("synced", new Column("synced", "INTEGER", true, 0, null, 1));
                TableInfo _infoPendingAlerts = new TableInfo("pending_alerts", _columnsPendingAlerts, new HashSet(0), new HashSet(0));
                TableInfo _existingPendingAlerts = TableInfo.read(_db, "pending_alerts");
                // A difference in columns, foreign keys or indices fails validation. Checking
                // stops at the first mismatching table, so chat_messages is not examined when
                // pending_alerts already fails.
                if (!_infoPendingAlerts.equals(_existingPendingAlerts)) {
                    return new RoomOpenHelper.ValidationResult(false, "pending_alerts(app.wrapper.safewave.data.local.PendingAlert).\n Expected:\n" + _infoPendingAlerts + "\n Found:\n" + _existingPendingAlerts);
                }
                HashMap _columnsChatMessages = new HashMap(7);
                _columnsChatMessages.put("id", new Column("id", "INTEGER", true, 1, null, 1));
                _columnsChatMessages.put("node_id", new Column("node_id", "INTEGER", true, 0, null, 1));
                _columnsChatMessages.put("user_id", new Column("user_id", "INTEGER", true, 0, null, 1));
                _columnsChatMessages.put("user_name", new Column("user_name", "TEXT", true, 0, null, 1));
                _columnsChatMessages.put("message", new Column("message", "TEXT", true, 0, null, 1));
                _columnsChatMessages.put("created_at", new Column("created_at", "TEXT", true, 0, null, 1));
                _columnsChatMessages.put("is_pending_sync", new Column("is_pending_sync", "INTEGER", true, 0, null, 1));
                // The indices ChatMessage declares; MIGRATION_1_2 creates the same ones.
                HashSet<TableInfo.Index> _indicesChatMessages = new HashSet(2);
                _indicesChatMessages.add(new TableInfo.Index("index_chat_messages_node_id", false, Arrays.asList("node_id"), Arrays.asList("ASC")));
                _indicesChatMessages.add(new TableInfo.Index("index_chat_messages_is_pending_sync", false, Arrays.asList("is_pending_sync"), Arrays.asList("ASC")));
                TableInfo _infoChatMessages = new TableInfo("chat_messages", _columnsChatMessages, new HashSet(0), _indicesChatMessages);
                TableInfo _existingChatMessages = TableInfo.read(_db, "chat_messages");
                // The index set is part of the comparison, so a chat_messages table missing either
                // index fails here even when its columns match.
                if (!_infoChatMessages.equals(_existingChatMessages)) {
                    return new RoomOpenHelper.ValidationResult(false, "chat_messages(app.wrapper.safewave.data.local.ChatMessage).\n Expected:\n" + _infoChatMessages + "\n Found:\n" + _existingChatMessages);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "7dcee9f1c8204e94b588a55acf40a11e", "b9c3f8a8a818485f931e78d2ce350f8f");
        // The configured factory builds the real helper around roomOpenHelper, which then receives
        // its create, upgrade and open callbacks.
        SupportSQLiteOpenHelper.Configuration helperConfig = new SupportSQLiteOpenHelper.Configuration(databaseConfiguration.context, databaseConfiguration.name, roomOpenHelper, false, false);
        return databaseConfiguration.sqliteOpenHelperFactory.create(helperConfig);
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // Empty: no auto-migrations are applied to this database.
        return new ArrayList();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO interface to the type converters its implementation needs. ChatDao_Impl
        // reports an empty list.
        HashMap _typeConvertersMap = new HashMap();
        _typeConvertersMap.put(PendingAlertDao.class, PendingAlertDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(ChatDao.class, ChatDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public PendingAlertDao pendingAlertDao() {
        PendingAlertDao pendingAlertDao;
        // Same double-checked lazy creation as chatDao, guarded by the same lock on this.
        if (this._pendingAlertDao != null) {
            return this._pendingAlertDao;
        }
        synchronized (this) {
            if (this._pendingAlertDao == null) {
                this._pendingAlertDao = new PendingAlertDao_Impl(this);
            }
            pendingAlertDao = this._pendingAlertDao;
        }
        return pendingAlertDao;
    }
}
