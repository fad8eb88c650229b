/*
 * Downloads an update APK while writing progress fractions into shared state, then either closes
 * the update dialog and starts installation or stores a localized failure message.
 */
package app.tvplus.streaming

import android.app.Activity
import androidx.compose.runtime.MutableState
import io.ktor.client.HttpClient

suspend fun downloadAndInstallUpdate(context: Activity, client: HttpClient, updateInfo: UpdateAvailableResult, downloadProgress: MutableState<Float?>, isDownloading: MutableState<Boolean>, showUpdateDialog: MutableState<Boolean>, downloadError: MutableState<String?>) {
    val apkFile = SelfHostedUpdateChecker.downloadApk(context, client, updateInfo.info.apkUrl) { fraction ->
        downloadProgress.value = fraction
    }
    // The download has finished either way, so the busy flag clears before the code branches on
    // the result.
    isDownloading.value = false
    if (apkFile != null) {
        showUpdateDialog.value = false
        SelfHostedUpdateChecker.installApk(context, apkFile)
        return
    }
    downloadError.value = context.getString(R.string.self_update_download_failed)
}
