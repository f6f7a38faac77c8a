/*
 * There is one shared instance, so equality with it is identity.
 */
package app.webview

import app.session.ViewModelSessionState

/** Signed out: no session is stored. */
object NoSessionState : ViewModelSessionState() {
    override fun toString(): String = "LoggedOut"
}
