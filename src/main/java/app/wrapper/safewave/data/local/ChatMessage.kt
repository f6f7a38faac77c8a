/*
 * Room entity for one chat message, stored in chat_messages with indexes on node_id and
 * is_pending_sync; its columns mirror the table that AppDatabase's 1→2 migration creates.
 */
package app.wrapper.safewave.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Chat message entity for Room
 */
@Entity(
    tableName = "chat_messages",
    indices = [Index("node_id"), Index("is_pending_sync")]
)
/**
 * id has no autoGenerate, so callers must supply it; isPendingSync is stored as INTEGER 0 or 1.
 */
data class ChatMessage(
    @PrimaryKey
    val id: Long,
    @ColumnInfo(name = "node_id")
    val nodeId: Int,
    @ColumnInfo(name = "user_id")
    val userId: Int,
    @ColumnInfo(name = "user_name")
    val userName: String,
    val message: String,
    @ColumnInfo(name = "created_at")
    val createdAt: String,
    @ColumnInfo(name = "is_pending_sync")
    val isPendingSync: Boolean = false
)
