/*
 * Observes the view model's location state for one request and forwards the first final outcome to
 * the page. A success sends the location as JSON with mode 1, while an error or denied permission
 * sends a message with mode 6. Each of these three cases detaches the observer and sets answered.
 * Any other state is only logged, so the observer keeps waiting.
 */
package app.webview

import androidx.lifecycle.Observer
import app.wrapper.safewave.core.FileLogger
import app.wrapper.safewave.presentation.webview.WebAppInterface

class LocationStateObserver(
	private val webAppInterface: WebAppInterface,
) : Observer<LocationResult> {
	/** Set once a final state has reached the page; the request's timeout then stays silent. */
	var answered = false

	override fun onChanged(state: LocationResult) {
		when (state) {
			is LocationSuccess -> {
				val location = state.location
				val json = location.toJson()
				FileLogger.i(webAppInterface.tag, "requestLocation() - Ubicacion obtenida")
				webAppInterface.activity.runOnUiThread(
					JsEvaluationTask(json, webAppInterface.activity, 1),
				)
				// Detaching here keeps later state changes from reaching the page for a request
				// that has already been answered.
				webAppInterface.viewModel.uiState.removeObserver(this)
				answered = true
			}

			is LocationError -> {
				val error = state.message
				FileLogger.e(webAppInterface.tag, "requestLocation() - Error: $error")
				webAppInterface.activity.runOnUiThread(
					JsEvaluationTask(error, webAppInterface.activity, 6),
				)
				webAppInterface.viewModel.uiState.removeObserver(this)
				answered = true
			}

			is LocationPermissionState -> {
				FileLogger.w(webAppInterface.tag, "requestLocation() - Permisos denegados")
				webAppInterface.activity.runOnUiThread(
					JsEvaluationTask("Permisos de ubicacion denegados", webAppInterface.activity, 6),
				)
				webAppInterface.viewModel.uiState.removeObserver(this)
				answered = true
			}

			else -> {
				FileLogger.d(webAppInterface.tag, "requestLocation() - Estado: Loading")
			}
		}
	}
}
