package app.wrapper.safewave

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import app.wrapper.safewave.core.Constants
import app.wrapper.safewave.fcm.SafeWaveMessagingService
import app.wrapper.safewave.presentation.webview.MainActivity
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AppHost

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private lateinit var service: SafeWaveMessagingService
    private lateinit var manager: NotificationManager

    @Before
    fun host() {
        AppHost.start()
        service = Robolectric.setupService(SafeWaveMessagingService::class.java)
        manager = service.getSystemService(NotificationManager::class.java)
    }

    /** Hands the service one push and returns what it posted. */
    private fun push(data: Map<String, String>, title: String? = null, body: String? = null): List<Notification> {
        manager.cancelAll()
        service.onMessageReceived(RemoteMessage(data, if (title ?: body != null) RemoteMessage.Notification(title, body) else null))
        return shadowOf(manager).allNotifications
    }

    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)
    private val Notification.tapIntent: Intent get() = shadowOf(contentIntent).savedIntent

    @Test
    fun createsTheThreeChannels() {
        push(mapOf("type" to "system"))
        val alerts = manager.getNotificationChannel("safewave_alerts")
        val messages = manager.getNotificationChannel("safewave_messages")
        val system = manager.getNotificationChannel("safewave_system")
        assertEquals(listOf("Avisos de Proximidad + Emergencias", "Mensajes de chat", "Notificaciones del sistema"),
            listOf(alerts.name, messages.name, system.name))
        assertEquals(listOf(NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_DEFAULT),
            listOf(alerts.importance, messages.importance, system.importance))
        assertArrayEquals(longArrayOf(0, 300, 200, 300), alerts.vibrationPattern)
        assertArrayEquals(longArrayOf(0, 150), messages.vibrationPattern)
        assertTrue(alerts.shouldVibrate() && alerts.canShowBadge() && alerts.shouldShowLights() && alerts.sound != null)
        assertTrue(messages.shouldVibrate() && messages.shouldShowLights())
        assertFalse(system.canShowBadge())
    }

    @Test
    fun alertsPanicsAndUnknownTypesGoToTheAlertChannelAndOpenMainActivity() {
        val cases = listOf(
            "alert" to "Robo", "alert_nearby" to "⚠️ Alerta cercana", "panic" to "Robo",
            "panic_nearby" to "🆘 Emergencia cercana", "weather" to "Robo"
        )
        for ((type, title) in cases) {
            val n = push(mapOf("type" to type, "alertId" to "9", "title" to "Robo")).single()
            assertEquals(type, "safewave_alerts", n.channelId)
            assertEquals(type, title, n.title)
            assertEquals(R.mipmap.icon_app, n.smallIcon.resId)
            assertEquals(type, type.startsWith("panic"), n.priority == NotificationCompat.PRIORITY_MAX)
            assertEquals(MainActivity::class.java.name, n.tapIntent.component?.className)
            assertEquals("9", n.tapIntent.getStringExtra("alertId"))
            assertEquals(type, n.tapIntent.getStringExtra("type"))
        }
    }

    @Test
    fun chatMessagesAreGroupedPerChatWithASummary() {
        val posted = push(mapOf("type" to "message", "open_chat_node_id" to "5"), "Ana", "Hola")
        assertEquals(2, posted.size)
        assertTrue(posted.all { it.channelId == "safewave_messages" && it.group == "chat_node_5" })
        val (summary, message) = posted.partition { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }
        assertEquals(1, summary.size)
        assertEquals("Ana", message.single().title)
        assertEquals("5", message.single().tapIntent.getStringExtra("open_chat_node_id"))
        assertEquals("5", summary.single().tapIntent.getStringExtra("open_chat_node_id"))
    }

    @Test
    fun titleAndBodyComeFromThePayloadThenTheDataThenTheFallback() {
        val data = mapOf("type" to "system", "title" to "Dato", "body" to "Texto")
        fun Notification.shown() = title to extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        val fromPayload = push(data, "Aviso", "Cuerpo").single()
        assertEquals("safewave_system", fromPayload.channelId)
        assertEquals("Aviso" to "Cuerpo", fromPayload.shown())
        assertEquals("Dato" to "Texto", push(data).single().shown())
        assertEquals("SafeWave" to "", push(mapOf("type" to "system")).single().shown())
    }

    @Test
    fun aNewTokenReachesTheBackendWithTheSignInCookie() {
        CookieManager.getInstance().setCookie(Constants.API_BASE_URL, "auth_token=" + jwt(System.currentTimeMillis() / 1000 + 3600, 42))
        service.onNewToken("t")
        val token = FirebaseMessaging.getInstance().token.result
        waitFor("token registration") { AppHost.backend.fcmTokens.any { it.user.id == 42 } }
        val body = AppHost.backend.fcmTokens.last { it.user.id == 42 }.body
        assertEquals(token, body.get("token").asString)
        assertEquals(FirebaseInstallations.getInstance().id.result, body.get("installation_id").asString)
    }

    @Test
    fun theServiceIsDeclaredForTheMessagingEvent() {
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(service.packageName)
        val found = service.packageManager.queryIntentServices(event, 0).single()
        assertEquals(SafeWaveMessagingService::class.java.name, found.serviceInfo.name)
    }
}
