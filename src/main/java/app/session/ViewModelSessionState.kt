package app.session

/** Session states held by MainViewModel.sessionState. */
abstract class ViewModelSessionState
