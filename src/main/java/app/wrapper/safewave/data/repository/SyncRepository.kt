/*
 * Stores alerts in a local Room table and sends them to the server, marking a row synced only
 * after the server accepts it. syncAllPending reads the pending list, sends each alert in turn
 * through syncAlert, and tallies the outcomes. An auth rejection sets a flag instead of counting
 * as a failure. Every method switches to the IO dispatcher and turns exceptions into a logged
 * fallback value instead of throwing.
 */
package app.wrapper.safewave.data.repository

import android.content.Context
import android.util.Log
import app.wrapper.safewave.data.local.AppDatabase
import app.wrapper.safewave.data.local.PendingAlert
import app.wrapper.safewave.data.local.PendingAlertDao
import app.wrapper.safewave.data.models.AlertRequest
import app.wrapper.safewave.data.models.AlertResponse
import app.wrapper.safewave.data.models.PanicRequest
import http.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

class SyncRepository(private val context: Context) {

    private val TAG = "SyncRepository"
    private val apiService = ApiClient.api
    private val db = AppDatabase.getInstance(context)
    private val dao = db.pendingAlertDao()

    /**
     * Estadísticas de sincronización
     */
    data class SyncStats(
        val success: Int,
        val failed: Int,
        val authExpired: Boolean
    )

    /**
     * Resultado de intentar sincronizar una alerta
     */
    enum class AlertSyncResult {
        // NETWORK_ERROR also covers non-auth HTTP errors, a missing body, success=false and any
        // thrown exception, not just connectivity faults.
        SUCCESS,
        AUTH_ERROR,
        NETWORK_ERROR
    }

    /**
     * Obtener todas las alertas pendientes de sincronizar
     */
    suspend fun getPendingAlerts(): List<PendingAlert> = withContext(Dispatchers.IO) {
        try {
            dao.getPendingAlerts()
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo alertas pendientes", e)
            // On a DAO failure callers get an empty list, so syncAllPending then sends nothing and
            // reports SyncStats(0, 0, false).
            emptyList()
        }
    }

    /**
     * Obtener el conteo de alertas pendientes
     */
    suspend fun getPendingCount(): Int = withContext(Dispatchers.IO) {
        try {
            dao.getPendingCount()
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo conteo", e)
            0
        }
    }

    /**
     * Guardar una alerta localmente
     */
    suspend fun saveAlertLocally(alert: PendingAlert): Long = withContext(Dispatchers.IO) {
        // Returns the DAO's insert result, or -1 if the insert throws.
        try {
            dao.insert(alert)
        } catch (e: Exception) {
            Log.e(TAG, "Error guardando alerta localmente", e)
            -1L
        }
    }

    /**
     * Sincronizar una alerta con el servidor
     */
    suspend fun syncAlert(alert: PendingAlert): AlertSyncResult = withContext(Dispatchers.IO) {
        // typeId 99 picks the panic endpoint, which receives only lat, lng and nodeId. The title
        // and description are not sent.
        try {
            // Preparar request según tipo de alerta
            val response = if (alert.typeId == 99) {
                // Pánico
                apiService.sendPanic(
                    PanicRequest(
                        latitude = alert.lat,
                        longitude = alert.lng,
                        deviceId = alert.nodeId
                    )
                )
            } else {
                // Alerta normal
                apiService.sendAlert(
                    AlertRequest(
                        typeId = alert.typeId,
                        title = alert.title,
                        description = alert.description,
                        lat = alert.lat,
                        lng = alert.lng,
                        nodeId = alert.nodeId
                    )
                )
            }

            val body = response.body()

            // Only the else branch marks the row synced. Every other outcome leaves it pending for
            // the next run.
            when {
                // 401 and 403 are checked before isSuccessful so that auth rejections are reported
                // apart from other failures.
                response.code() == 401 || response.code() == 403 -> {
                    Log.w(TAG, "⚠️ Alerta ${alert.id} rechazada: code=${response.code()}")
                    AlertSyncResult.AUTH_ERROR
                }
                // A 2xx reply with a null body or success=false is still treated as a failure.
                !response.isSuccessful || body == null || !body.success -> {
                    Log.w(
                        TAG,
                        "⚠️ Alerta ${alert.id} falló: code=${response.code()} msg=${response.message()}"
                    )
                    AlertSyncResult.NETWORK_ERROR
                }
                else -> {
                    // ✅ Marcar como sincronizada en Room
                    dao.markAsSynced(alert.id)
                    Log.d(TAG, "✅ Alerta ${alert.id} → sincronizada (serverId=${body.id})")
                    AlertSyncResult.SUCCESS
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Excepción sincronizando alerta ${alert.id}", e)
            // Exceptions from the HTTP call or from markAsSynced both map here.
            AlertSyncResult.NETWORK_ERROR
        }
    }

    /**
     * Sincronizar todas las alertas pendientes
     */
    suspend fun syncAllPending(): SyncStats = withContext(Dispatchers.IO) {
        var success = 0
        var failed = 0
        var authExpired = false

        // This is already wrapped in try/catch, so a read failure yields an empty loop rather than
        // an exception.
        val pending = getPendingAlerts()

        // Alerts are sent one at a time, and an AUTH_ERROR does not stop the loop. For example,
        // results SUCCESS, AUTH_ERROR, NETWORK_ERROR give SyncStats(1, 1, true), because auth
        // errors count in neither total.
        for (alert in pending) {
            val result = syncAlert(alert)
            when (result) {
                AlertSyncResult.SUCCESS -> success++
                AlertSyncResult.AUTH_ERROR -> {
                    authExpired = true
                }
                AlertSyncResult.NETWORK_ERROR -> failed++
            }
        }

        SyncStats(success, failed, authExpired)
    }

    /**
     * Limpiar alertas sincronizadas antiguas (> 7 días)
     */
    suspend fun cleanupOldSynced() = withContext(Dispatchers.IO) {
        try {
            // 7*24*60*60*1000 = 604,800,000 ms, which fits in an Int before it is subtracted from
            // the Long current time.
            val weekAgo = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)
            dao.deleteSyncedOlderThan(weekAgo)
            Log.d(TAG, "Cleanup: alertas antiguas eliminadas")
        } catch (e: Exception) {
            Log.e(TAG, "Error en cleanup", e)
        }
    }
}
