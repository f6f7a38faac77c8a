package app.wrapper.safewave.core

/** The app.webview classes log through this name; it is the same logger. */
typealias FileLogger = SecureLogger
