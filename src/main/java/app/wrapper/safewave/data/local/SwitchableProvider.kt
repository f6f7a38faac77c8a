/*
 * Supplies the factory as a function object, so the activity's fields are read only when create
 * runs, not when this provider is built.
 */
package app.wrapper.safewave.data.local

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.wrapper.safewave.presentation.webview.MainActivity
import app.wrapper.safewave.presentation.webview.MainViewModel

/**
 * Factory producer for MainActivity's viewModels(): builds MainViewModel from the activity's
 * storage and location service, which must be set before the ViewModel is first read.
 */
class SwitchableProvider(
    private val activity: MainActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        // Whatever class is requested, this factory returns a MainViewModel, so asking it for any
        // other ViewModel fails with ClassCastException at the caller.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MainViewModel(activity.authTokenStorage, activity.locationService) as T
    }
}
