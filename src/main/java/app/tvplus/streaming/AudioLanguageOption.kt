/*
 * Audio track choice pairing a nullable language code with a display name.
 */
package app.tvplus.streaming

data class AudioLanguageOption(
    val languageCode: String?,
    val displayName: String
)
