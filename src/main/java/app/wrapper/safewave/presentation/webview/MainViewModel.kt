/*
 * Holds session, location-result and permission state for MainActivity as LiveData. The
 * constructor reads the stored session and the current permission once. refreshLocation publishes
 * a permission or loading state, then starts LocationRefreshLambda in viewModelScope.
 * fetchCurrentLocation returns null instead of throwing.
 */
package app.wrapper.safewave.presentation.webview

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.lambdas.LocationRefreshLambda
import app.webview.ActiveSessionState
import app.webview.LocationLoadingState
import app.webview.LocationResult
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
    val authTokenStorage: AuthTokenStorage,
    val locationService: LocationService
) : ViewModel() {

    // --- Estado de Sesión ---
    val sessionState = MutableLiveData<Any>()


    val _uiStateMutable = MutableLiveData<LocationResult>()
    val uiState: LiveData<LocationResult> = _uiStateMutable


    val locationPermissionMutable = MutableLiveData<Boolean>()
    /**
     * This is the same object as locationPermissionMutable, so posting through either name updates
     * both.
     */
    val locationPermissionState: MutableLiveData<Boolean> = locationPermissionMutable

    init {
        // Inicialización de sesión
        val currentSession = authTokenStorage.getSession()

        // postValue delivers later on the main thread. ActiveSessionState wraps a non-null
        // session, and NoSessionState stands for none.
        sessionState.postValue(
            if (currentSession != null) ActiveSessionState(currentSession) else NoSessionState
        )

        // Inicialización de ubicación
        locationPermissionState.postValue(locationService.hasLocationPermission())
    }

    fun refreshLocation() {
        if (!locationService.hasLocationPermission()) {
            _uiStateMutable.postValue(LocationPermissionState)
            return
        }

        _uiStateMutable.postValue(LocationLoadingState)

        // Lanzamos la coroutina en viewModelScope
        viewModelScope.launch { LocationRefreshLambda(this@MainViewModel)() }
    }

    suspend fun fetchCurrentLocation(): LocationData? {
        return try {
            // Permission is checked again because it can be revoked after refreshLocation. Any
            // exception from getCurrentLocation also becomes null.
            if (!locationService.hasLocationPermission()) return null
            locationService.getCurrentLocation()
        } catch (e: Exception) {
            null
        }
    }

}
