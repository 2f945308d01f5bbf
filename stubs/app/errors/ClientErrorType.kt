// Stand-in for the HyprMX SDK's ClientErrorType (the error kinds reported to its server).
package app.errors

enum class ClientErrorType { HYPRErrorTypeSDKInternalError }
