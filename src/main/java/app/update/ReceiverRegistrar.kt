/*
 * Registers broadcast receivers with Context.RECEIVER_EXPORTED so that broadcasts from outside the
 * app reach them; the InlinedApi suppression covers that constant.
 */
package app.update

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

object ReceiverRegistrar {
    /** API 33+: the download-complete broadcast comes from the system, so the receiver is exported. */
    @SuppressLint("InlinedApi")
    fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    }
}
