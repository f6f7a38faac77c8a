/*
 * App-wide settings derived from one base URL: the web app and API paths are built from it, and
 * the allowed WebView origins are computed from those two paths.
 */
package app.wrapper.safewave.core

import java.net.URI

object Constants {
    const val DEBUG_MODE = false

    /**
     * Base of the web app, its API and the update feed. The system property app.base_url
     * points all three at another server, such as the backend stand-in on this machine.
     */
    val BASE_URL: String = System.getProperty("app.base_url") ?: "http://10.0.2.2/test/"

    val PWA_URL = BASE_URL + "public/"
    val API_BASE_URL = BASE_URL + "api/"

    /** Origins (scheme, host and port) that the WebView may open. */
    val ALLOWED_DOMAINS = listOf(PWA_URL, API_BASE_URL)
        .map { URI(it).let { uri -> "${uri.scheme}://${uri.authority}" } }
        .distinct()

    const val CUSTOM_USER_AGENT_SUFFIX = " WrapperApp/1.0.2"
}
