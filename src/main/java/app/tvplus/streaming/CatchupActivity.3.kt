package app.tvplus.streaming

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon

private fun isLoading(state: MutableState<Boolean>): Boolean { return state.value; }
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value; return Unit; }
private fun getLoadingMessage(state: MutableState<String>): String { return state.value; }
private fun getSearchQuery(state: MutableState<String>): String { return state.value; }
private fun isSearchFocused(state: MutableState<Boolean>): Boolean { return state.value; }
private fun setSearchFocused(state: MutableState<Boolean>, value: Boolean) { state.value = value; return Unit; }
private fun isRefreshing(state: MutableState<Boolean>): Boolean { return state.value; }
private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) { state.value = value; return Unit; }
private fun onSearchQueryChange(state: MutableState<String>, it: String) { setSearchQuery(state, it); return Unit; }
private fun onSearchFocusChange(state: MutableState<Boolean>, it: Boolean) { setSearchFocused(state, it); return Unit; }

// Starts the player with the first candidate URL; the full candidate list is passed on as fallbacks.
private fun playCatchup(model: CatchupViewModel, context: Context, activity: Activity?, channel: IptvChannel, program: CatchupProgram) {
    val candidateUrls = model.buildCatchupUrlCandidates(channel, program)
    val intent = Intent(context, PlayerActivity::class.java).apply {
        // firstOrNull is null only when no candidates were built; the single URL from
        // buildCatchupUrl then keeps "movie_url" from being null.
        putExtra("movie_url", candidateUrls.firstOrNull() ?: model.buildCatchupUrl(channel, program))
        // The extra needs an ArrayList, so the list is copied. It still holds the first URL, and
        // on the fallback path it goes out empty.
        putStringArrayListExtra("catchup_url_candidates", ArrayList(candidateUrls))
        // The title joins channel and program with a bullet, e.g. "News 24 • Evening Bulletin".
        putExtra("movie_title", "${channel.name} • ${program.title}")
        putExtra("media_type", "catchup")
        putExtra("info_episode_title", program.title)
        val progDesc = program.description
        // Programs without a description get a fixed plot text instead of null.
        putExtra("info_plot", progDesc ?: "Catch-up playback")
        putExtra("info_release_date", program.formattedTimeRange)
    }
    (activity ?: context).startActivity(intent)
}

private fun getDialogContent(state: MutableState<Triple<String, String, String>?>): Triple<String, String, String>? { return state.value; }
/**
 * A null Triple means no dialog is shown, so dismissing just clears the content.
 */
private fun dismissDialog(state: MutableState<Triple<String, String, String>?>) { setDialogContent(state, null); return Unit; }

@Composable
private fun CatchupLoadingScreen(firstMessage: String?, secondMessage: String?) {
    // Phones and tablets use the smaller sizes
    val isPortrait = isPhone() || isTablet()

    // Each size below has two values, and the first one applies when isPortrait is true.
    val logoSize = if (isPortrait) 72.dp else 90.dp
    val iconSize = if (isPortrait) 30.dp else 40.dp
    val titleSize = if (isPortrait) 16.sp else 18.sp
    val messageSize = if (isPortrait) 10.sp else 11.sp
    val logoSp = if (isPortrait) 22.dp else 30.dp
    val progressMsgSp = if (isPortrait) 12.dp else 14.dp
    val messageSpacerH = if (isPortrait) 14.dp else 16.dp
    val msgInnerPad = if (isPortrait) 24.dp else 32.dp

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AppBackground(modifier = Modifier.fillMaxSize())
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // The logo is drawn at 0.8 alpha so it sits softer over the background.
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = stringResource(R.string.common_logo_cd),
                modifier = Modifier.height(logoSize),
                alpha = 0.8f
            )
            Spacer(modifier = Modifier.height(logoSp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Update, null, modifier = Modifier.size(iconSize), tint = Color.White)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.catch_up_title), fontSize = titleSize, color = Color.White)
            }
            Spacer(modifier = Modifier.height(progressMsgSp))
            CircularProgressIndicator(color = Color.White)
            Spacer(modifier = Modifier.height(messageSpacerH))
            // Each message line is drawn only when it is non-null. The 4.dp gap follows the first
            // message only, so a lone second message sits right under the spacer.
            if (firstMessage != null) {
                Text(firstMessage, color = Color.White.copy(alpha = 0.5f), fontSize = messageSize, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = msgInnerPad))
                Spacer(Modifier.height(4.dp))
            }
            if (secondMessage != null) {
                // The second message uses a higher alpha (0.7 against 0.5), so it stands out more
                // than the first.
                Text(secondMessage, color = Color.White.copy(alpha = 0.7f), fontSize = messageSize, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = msgInnerPad))
            }
        }
    }
}
