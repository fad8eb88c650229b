/*
 * Applies the chosen app language to a Compose subtree and provides helpers that start activities
 * from any Context. ProvideAppLanguage resolves a language tag and uses createLocalizedContext to
 * build a Context and a Configuration for that locale. It then provides them to its content as
 * LocalContext and LocalConfiguration. The localized Context comes from createConfigurationContext
 * and is not the Activity, so the activity-result registry owner and LocalActivity taken from the
 * original context are provided again. navigateToMainMenu and launchSecondaryActivity use
 * findHostActivity to unwrap ContextWrapper layers, and they add FLAG_ACTIVITY_NEW_TASK only when
 * no Activity is found.
 */
package app.tvplus.streaming

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

@Composable
fun ProvideAppLanguage(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // The tag held by AppLanguageStore is preferred, and getSelectedLanguageTag is the fallback.
    val appLanguageTag =
        AppLanguageStore.currentLanguageTag ?: AppLanguageStore.getSelectedLanguageTag(context)
    // The host Activity is resolved from the original context before it is replaced: LocalActivity
    // first, then a direct cast, then unwrapping.
    val hostActivity = LocalActivity.current ?: context as? Activity ?: context.findHostActivity()

    // With no tag, the content keeps the inherited locale unchanged.
    if (appLanguageTag.isNullOrBlank()) {
        content()
        return
    }

    val localizedContext = remember(context, appLanguageTag) {
        createLocalizedContext(context, appLanguageTag)
    }
    // The copy keeps the provided Configuration from sharing the localized resources' instance.
    val localizedConfiguration = remember(appLanguageTag, localizedContext) {
        Configuration(localizedContext.resources.configuration)
    }
    val hostRegistryOwner = remember(context) {
        (context as? ActivityResultRegistryOwner)
            ?: (context.findHostActivity() as? ActivityResultRegistryOwner)
    }
    val providedValues = buildList<ProvidedValue<*>> {
        add(LocalContext provides localizedContext)
        add(LocalConfiguration provides localizedConfiguration)
        if (hostRegistryOwner != null) {
            add(LocalActivityResultRegistryOwner provides hostRegistryOwner)
        }
        if (hostActivity is ComponentActivity) {
            add(LocalActivity provides hostActivity)
        }
    }

    CompositionLocalProvider(
        *providedValues.toTypedArray(),
        content = content
    )
}

private fun createLocalizedContext(baseContext: Context, languageTag: String): Context {
    val locale = Locale.forLanguageTag(languageTag)
    val configuration = Configuration(baseContext.resources.configuration)
    configuration.setLocale(locale)
    // Layout direction follows the locale, so a right-to-left tag such as "ar" flips the layout.
    configuration.setLayoutDirection(locale)
    return baseContext.createConfigurationContext(configuration)
}

fun Context.navigateToMainMenu() {
    val hostActivity = this as? Activity ?: findHostActivity()
    val launchContext = hostActivity ?: this
    val menuIntent = Intent(launchContext, MainActivity::class.java).apply {
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and removes the
        // activities above it.
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (hostActivity == null) {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
    launchContext.startActivity(menuIntent)
    // The caller is finished unless it is MainActivity itself, which the intent reuses.
    if (hostActivity != null && hostActivity !is MainActivity) {
        hostActivity.finish()
    }
}

fun Context.launchSecondaryActivity(target: Class<out Activity>) {
    val hostActivity = this as? Activity ?: findHostActivity()
    val launchContext = hostActivity ?: this
    val intent = Intent(launchContext, target).apply {
        if (hostActivity == null) {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
    launchContext.startActivity(intent)
}

fun Context.findHostActivity(): Activity? {
    var currentContext: Context? = this
    // Follows baseContext links and returns null at the first context that is not a
    // ContextWrapper.
    while (currentContext is ContextWrapper) {
        if (currentContext is Activity) return currentContext
        currentContext = currentContext.baseContext
    }
    return null
}
