/*
 * Authorization outcomes, including a pending LOADING state and a connection-failure state.
 */
package app.tvplus.streaming

enum class AuthStatus {
    LOADING,
    AUTHORIZED,
    UNAUTHORIZED,
    CONNECTION_ERROR
}
