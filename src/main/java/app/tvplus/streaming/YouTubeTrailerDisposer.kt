/*
 * When the Compose effect is disposed, stops and then destroys the WebView held in the shared
 * reference.
 */
package app.tvplus.streaming

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

class YouTubeTrailerDisposer(
    private val webViewRef: Ref.ObjectRef<WebView?>,
) : DisposableEffectResult {
  override fun dispose() {
    webViewRef.element?.stopLoading()
    webViewRef.element?.destroy()
    // Clearing it makes a repeated disposal a no-op.
    webViewRef.element = null
  }
}
