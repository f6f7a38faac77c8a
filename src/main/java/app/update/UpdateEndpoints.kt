/*
 * Holds the update-check URL, built from the API base when the object is first initialized.
 */
package app.update

import app.wrapper.safewave.core.Constants

object UpdateEndpoints {
    /** The release feed, under the same base URL as the web app and the API. */
    val CHECK_URL = Constants.API_BASE_URL + "update/latest"
}
