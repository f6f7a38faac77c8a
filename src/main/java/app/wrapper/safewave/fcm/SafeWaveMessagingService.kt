/*
 * Turns each incoming FCM push into a system notification, and re-registers with the backend when
 * Firebase rotates the token. onMessageReceived resolves the title and body, creates the three
 * channels, then dispatches on the data payload's type to one of four show functions. All four
 * funnel into buildAndShow with their own channel, accent colour and priority. buildAndShow builds
 * a tap intent to MainActivity that carries every data entry as an extra, and posts the
 * notification; chat messages also get a group summary.
 */
package app.wrapper.safewave.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import app.wrapper.safewave.R
import app.wrapper.safewave.core.SecureLogger
import app.wrapper.safewave.presentation.webview.MainActivity
import channels.ChannelHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * SafeWaveMessagingService
 *
 * Recibe los mensajes FCM que llegan a [onMessageReceived] y muestra
 * la notificación correspondiente según el campo `type` del `data` payload.
 *
 * Canales de notificación creados:
 *  - safewave_alerts  → Avisos de Proximidad + Emergencias
 *  - safewave_messages → Mensajes de chat
 *  - safewave_system  → Notificaciones del sistema
 */
class SafeWaveMessagingService : FirebaseMessagingService() {

    private val tag = "FCM"
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        // The show functions post to these ids; alerts and panics share CHANNEL_ALERTS.
        const val CHANNEL_ALERTS = "safewave_alerts"
        const val CHANNEL_MESSAGES = "safewave_messages"
        const val CHANNEL_SYSTEM = "safewave_system"
    }

    // ── Construcción unificada de notificación ─────────────────────────────
    private fun buildAndShow(
        channelId: String,
        title: String,
        body: String,
        data: Map<String, String>,
        color: Int,
        priority: Int,
        group: String? = null
    ) {
        // Each data payload entry is copied as a string extra, so MainActivity can read fields
        // such as type or open_chat_node_id. CLEAR_TOP with SINGLE_TOP brings an existing
        // MainActivity to the top instead of stacking a new one.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            data.forEach { (k, v) -> putExtra(k, v) }
        }
        // The request code is the current time in milliseconds truncated to Int, so successive
        // pushes normally get separate PendingIntents, each with its own extras. FLAG_IMMUTABLE is
        // required from Android 12 on.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // BigTextStyle lets a long body expand beyond the single collapsed line.
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.icon_app)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(priority)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setColor(color)

        val manager =
            getSystemService(
                NotificationManager::class.java
            )

        // A grouped message posts its child under a time-based id, then a summary whose id is
        // group.hashCode(). For group chat_node_42 that summary id is the same on every message,
        // so the summary is replaced while the children accumulate.
        if (group != null) {
            builder.setGroup(group)
            manager.notify(System.currentTimeMillis().toInt(), builder.build())
            // Resumen agrupado
            val summary = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.icon_app)
                .setColor(color)
                .setGroup(group)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
            manager.notify(group.hashCode(), summary)
        } else {
            // Ungrouped pushes also use a time-based id, so each one appears as a separate entry.
            manager.notify(System.currentTimeMillis().toInt(), builder.build())
        }
    }

    /**
     * Configures the alert, message and system channels in that order, calling beginChannels
     * before each one, and registers all three in a single call. Android keeps the user's settings
     * on a channel that already exists, so repeating this on every push does not reset them.
     */
    private fun createNotificationChannels() {
        val manager =
            getSystemService(
                NotificationManager::class.java
            )

        ChannelHelper.beginChannels()
        val alertChannel = ChannelHelper.newAlertChannel()
        ChannelHelper.applyAlertName(alertChannel)
        ChannelHelper.applyAlertImportance(alertChannel)
        // No initial delay, buzz 300 ms, pause 200 ms, buzz 300 ms.
        alertChannel.vibrationPattern = longArrayOf(0, 300, 200, 300)
        ChannelHelper.applyVibrationFlag(alertChannel)
        ChannelHelper.applyBadge(alertChannel)
        ChannelHelper.applyLights(alertChannel)
        // Alerts play the default notification sound with notification-event usage.
        alertChannel.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build()
        )

        ChannelHelper.beginChannels()
        val messageChannel = ChannelHelper.newMessageChannel()
        ChannelHelper.applyMessageName(messageChannel)
        ChannelHelper.applyAlertImportance(messageChannel)
        // A single 150 ms buzz with no initial delay.
        messageChannel.vibrationPattern = longArrayOf(0, 150)
        ChannelHelper.applyVibrationFlag(messageChannel)
        ChannelHelper.applyMessageLights(messageChannel)
        ChannelHelper.applyLights(messageChannel)

        ChannelHelper.beginChannels()
        val systemChannel = ChannelHelper.newSystemChannel()
        ChannelHelper.applySystemName(systemChannel)
        ChannelHelper.applySystemImportance(systemChannel)
        ChannelHelper.applySystemBadge(systemChannel)

        manager.createNotificationChannels(listOf(alertChannel, messageChannel, systemChannel))
    }

    // ── Mostrar notificaciones según tipo ──────────────────────────────────

    private fun showAlertNotification(title: String, body: String, data: Map<String, String>) {
        // Only the alert_nearby type swaps in a fixed title; plain alert and unknown types keep
        // the resolved title.
        val displayTitle = if (data["type"] == "alert_nearby") "⚠️ Alerta cercana" else title
        buildAndShow(
            CHANNEL_ALERTS, displayTitle, body, data,
            Color.parseColor("#F59E0B"), NotificationCompat.PRIORITY_HIGH
        )
    }

    private fun showMessageNotification(title: String, body: String, data: Map<String, String>) {
        val chatNodeId = data["open_chat_node_id"]
        // Messages that carry open_chat_node_id are grouped per chat node, so id 42 gives group
        // chat_node_42. Messages without it post ungrouped.
        val group = if (chatNodeId != null) "chat_node_$chatNodeId" else null
        buildAndShow(
            CHANNEL_MESSAGES, title, body, data,
            Color.parseColor("#5570F8"), NotificationCompat.PRIORITY_HIGH, group = group
        )
    }

    private fun showPanicNotification(title: String, body: String, data: Map<String, String>) {
        // Only panic_nearby swaps in the fixed title; both panic types post at maximum priority on
        // the alerts channel.
        val displayTitle = if (data["type"] == "panic_nearby") "🆘 Emergencia cercana" else title
        buildAndShow(
            CHANNEL_ALERTS, displayTitle, body, data,
            Color.parseColor("#DC3545"), NotificationCompat.PRIORITY_MAX
        )
    }

    private fun showSystemNotification(title: String, body: String, data: Map<String, String>) {
        buildAndShow(
            CHANNEL_SYSTEM, title, body, data,
            Color.parseColor("#6B7280"), NotificationCompat.PRIORITY_DEFAULT
        )
    }

    // ── Ciclo de vida ─────────────────────────────────────────────────────

    override fun onDestroy() {
        // Cancels serviceScope before teardown, so coroutines launched in it do not outlive the
        // service.
        serviceScope.cancel()
        super.onDestroy()
    }

    // ── Callback principal ────────────────────────────────────────────────

    override fun onMessageReceived(message: RemoteMessage) {
        // The title falls back from the notification block to data title, then to SafeWave; a
        // data-only push with no title shows SafeWave. The body falls back to data body, then to
        // an empty string.
        val rawData: Map<String, String> = message.data
        val notification = message.notification
        val title = notification?.title
            ?: rawData["title"] ?: "SafeWave"
        val body = notification?.body
            ?: rawData["body"] ?: ""

        val msgType = rawData["type"]
        SecureLogger.i(tag, "Push recibida — tipo: ${msgType ?: "desconocido"}")

        // Crear canales si aún no existen (e.g. instalación nueva)
        createNotificationChannels()

        // A missing or unrecognised type falls through to the alert notification, so every push is
        // shown.
        when (rawData["type"]) {
            "alert" -> showAlertNotification(title, body, rawData)
            "alert_nearby" -> showAlertNotification(title, body, rawData)
            "message" -> showMessageNotification(title, body, rawData)
            "panic" -> showPanicNotification(title, body, rawData)
            "panic_nearby" -> showPanicNotification(title, body, rawData)
            "system" -> showSystemNotification(title, body, rawData)
            else -> showAlertNotification(title, body, rawData)
        }
    }

    /**
     * FCM rotó el token.
     * Delegamos en [FcmRegistrar] para re-registrar en el backend.
     */
    override fun onNewToken(token: String) {
        SecureLogger.i(tag, "Token FCM renovado — re-registrando en backend")
        // register takes no argument and fetches the current token itself, so the token passed in
        // here is not forwarded.
        FcmRegistrar.register()
    }
}
