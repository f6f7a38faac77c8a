/*
 * Runs one location lookup through MainViewModel and publishes the outcome on the view model's
 * mutable UI state as a LocationSuccess or a LocationError.
 */
package app.lambdas

import app.webview.LocationError
import app.webview.LocationSuccess
import app.wrapper.safewave.presentation.webview.MainViewModel

class LocationRefreshLambda(
	private val viewModel: MainViewModel,
) {
	// Posts the lookup's result to the location state; no location is an error.
	suspend operator fun invoke() {
		val location = viewModel.fetchCurrentLocation()
		viewModel._uiStateMutable.postValue(
			if (location != null) LocationSuccess(location) else LocationError("No se pudo obtener la ubicacion"),
		)
	}
}
