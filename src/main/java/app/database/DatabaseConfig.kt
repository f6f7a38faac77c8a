/*
 * Immutable bundle of context, name, open-helper callback and two flags for opening a database.
 */
package app.database

import android.content.Context
import androidx.room.RoomOpenHelper

class DatabaseConfig(
    val context: Context?,
    val name: String?,
    val callback: RoomOpenHelper,
    val multiInstance: Boolean,
    val allowMigration: Boolean,
)
