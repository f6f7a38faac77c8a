/*
 * Builds the three notification channels under the ids that SafeWaveMessagingService defines, then
 * adjusts them step by step. The constructors set an initial name and importance, and the apply
 * functions overwrite the name and importance or switch vibration, badge and lights. Nothing here
 * registers a channel with NotificationManager, so these settings only take effect once a caller
 * submits the channel.
 */
package channels

import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Color
import app.wrapper.safewave.fcm.SafeWaveMessagingService

/**
 * The steps SafeWaveMessagingService builds its three notification channels from.
 */
object ChannelHelper {

    /** Marks the start of one channel's steps; the channels share no set-up. */
    fun beginChannels() {
    }

    fun newAlertChannel() =
        NotificationChannel(SafeWaveMessagingService.CHANNEL_ALERTS, "Alertas", NotificationManager.IMPORTANCE_HIGH)

    fun newMessageChannel() =
        NotificationChannel(SafeWaveMessagingService.CHANNEL_MESSAGES, "Mensajes", NotificationManager.IMPORTANCE_HIGH)

    fun newSystemChannel() =
        NotificationChannel(SafeWaveMessagingService.CHANNEL_SYSTEM, "Sistema", NotificationManager.IMPORTANCE_DEFAULT)

    /**
     * Replaces the constructor's name, so this is the name shown in system settings once applied.
     */
    fun applyAlertName(channel: NotificationChannel) {
        channel.name = "Avisos de Proximidad + Emergencias"
    }

    fun applyMessageName(channel: NotificationChannel) {
        channel.name = "Mensajes de chat"
    }

    fun applySystemName(channel: NotificationChannel) {
        channel.name = "Notificaciones del sistema"
    }

    fun applyAlertImportance(channel: NotificationChannel) {
        channel.importance = NotificationManager.IMPORTANCE_HIGH
    }

    fun applySystemImportance(channel: NotificationChannel) {
        channel.importance = NotificationManager.IMPORTANCE_DEFAULT
    }

    /**
     * Vibration, lights and badge have to be set before the channel is submitted; after that, the
     * user's choices for an existing channel take precedence.
     */
    fun applyVibrationFlag(channel: NotificationChannel) {
        channel.enableVibration(true)
    }

    fun applyBadge(channel: NotificationChannel) {
        channel.setShowBadge(true)
    }

    /**
     * Hides the launcher badge, unlike applyBadge.
     */
    fun applySystemBadge(channel: NotificationChannel) {
        channel.setShowBadge(false)
    }

    fun applyLights(channel: NotificationChannel) {
        channel.enableLights(true)
    }

    fun applyMessageLights(channel: NotificationChannel) {
        // The color is used only when lights are enabled, which applyLights does, not this step;
        // parseColor throws IllegalArgumentException for a malformed string.
        channel.lightColor = Color.parseColor("#5570F8")
    }
}
