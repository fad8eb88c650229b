package app.tvplus.streaming

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import coil.compose.AsyncImage

@Composable
private fun SelectableItemContent(
    iconSize: Dp,
    imageUrl: String?,
    iconWidth: Dp,
    iconHeight: Dp,
    iconSpacing: Dp,
    selected: Boolean,
    title: String,
    fontSize: TextUnit,
    spacerHeight: Dp,
    subTitle: String,
    subFontSize: TextUnit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(iconSize),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A null, empty or whitespace-only URL drops both the image and its spacer, so the text
        // starts at the row's padding edge.
        if (!imageUrl.isNullOrBlank()) {
            // The logo shows while loading, on a load error and when the model resolves to null.
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .width(iconWidth)
                    .height(iconHeight),
                placeholder = painterResource(R.drawable.logo),
                error = painterResource(R.drawable.logo),
                fallback = painterResource(R.drawable.logo),
                contentScale = ContentScale.Fit,
                filterQuality = FilterQuality.Low
            )
            Spacer(modifier = Modifier.width(iconSpacing))
        }

        // Weight 1 gives the text column the width left after the icon, which lets the one-line
        // titles ellipsize.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The selected item's title turns yellow, and unselected titles stay white.
            Text(
                text = title,
                fontSize = fontSize,
                color = if (selected) Color.Yellow else Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(spacerHeight))
            Text(
                text = subTitle,
                fontSize = subFontSize,
                color = Color.White.copy(alpha = 0.7f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
fun CatchupProgramItem(program: CatchupProgram, onClick: () -> Unit) {
    // Responsive sizing
    val isMobile = isPhone() || isTablet()
    // Phones and tablets get values one step smaller, for example 7 dp instead of 8 dp padding and
    // 9 sp instead of 10 sp title text.
    val horizontalPadding = if (isMobile) 7.dp else 8.dp
    val verticalPadding = if (isMobile) 10.dp else 12.dp
    val titleFontSize = if (isMobile) 9.sp else 10.sp
    val timeFontSize = if (isMobile) 11.sp else 12.sp
    val descriptionFontSize = if (isMobile) 9.sp else 10.sp
    val itemSpacing = if (isMobile) 5.dp else 6.dp

    // The card shape and the focused border share one radius, so the yellow 2 dp outline follows
    // the card's corners.
    val cardShape = ClickableSurfaceDefaults.shape(
        shape = RoundedCornerShape(horizontalPadding)
    )
    val cardColors = ClickableSurfaceDefaults.colors(
        containerColor = Color(0xFF1E1E40),
        focusedContainerColor = Color(0xFF303060),
        pressedContainerColor = Color(0xFF404070)
    )
    val borderStroke = ClickableSurfaceDefaults.border(
        focusedBorder = Border(
            border = BorderStroke(2.dp, Color.Yellow),
            shape = RoundedCornerShape(horizontalPadding)
        )
    )
    // Touch devices get an explicit tap detector in addition to the D-pad click
    val clickModifier = Modifier.pointerInput(Unit) {
        // On non-touch devices the block returns at once and adds no tap handling. The Surface's
        // own onClick handles D-pad selection.
        if (isMobile) {
            detectTapGestures(onTap = { onClick() })
        }
    }
    Surface(
        onClick = onClick,
        modifier = clickModifier,
        shape = cardShape,
        colors = cardColors,
        border = borderStroke
    ) {
        // The content is inset on all four sides by verticalPadding (10 dp on phone or tablet, 12
        // dp otherwise). horizontalPadding here only sets the corner radius.
        CatchupProgramContent(
            horizontalPadding = verticalPadding,
            program = program,
            titleFontSize = titleFontSize,
            itemSpacing = itemSpacing,
            timeFontSize = timeFontSize,
            descriptionFontSize = descriptionFontSize
        )
    }
}

@Composable
private fun CatchupProgramContent(
    horizontalPadding: Dp,
    program: CatchupProgram,
    titleFontSize: TextUnit,
    itemSpacing: Dp,
    timeFontSize: TextUnit,
    descriptionFontSize: TextUnit
) {
    Box(
        modifier = Modifier
            .padding(horizontalPadding)
            .fillMaxWidth()
    ) {
        Column {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = ".",
                    fontSize = timeFontSize,
                    color = Color(0xFFFF6666),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.width(itemSpacing))

                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = program.title,
                        color = Color.White,
                        fontSize = titleFontSize,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(2.dp))

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "${program.getFormattedStartTime()} - ${program.getFormattedEndTime()}",
                            color = Color(0xFFFFD700),
                            fontSize = timeFontSize,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.width(itemSpacing))

                        Text(
                            text = "(${program.getDuration()}min)",
                            color = Color(0xFFFF6B6B),
                            fontSize = timeFontSize,
                            fontWeight = FontWeight.Bold
                        )

                        // This trailing weighted spacer takes up the rest of the row, keeping the
                        // time and duration left-aligned.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }

            Spacer(modifier = Modifier.height(2.dp))

            // Program Description
            Text(
                text = program.description,
                color = Color(0xFFCCCCCC),
                fontSize = descriptionFontSize,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = descriptionFontSize * 1.2f
            )

            // Rating (if available)
            if (program.rating.isNotEmpty() && program.rating != "N/A") {
                // Reached only for a non-empty rating other than the literal "N/A". A rating made
                // only of spaces still shows here.
                Spacer(modifier = Modifier.height(1.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "☆",
                        fontSize = descriptionFontSize,
                        color = Color(0xFFFFD700)
                    )
                    Spacer(modifier = Modifier.width(2.dp))
                    Text(
                        text = program.rating,
                        fontSize = descriptionFontSize,
                        color = Color(0xFFAAAAAA)
                    )
                }
            }
        }
    }
}
