/*
 * Pairs a language tag with the name shown for it.
 */
package app.tvplus.streaming

data class AppLanguageOption(
    val tag: String,
    val displayName: String
)
