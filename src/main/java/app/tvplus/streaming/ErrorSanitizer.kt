package app.tvplus.streaming

import android.util.Log

/**
 * Utility object to sanitize error messages and logs before exposing to users.
 * Credentials and server details should never be shown to end users or logged plainly.
 */
object ErrorSanitizer {
    /**
     * Converts technical error messages into user-friendly messages.
     * Never exposes credentials or server details to users.
     * 
     * @param errorMessage The raw error message from exception or API
     * @param tag Optional tag for debugging
     * @return A safe, user-facing error message
     */
    fun sanitizeForUI(errorMessage: String?, tag: String = "ErrorSanitizer"): String {
        // A null message returns the generic text without logging anything.
        if (errorMessage == null) return "An error occurred. Please try again."
        
        // Log the error for debugging, with credentials redacted
        Log.e(tag, "Full error: ${sanitizeUrl(errorMessage)}")
        
        // Branches are tested top to bottom and the first match wins, so order decides the result:
        // "HTTP 401" gets the connection message because "http" is checked before "401", and
        // "connect timed out" never reaches the timeout branch.
        return when {
            // Authentication errors
            errorMessage.contains("username", ignoreCase = true) ||
            errorMessage.contains("password", ignoreCase = true) ||
            errorMessage.contains("credential", ignoreCase = true) -> {
                "Failed to load app credentials. Please check your network and restart."
            }
            
            // Network/Connection errors
            errorMessage.contains("server", ignoreCase = true) ||
            errorMessage.contains("http", ignoreCase = true) ||
            errorMessage.contains("url", ignoreCase = true) ||
            errorMessage.contains("connect", ignoreCase = true) ||
            errorMessage.contains("host", ignoreCase = true) -> {
                "Connection failed. Please check your network and restart."
            }
            
            // Timeout errors
            errorMessage.contains("timeout", ignoreCase = true) ||
            errorMessage.contains("timed out", ignoreCase = true) -> {
                "Request timeout. Please check your internet and try again."
            }
            
            // 401/403 Authentication failed
            errorMessage.contains("401", ignoreCase = true) ||
            errorMessage.contains("403", ignoreCase = true) ||
            errorMessage.contains("unauthorized", ignoreCase = true) ||
            errorMessage.contains("forbidden", ignoreCase = true) -> {
                "Access denied. Please verify your account and restart."
            }
            
            // 404 Not found
            errorMessage.contains("404", ignoreCase = true) ||
            errorMessage.contains("not found", ignoreCase = true) -> {
                "Resource not found. Please try again later."
            }
            
            // 500 Server error
            errorMessage.contains("500", ignoreCase = true) ||
            errorMessage.contains("internal server", ignoreCase = true) -> {
                "Server error. Please try again later."
            }
            
            // Playback/Media errors
            errorMessage.contains("decoder", ignoreCase = true) ||
            errorMessage.contains("mediacodec", ignoreCase = true) ||
            errorMessage.contains("render", ignoreCase = true) -> {
                "Playback format is not supported on this device."
            }
            
            // JSON/Parse errors
            errorMessage.contains("parse", ignoreCase = true) ||
            errorMessage.contains("serial", ignoreCase = true) -> {
                "Data format error. Please restart the app."
            }
            
            // Missing data errors
            errorMessage.contains("empty", ignoreCase = true) ||
            errorMessage.contains("null", ignoreCase = true) ||
            errorMessage.contains("missing", ignoreCase = true) -> {
                "Missing required data. Please restart the app."
            }
            
            // Default safe message
            else -> "An error occurred. Please check your connection and restart."
        }
    }
    
    /**
     * Redacts credentials and 12-character hex path segments from a URL.
     * 
     * @param url The URL that may contain sensitive info
     * @return URL with sensitive data redacted
     */
    fun sanitizeUrl(url: String?): String {
        // Null yields a placeholder so log lines never show an empty URL.
        if (url == null) return "unknown"
        
        // Only username and password given as query parameters are masked;
        // "?username=a&password=b" becomes "?username=***&password=***". The hex rule matches
        // lowercase only and needs no segment end, so a longer hex segment keeps its tail after
        // the first 12 characters.
        return url
            .replace(Regex("([?&]username=)[^&]*"), "$1***")     // Redact username parameter
            .replace(Regex("([?&]password=)[^&]*"), "$1***")     // Redact password parameter
            .replace(Regex("(/[a-f0-9]{12})"), "/***")           // Redact 12-char hex path segments
    }
    
    /**
     * Creates a shortened error summary for UI feedback.
     * Useful for brief error messages in cards/toasts.
     */
    fun shortError(errorMessage: String?): String {
        // This also logs the redacted message under the default tag.
        val full = sanitizeForUI(errorMessage)
        // Output is capped at 60 characters: the 70-character credentials message becomes its
        // first 57 characters plus "...". The 60-character default message passes unchanged.
        return if (full.length > 60) full.take(57) + "..." else full
    }
}
