package app.database

import android.content.Context
import androidx.room.b0_2

/**
 * Holds database settings exactly as given; context and name may be null.
 */
class DatabaseConfig(
    val context: Context?,
    val name: String?,
    val callback: b0_2,
    val multiInstance: Boolean,
    val allowMigration: Boolean,
)
