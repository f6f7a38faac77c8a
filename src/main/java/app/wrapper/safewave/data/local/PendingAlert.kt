package app.wrapper.safewave.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Alert kept on the device until the server has it. typeId 99 is a panic.
 */
@Entity(tableName = "pending_alerts")
data class PendingAlert(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "type_id")
    val typeId: Int,
    val title: String,
    val description: String,
    val lat: Double,
    val lng: Double,
    @ColumnInfo(name = "node_id")
    val nodeId: Int? = null,
    @ColumnInfo(name = "created_at")
    val createdAt: Long = System.currentTimeMillis(),
    val synced: Boolean = false
)
