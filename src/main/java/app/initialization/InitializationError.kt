/*
 * Closed set of initialization error kinds; UnknownError exposes its description.
 */
package app.initialization

sealed class InitializationError {
    class UnknownError(val description: String) : InitializationError()
    class MessageError(message: String) : InitializationError()

}
