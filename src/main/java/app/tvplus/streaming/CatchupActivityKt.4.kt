package app.tvplus.streaming

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import coil.compose.AsyncImage

@Composable
private fun CatchupColumn(
    modifier: Modifier = Modifier,
    title: String,
    content: @Composable () -> Unit
) {
    // The compact sizes below apply when either isPhone() or isTablet() is true. Otherwise the
    // larger sizes are used.
    val isTabletDevice = isPhone() || isTablet()
    val cornerRadius = if (isTabletDevice) 10.dp else 12.dp
    val contentPadding = if (isTabletDevice) 10.dp else 12.dp
    val titleFontSize = if (isTabletDevice) 12.sp else 14.sp
    val titleBottomPadding = if (isTabletDevice) 10.dp else 12.dp

    // Background is applied before padding, so the tint and rounded shape also cover the padded
    // margin around the title and content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(
                color = Color.Black.copy(alpha = 0.18f),
                shape = RoundedCornerShape(cornerRadius)
            )
            .padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = Color.White,
            fontSize = titleFontSize,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = titleBottomPadding),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // fillMaxSize here fills only the space left under the title, so content is laid out from
        // the top-start of that area.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}

@Composable
private fun CatchupSelectableItem(
    title: String,
    subtitle: String,
    leadingImageUrl: String? = null,
    selected: Boolean,
    onClick: () -> Unit
) {
    val isTabletDevice = isPhone() || isTablet()
    val cardCorner = if (isTabletDevice) 7.dp else 8.dp
    val contentPadding = if (isTabletDevice) 10.dp else 12.dp
    val titleFontSize = if (isTabletDevice) 11.sp else 12.sp
    val subtitleFontSize = if (isTabletDevice) 9.sp else 10.sp
    val itemHeight = if (isTabletDevice) 44.dp else 56.dp
    val leadingImageSize = if (isTabletDevice) 24.dp else 30.dp
    val leadingImageSpacing = if (isTabletDevice) 8.dp else 12.dp
    val titleToSubtitleSpacing = if (isTabletDevice) 3.dp else 4.dp

    // A selected item keeps a dark gray fill and gray border even when not focused. Focus switches
    // it to the white border.
    Surface(
        onClick = onClick,
        // Touch devices report taps through pointer input; on TV the surface click handles selection.
        modifier = Modifier.pointerInput(Unit) {
            if (isTabletDevice) {
                detectTapGestures(onTap = { onClick() })
            }
        },
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(cardCorner)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Color.DarkGray else Color.Transparent,
            focusedContainerColor = Color.Gray.copy(alpha = 0.25f),
            pressedContainerColor = Color.Gray.copy(alpha = 0.35f)
        ),
        border = ClickableSurfaceDefaults.border(
            border = Border(
                border = BorderStroke(1.dp, if (selected) Color.Gray else Color.Transparent),
                shape = RoundedCornerShape(cardCorner)
            ),
            focusedBorder = Border(
                border = BorderStroke(1.dp, Color.White),
                shape = RoundedCornerShape(cardCorner)
            )
        )
    ) {
        // Height is fixed, so the title and subtitle must fit within 44dp or 56dp. Both are held
        // to one line and ellipsized.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(itemHeight)
                .padding(horizontal = contentPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(leadingImageSpacing)
        ) {
            // A null or blank URL drops the image entirely. spacedBy adds space only between
            // children, so the text then starts at the padding edge.
            if (!leadingImageUrl.isNullOrBlank()) {
                AsyncImage(
                    model = leadingImageUrl,
                    contentDescription = title,
                    modifier = Modifier.size(leadingImageSize),
                    contentScale = ContentScale.Crop
                )
            }

            // weight(1f) gives the text column whatever width the image leaves, so long text is
            // ellipsized instead of widening the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    color = Color.White,
                    fontSize = titleFontSize,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank subtitle drops both the spacer and the text, leaving the title alone and
                // centred vertically in the row.
                if (subtitle.isNotBlank()) {
                    Spacer(modifier = Modifier.height(titleToSubtitleSpacing))
                    Text(
                        subtitle,
                        color = Color.Gray,
                        fontSize = subtitleFontSize,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
