/*
 * Carries a validation outcome: the single Valid object, or Invalid with a reason, which
 * getErrorOrNull returns.
 */
package app.wrapper.safewave.core

/**
 * Validation result for input validation
 */
sealed class ValidationResult {
    object Valid : ValidationResult()
    data class Invalid(val reason: String) : ValidationResult()

    fun isValid(): Boolean = this is Valid
    fun getErrorOrNull(): String? = if (this is Invalid) this.reason else null
}
