package app.tvplus.streaming

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer

/**
 * Box content that draws the given program through EpgProgramItemContent.
 */
internal class EpgProgramListBoxContent(private val program: EpgListing) :
  Function3<BoxScope, Composer, Int, Unit> {
  override fun invoke(
    p1: BoxScope,
    p2: Composer,
    p3: Int,
  ) {
    with(p1) {
      EpgProgramItemContent(program)
    }
  }
}
