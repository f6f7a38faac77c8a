/*
 * On each call, returns the activity's view-model store for variant 0, or its default view-model
 * creation extras for any other variant.
 */
package app.webview

import app.wrapper.safewave.presentation.webview.MainActivity

class ActivityStoreProvider(
	private val activity: MainActivity,
	private val variant: Int,
) : () -> Any {
	override fun invoke(): Any = when (variant) {
		0 -> activity.viewModelStore
		else -> activity.defaultViewModelCreationExtras
	}
}
