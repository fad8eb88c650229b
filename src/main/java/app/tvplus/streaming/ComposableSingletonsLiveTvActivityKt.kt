/*
 * Holds the Live TV composable content as lambdas stored in object properties, so each lambda is
 * built once when the object is first used and then reused. The root content is a chain: themedApp
 * applies TVplusTheme, which runs languageScopedContent inside ProvideAppLanguage, then
 * deviceScopedContent inside ProvideDeviceType, then rootSurface, whose surface shows IptvScreen.
 * The other properties are standalone pieces: button labels and list items.
 */
package app.tvplus.streaming

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults

import app.tvplus.streaming.ui.theme.TVplusTheme

/**
 * Shared composable lambdas used by the Live TV screen and its host activity.
 */
internal object ComposableSingletonsLiveTvActivityKt {

    /** Root content: theme, then app language, then device type, then the IPTV surface. */
    val themedApp: @Composable () -> Unit = {
        TVplusTheme(content = languageScopedContent)
    }

    /**
     * The lambda reads deviceScopedContent only when it runs. By then every property of the object
     * is set, so naming a property declared further down is allowed.
     */
    val languageScopedContent: @Composable () -> Unit = {
        ProvideAppLanguage(deviceScopedContent)
    }

    val deviceScopedContent: @Composable () -> Unit = {
        ProvideDeviceType(rootSurface)
    }

    /**
     * A full-screen, square-cornered surface with an opaque dark container colour sits behind the
     * whole IPTV screen.
     */
    val rootSurface: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RectangleShape,
            colors = SurfaceDefaults.colors(
                containerColor = Color(0xFF0A0A2A)
            ),
            content = iptvScreenContent
        )
    }

    /**
     * Declared with a BoxScope receiver because the TV Surface calls its content in that scope.
     */
    val iptvScreenContent: @Composable BoxScope.() -> Unit = {
        IptvScreen()
    }

    /**
     * Padding is applied to the text, so it sets the clickable area of whatever box hosts this
     * label.
     */
    val exitAppLabel: @Composable BoxScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_exit_app),
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
            color = Color.White,
            fontSize = 16.sp
        )
    }

    /** Faded app logo shown as a list header. */
    val logoHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp)
        ) {
            // The image is as tall as its 100dp box, and ContentScale.Fit keeps the logo's aspect
            // ratio inside that height. Alpha 0.5 draws it at half opacity.
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = "App Logo",
                modifier = Modifier
                    .height(100.dp)
                    .align(Alignment.Center),
                contentScale = ContentScale.Fit,
                alpha = 0.5f
            )
        }
    }

    val closeButtonLabel: @Composable BoxScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_close),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Renders the same as closeButtonLabel, but it is a separate lambda, so editing one leaves the
     * other unchanged.
     */
    val closeButtonLabelAlt: @Composable BoxScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_close),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * An 8dp spacer comes before the small gray note, which is placed as a lazy list item.
     */
    val favoritesNoteItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.live_tv_favorites_always_visible_note),
            color = Color.Gray,
            fontSize = 10.sp
        )
    }
}
