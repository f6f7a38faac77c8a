/*
 * Immutable value holding one app release's version details, update requirements, download
 * location and changelog.
 */
package app.wrapper.safewave.update

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val isStable: Boolean,
    val forceUpdate: Boolean,
    val minSupportedCode: Int,
    val downloadUrl: String,
    val changelog: String
)
