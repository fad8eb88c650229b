/*
 * Binds one category to its selection callback as a no-argument click handler.
 */
package app.tvplus.streaming

internal class CategoryClick(
    private val onCategorySelected: (IptvCategory) -> Unit,
    private val category: IptvCategory,
) : () -> Unit {
    override fun invoke() {
        onCategorySelected(category)
    }
}
