/*
 * Retrofit contract for chat, alerts and push registration. Each call suspends and returns a
 * Response, so an HTTP error status arrives as a non-successful Response, while a network failure
 * throws.
 */
package http

import app.wrapper.safewave.data.models.AlertRequest
import app.wrapper.safewave.data.models.AlertResponse
import app.wrapper.safewave.data.models.ChatFetchResponse
import app.wrapper.safewave.data.models.ChatSendRequest
import app.wrapper.safewave.data.models.ChatSendResponse
import app.wrapper.safewave.data.models.FCMTokenRequest
import app.wrapper.safewave.data.models.PanicRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The backend's API, relative to Constants.API_BASE_URL. */
interface ApiService {
    /**
     * Both values go into the query string; for example, node 3 and last id 120 give
     * chat/messages?node_id=3&last_id=120.
     */
    @GET("chat/messages")
    suspend fun getChatMessages(@Query("node_id") nodeId: Int, @Query("last_id") lastId: Long): Response<ChatFetchResponse>

    @POST("chat/messages")
    suspend fun sendChatMessage(@Body request: ChatSendRequest): Response<ChatSendResponse>

    @POST("alerts")
    suspend fun sendAlert(@Body request: AlertRequest): Response<AlertResponse>

    @POST("alerts/panic")
    suspend fun sendPanic(@Body request: PanicRequest): Response<AlertResponse>

    /**
     * The body is ignored, so only the status code shows whether registration succeeded.
     */
    @POST("fcm/token")
    suspend fun registerFcmToken(@Body request: FCMTokenRequest): Response<Unit>
}
