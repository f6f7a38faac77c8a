/*
 * Wraps an active SessionData as a ViewModelSessionState, with a compact toString that shows the
 * session.
 */
package app.webview

import app.session.ViewModelSessionState
import app.wrapper.safewave.data.model.SessionData

data class ActiveSessionState(val session: SessionData) : ViewModelSessionState() {
	override fun toString(): String = "Active(session=$session)"
}
