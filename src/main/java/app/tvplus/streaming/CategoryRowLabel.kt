package app.tvplus.streaming

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Button content showing a category name and its channel count
class CategoryRowLabel(private val category: Category) {
    @androidx.compose.runtime.Composable
    fun Label() {
        // Shows the name with its count, for example "News (12)", in fixed black 10 sp text.
        androidx.compose.material3.Text(
            text = "${category.name} (${category.channelCount})",
            color = Color.Black,
            fontSize = 10.sp
        )
    }
}
