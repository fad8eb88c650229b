/*
 * Draws one clickable category row and reports the category through onClick. Three local category
 * ids get localized names and count as custom. Custom rows always show their real count, even
 * while server counts load. Each call also adds the 4 dp gap below its own row.
 */
package app.tvplus.streaming

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface

/**
 * One row of the category column: its name (the three local categories in the app's language) and
 * its series count, shown as "…" while the counts of server categories are still loading.
 */
@Composable
fun SeriesCategoryItem(
    category: SeriesCategory,
    isSelected: Boolean,
    isLoadingCounts: Boolean,
    onClick: (SeriesCategory) -> Unit
) {
    // Any id other than the three local ones shows the server's categoryName unchanged.
    val name = when (category.categoryId) {
        SeriesViewModel.RECENTLY_ADDED_CATEGORY_ID -> stringResource(R.string.series_category_recently_added)
        SeriesViewModel.RECENTLY_PLAYED_CATEGORY_ID -> stringResource(R.string.series_category_recently_played)
        SeriesViewModel.FAVORITES_CATEGORY_ID -> stringResource(R.string.series_category_favorites)
        else -> category.categoryName
    }
    val isCustom = category.categoryId == SeriesViewModel.RECENTLY_ADDED_CATEGORY_ID ||
        category.categoryId == SeriesViewModel.RECENTLY_PLAYED_CATEGORY_ID ||
        category.categoryId == SeriesViewModel.FAVORITES_CATEGORY_ID
    // The ellipsis appears only for a server category whose count is still 0 during loading. A
    // server row at 0 shows "…", a server row at 12 shows "12", and Favorites at 0 shows "0".
    val countText = if (isLoadingCounts && !isCustom && category.count == 0) "…" else category.count.toString()
    // The selected row is blue and other rows are dark slate, while the focus and press colors
    // replace both.
    Surface(
        onClick = { onClick(category) },
        modifier = Modifier.fillMaxWidth(),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (isSelected) Color(0xFF1565C0) else Color(0xFF263238),
            focusedContainerColor = Color(0xFF64B5F6),
            pressedContainerColor = Color(0xFF0D47A1)
        ),
        scale = ClickableSurfaceDefaults.scale(1.03f)
    ) {
        // The name takes all the width left after the count, so a long name is ellipsized and does
        // not push the count out of the row.
        Row(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = name,
                color = Color.White,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            Text(text = countText, color = Color(0xFFFFD54F), fontSize = 12.sp)
        }
    }
    Spacer(Modifier.height(4.dp))
}
