// The host's side of a run here (the start and the tests): installs the keystore stand-in and
// starts the backend stand-in once, pointing the app's base URL setting (safewave.base_url) at it,
// before any app class reads Constants.
package stubs

object AppHost {
    val backend: BackendStub by lazy {
        BackendStub().start().also { System.setProperty("safewave.base_url", it.baseUrl) }
    }

    fun start(): BackendStub {
        AndroidKeyStoreStub.install()
        return backend
    }
}
