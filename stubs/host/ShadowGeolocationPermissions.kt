// Stand-in for the WebView's geolocation permission store, which Robolectric (the device here)
// lacks: GeolocationPermissions.getInstance() needs a WebView provider. The store's base class
// keeps no grants, as the app only clears them; registered in robolectric.properties.
package stubs

import android.webkit.GeolocationPermissions
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Hands out one lazily built base-class store rather than the WebView provider's.
 */
@Implements(GeolocationPermissions::class)
class ShadowGeolocationPermissions {
    companion object {
        private val shared by lazy { GeolocationPermissions() }

        @Implementation
        @JvmStatic
        fun getInstance(): GeolocationPermissions = shared
    }
}
