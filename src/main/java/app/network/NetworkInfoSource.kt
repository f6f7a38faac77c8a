/*
 * Wraps ConnectivityManager's callback registration in a cold Flow. Each collector registers its
 * own callback, and that callback is unregistered when the collection ends.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import network.SyncResult
import network.SyncSuccess

/**
 * Emits SyncSuccess each time the platform reports a network with the given capability
 * (a NetworkCapabilities.NET_CAPABILITY_* value) available, for as long as it is collected.
 */
class NetworkInfoSource(private val context: Context, private val capability: Int) {
    val flow: Flow<SyncResult> = callbackFlow {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // trySend never suspends, so it can be called from the platform's callback thread;
                // if the channel cannot take the value, the value is dropped.
                trySend(SyncSuccess)
            }
        }
        // Each onAvailable for a matching network emits, so two matching networks coming up give
        // two SyncSuccess values; losing a network emits nothing.
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(capability).build(),
            callback
        )
        // callbackFlow fails if its block returns without awaitClose; the unregister here keeps
        // the callback from outliving the collector.
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }
}
