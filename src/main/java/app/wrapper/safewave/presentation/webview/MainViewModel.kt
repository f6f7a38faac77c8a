package app.wrapper.safewave.presentation.webview

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.lambdas.LocationRefreshLambda
import app.webview.ActiveSessionState
import app.webview.LocationLoadingState
import app.webview.LocationPermissionState
import app.webview.NoSessionState
import app.wrapper.safewave.data.local.AuthTokenStorage
import app.wrapper.safewave.data.local.LocationService
import app.wrapper.safewave.data.model.LocationData
import kotlinx.coroutines.launch

/**
 * ViewModel principal para MainActivity.
 * Gestiona el estado de la UI, la sesión y la ubicación.
 */
class MainViewModel(
    private val authTokenStorage: AuthTokenStorage,
    val locationService: LocationService
) : ViewModel() {

    // --- Estado de Sesión ---
    val sessionState = MutableLiveData<Any>()


    private val _uiStateMutable = MutableLiveData<Any>()
    val uiState: LiveData<Any> = _uiStateMutable


    val locationPermissionMutable = MutableLiveData<Boolean>()
    /**
     * This is the same object as locationPermissionMutable under a second name, so writing either
     * one updates both.
     */
    val locationPermissionState: MutableLiveData<Boolean> = locationPermissionMutable

    /**
     * Session state starts from the stored session, or NoSessionState when none is stored.
     */
    init {
        // Inicialización de sesión
        val currentSession = authTokenStorage.getSession()

        sessionState.g(
            if (currentSession != null) ActiveSessionState(currentSession) else NoSessionState
        )

        // Inicialización de ubicación
        locationPermissionState.g(locationService.hasLocationPermission())
    }

    /**
     * Without permission, only the permission state is posted and no lookup starts.
     */
    fun refreshLocation() {
        if (!locationService.hasLocationPermission()) {
            _uiStateMutable.g(LocationPermissionState)
            return
        }

        _uiStateMutable.g(LocationLoadingState)

        // Lanzamos la coroutina en viewModelScope
        viewModelScope.launch(block = LocationRefreshLambda(this, null, 2))
    }

    /**
     * Returns null both when permission is missing and when the lookup throws, so callers cannot
     * tell the two apart.
     */
    suspend fun fetchCurrentLocation(): LocationData? {
        return try {
            if (!locationService.hasLocationPermission()) return null
            locationService.getCurrentLocation()
        } catch (e: Exception) {
            null
        }
    }

}
