/*
 * Stores a chosen language tag in private shared preferences and applies it to the running
 * process: the default Locale, the resources of a context and of its application context, and
 * AppCompat's application locales. Activities call wrapContextWithSavedLanguage from
 * attachBaseContext and applySavedLanguage in onCreate. saveAndApply records a new choice and
 * applies it at once. The current tag is held in Compose state, so composables that read
 * currentLanguageTag recompose when it changes.
 */
package app.tvplus.streaming

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.mutableStateOf
import androidx.core.os.LocaleListCompat
import java.util.Locale

object AppLanguageStore {
    private const val PREFS_NAME = "tvplus_language_prefs"
    private const val KEY_LANGUAGE_TAG = "language_tag"
    private const val KEY_LANGUAGE_SELECTED = "language_selected"

    /**
     * Stays null until one of the three public apply or wrap methods sets it, and nothing here
     * sets it back to null.
     */
    private var currentLanguageTagState = mutableStateOf<String?>(null)
    val currentLanguageTag: String?
        get() = currentLanguageTagState.value

    val supportedLanguages = listOf(
        AppLanguageOption("en", "English"),
        AppLanguageOption("pt", "Portugues"),
        AppLanguageOption("es", "Espanol"),
        AppLanguageOption("fr", "Francais"),
        AppLanguageOption("ar", "Arabic")
    )

    fun hasLanguageSelection(context: Context): Boolean {
        return context.prefs().getBoolean(KEY_LANGUAGE_SELECTED, false)
    }

    fun getSelectedLanguageTag(context: Context): String? {
        return context.prefs().getString(KEY_LANGUAGE_TAG, null)
    }

    fun applySavedLanguage(context: Context) {
        val savedTag = getSelectedLanguageTag(context)
        // A missing or blank tag returns early and leaves the locale, the resources and
        // AppCompat's locales untouched.
        if (savedTag.isNullOrBlank()) return

        currentLanguageTagState.value = savedTag
        applyLocaleToContextResources(context, savedTag)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(savedTag))
    }

    fun wrapContextWithSavedLanguage(context: Context): Context {
        // Only a null tag returns the context unchanged. A stored tag yields a new configuration
        // context whose locale and layout direction follow it, for example right-to-left for "ar".
        val savedTag = getSelectedLanguageTag(context) ?: return context
        currentLanguageTagState.value = savedTag
        val locale = Locale.forLanguageTag(savedTag)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return context.createConfigurationContext(config)
    }

    fun saveAndApply(context: Context, languageTag: String) {
        // commit writes synchronously, so the tag and the selected flag are stored before the
        // locale changes below run.
        context.prefs()
            .edit()
            .putString(KEY_LANGUAGE_TAG, languageTag)
            .putBoolean(KEY_LANGUAGE_SELECTED, true)
            .commit()

        currentLanguageTagState.value = languageTag
        applyLocaleToContextResources(context, languageTag)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(languageTag))
    }

    private fun applyLocaleToContextResources(context: Context, languageTag: String) {
        val locale = Locale.forLanguageTag(languageTag)
        Locale.setDefault(locale)

        updateResourcesForLocale(context, locale)

        val appContext = context.applicationContext
        // This is an identity check: when the given context is the application context itself, its
        // resources are updated once, not twice.
        if (appContext !== context) {
            updateResourcesForLocale(appContext, locale)
        }
    }

    private fun updateResourcesForLocale(context: Context, locale: Locale) {
        val resources = context.resources
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        // updateConfiguration changes these Resources in place, while createConfigurationContext
        // returns a new context instead.
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    private fun Context.prefs() =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
