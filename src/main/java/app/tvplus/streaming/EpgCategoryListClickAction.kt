/*
 * Zero-argument callback that hands one fixed category to a click handler.
 */
package app.tvplus.streaming

internal class EpgCategoryListClickAction(private val onCategoryClick: (IptvCategory) -> Unit, private val category: IptvCategory) :
  Function0<Unit> {
  override fun invoke() {
    onCategoryClick(category)
  }
}
