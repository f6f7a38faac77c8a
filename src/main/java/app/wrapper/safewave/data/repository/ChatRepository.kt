/*
 * Keeps a local store of chat messages for each node in step with a remote API. A fetch asks only
 * for messages newer than the highest id stored for that node and saves them. A new message is
 * saved locally first as a pending row with a negative temporary id. A later sync pass posts each
 * pending row and replaces it with a row that carries the server's id. All database and network
 * work runs on the IO dispatcher.
 */
package app.wrapper.safewave.data.repository

import android.content.Context
import android.util.Log
import app.wrapper.safewave.data.local.AppDatabase
import app.wrapper.safewave.data.local.ChatMessage
import app.wrapper.safewave.data.models.ChatSendRequest
import http.ApiClient
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatRepository(private val context: Context) {

    private val TAG = "ChatRepository"
    private val apiService = ApiClient.api
    private val dao = AppDatabase.getInstance(context).chatDao()

    // --- REMOTE TO LOCAL SYNC ---
    
    suspend fun fetchRemoteMessages(nodeId: Int): Boolean = withContext(Dispatchers.IO) {
        try {
            // Makes the fetch incremental: only messages after the highest stored id for this node
            // are requested, and 0 asks from the start when the node has none yet.
            val lastId = dao.getMaxMessageId(nodeId) ?: 0L
            
            val response = apiService.getChatMessages(nodeId, lastId)
            if (response.isSuccessful && response.body()?.success == true) {
                val remoteMessages = response.body()?.messages ?: emptyList()
                
                val entities = remoteMessages.map {
                    ChatMessage(
                        id = it.id,
                        nodeId = nodeId,
                        userId = it.userId,
                        userName = it.userName,
                        message = it.message,
                        createdAt = it.createdAt,
                        isPendingSync = false
                    )
                }
                
                // True only when new rows were stored, so a successful but empty reply returns
                // false, the same as a failure.
                if (entities.isNotEmpty()) {
                    dao.insertMessages(entities)
                    return@withContext true
                }
            }
            return@withContext false
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching remote messages", e)
            return@withContext false
        }
    }

    // --- LOCAL DATABASE OPERATIONS ---

    suspend fun getLocalMessages(nodeId: Int): List<ChatMessage> = withContext(Dispatchers.IO) {
        dao.getMessagesForNode(nodeId)
    }

    /**
     * Unlike getLocalMessages, errors here are logged and turned into an empty list instead of
     * being thrown.
     */
    suspend fun getPendingMessages(): List<ChatMessage> = withContext(Dispatchers.IO) {
        try {
            dao.getPendingMessages()
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo mensajes pendientes", e)
            emptyList()
        }
    }

    suspend fun sendLocalMessageOptimistic(nodeId: Int, userId: Int, userName: String, messageText: String): Long = withContext(Dispatchers.IO) {
        // The negative current time in milliseconds is the temporary id; it is returned so the
        // caller can refer to the pending row until sync replaces it.
        val tempId = -System.currentTimeMillis()
        val pendingMsg = ChatMessage(
            id = tempId,
            nodeId = nodeId,
            userId = userId,
            userName = userName,
            message = messageText,
            createdAt = Instant.now().toString(),
            isPendingSync = true
        )
        dao.insertMessage(pendingMsg)
        tempId
    }

    // --- SYNC QUEUE ---
    suspend fun syncPendingMessages(): Int = withContext(Dispatchers.IO) {
        val pendingMessages = dao.getPendingMessages()
        var successCount = 0

        // Messages are sent one at a time, and each has its own try, so one failure does not stop
        // the rest. A failed send or a reply without an id leaves the row pending for the next
        // pass.
        for (pending in pendingMessages) {
            try {
                val request = ChatSendRequest(nodeId = pending.nodeId, message = pending.message)
                val response = apiService.sendChatMessage(request)
                
                if (response.isSuccessful && response.body()?.success == true) {
                    val realId = response.body()?.id
                    if (realId != null) {
                        // The primary key changes, so the old row is deleted and a new one
                        // inserted. The copy keeps the text, author and createdAt.
                        dao.deletePendingMessage(pending.id)
                        dao.insertMessage(pending.copy(id = realId, isPendingSync = false))
                        successCount++
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error syncing pending msg ${pending.id}", e)
            }
        }
        // Number of messages moved out of the pending state in this pass.
        successCount
    }
}
