/*
 * Offers a newer build once per visit to the screen. A check runs when the composable enters, and
 * the dialog appears only if that check returned an update. The dialog's state lives in remembered
 * MutableStates, which downloadAndInstallUpdate receives and writes from a coroutine to drive the
 * progress bar, the error text and visibility. While isDownloading is true both buttons are
 * disabled and outside dismissal is ignored, so the dialog stays open.
 */
package app.tvplus.streaming

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch

/**
 * Checks the backend once for a newer build and, when there is one, offers it in a dialog that
 * downloads with progress and hands the APK to the installer ([downloadAndInstallUpdate]).
 */
@Composable
fun SelfUpdateDialog() {
    // downloadAndInstallUpdate needs the activity, so without one nothing is shown and no check
    // runs.
    val activity = LocalActivity.current ?: return
    val context = LocalContext.current
    // One HTTP client per composition, shared by the check and the download.
    val client = remember { NetworkModule.provideHttpClient() }
    val scope = rememberCoroutineScope()
    val updateInfo = remember { mutableStateOf<UpdateAvailableResult?>(null) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    val isDownloading = remember { mutableStateOf(false) }
    val downloadProgress = remember { mutableStateOf<Float?>(null) }
    val downloadError = remember { mutableStateOf<String?>(null) }

    // It is closed when the composable leaves, which is also when coroutines launched from scope
    // are cancelled.
    DisposableEffect(client) { onDispose { client.close() } }
    // With Unit as the key, the check runs once per entry into composition and not on
    // recomposition.
    LaunchedEffect(Unit) {
        updateInfo.value = SelfHostedUpdateChecker.checkForUpdate(context, client)
        // A null result means no update, and the dialog stays hidden.
        showUpdateDialog.value = updateInfo.value != null
    }

    // Both early returns come after every remember and effect, so the order of remembered state is
    // the same on each composition.
    val update = updateInfo.value ?: return
    // Later only hides the dialog, and updateInfo stays set.
    if (!showUpdateDialog.value) return
    AlertDialog(
        onDismissRequest = { if (!isDownloading.value) showUpdateDialog.value = false },
        title = { Text(stringResource(R.string.self_update_title)) },
        text = {
            Column {
                Text(stringResource(R.string.self_update_message, update.info.versionName))
                if (update.info.releaseNotes.isNotBlank()) Text(update.info.releaseNotes)
                if (isDownloading.value) {
                    // Until the first progress value arrives, the bar and the percentage show 0.
                    val progress = downloadProgress.value ?: 0f
                    // progress is a fraction, so 0.42 shows as 42.
                    Text(stringResource(R.string.self_update_downloading, (progress * 100).toInt()))
                    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                }
                downloadError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !isDownloading.value,
                onClick = {
                    isDownloading.value = true
                    downloadError.value = null
                    scope.launch {
                        // It runs in the composition's scope, so leaving the screen cancels the
                        // download coroutine.
                        downloadAndInstallUpdate(
                            activity, client, update, downloadProgress, isDownloading, showUpdateDialog, downloadError
                        )
                    }
                }
            ) { Text(stringResource(R.string.self_update_install)) }
        },
        dismissButton = {
            TextButton(enabled = !isDownloading.value, onClick = { showUpdateDialog.value = false }) {
                Text(stringResource(R.string.self_update_later))
            }
        }
    )
}
