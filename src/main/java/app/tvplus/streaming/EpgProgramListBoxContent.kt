/*
 * Composable box content that draws the item content for one fixed EPG listing.
 */
package app.tvplus.streaming

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal class EpgProgramListBoxContent(private val program: EpgListing) {
  @Composable
  operator fun invoke(
    scope: BoxScope,
  ) {
    with(scope) {
      EpgProgramItemContent(program)
    }
  }
}
