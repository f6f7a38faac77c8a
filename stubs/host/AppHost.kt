// The host's side of a run here (the start and the tests): installs the keystore stand-in, starts
// the backend stand-in once, pointing the app's base URL setting (app.base_url) at it before any
// app class reads Constants, and gives the app a WorkManager. On a device WorkManager's start-up
// provider (declared in the manifest) initialises it; Robolectric starts no providers, so the host
// does, with work-testing's WorkManager (work runs when the test driver says its constraints are met).
package stubs

import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.RuntimeEnvironment

object AppHost {
    val backend: BackendStub by lazy {
        BackendStub().start().also { System.setProperty("app.base_url", it.baseUrl) }
    }

    fun start(): BackendStub {
        AndroidKeyStoreStub.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        return backend
    }
}
