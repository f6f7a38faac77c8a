/*
 * Defines the Room database that holds pending alerts and chat messages and hands out one shared
 * instance. The first getInstance call builds it from the applicationContext and registers the 1→2
 * migration that adds the chat table. It also sets downgrades to wipe data and adds pending_alerts
 * indexes when the file is first created. Later calls return the cached instance.
 */
package app.wrapper.safewave.data.local

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import kotlin.jvm.Volatile

/**
 * Room database for Safewave
 */
@Database(
    entities = [PendingAlert::class, ChatMessage::class],
    version = 2,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pendingAlertDao(): PendingAlertDao
    abstract fun chatDao(): ChatDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Migration from version 1 to 2: Add chat_messages table
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            // This SQL must match the ChatMessage entity's table, columns, nullability and index
            // names, or Room's schema check fails after the migration. Boolean isPendingSync is
            // stored as INTEGER.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Create chat_messages table
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS chat_messages (
                        id INTEGER NOT NULL PRIMARY KEY,
                        node_id INTEGER NOT NULL,
                        user_id INTEGER NOT NULL,
                        user_name TEXT NOT NULL,
                        message TEXT NOT NULL,
                        created_at TEXT NOT NULL,
                        is_pending_sync INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())

                // Create indexes
                database.execSQL("CREATE INDEX IF NOT EXISTS index_chat_messages_node_id ON chat_messages(node_id)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_chat_messages_is_pending_sync ON chat_messages(is_pending_sync)")
            }
        }

        /**
         * Get database instance
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                val builder = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "safewave_database"
                )

                // Room builder methods change the builder they return, so this setting carries
                // into the chain below. A version downgrade deletes all data instead of failing.
                builder.fallbackToDestructiveMigrationOnDowngrade()
                builder
                    .addMigrations(MIGRATION_1_2)
                    .addCallback(object : RoomDatabase.Callback() {
                        // onCreate runs only when the database file is created fresh, not after a
                        // 1→2 migration, so upgraded databases do not get these two indexes here.
                        override fun onCreate(db: SupportSQLiteDatabase) {
                            // Ensure indexes exist
                            db.execSQL("CREATE INDEX IF NOT EXISTS idx_pending_alerts_synced ON pending_alerts(synced)")
                            db.execSQL("CREATE INDEX IF NOT EXISTS idx_pending_alerts_created_at ON pending_alerts(created_at)")
                        }
                    })
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
