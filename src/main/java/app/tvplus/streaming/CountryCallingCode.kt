package app.tvplus.streaming

/** Country entry for phone dial-code selection. */
data class CountryCallingCode(
    val isoCode: String,
    val countryName: String,
    val dialCode: String,
) {
    /** Country name, ISO code in parentheses, then the dial code. */
    val displayLabel: String get() = "$countryName ($isoCode) $dialCode"
}
