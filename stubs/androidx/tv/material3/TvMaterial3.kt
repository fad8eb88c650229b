// Stand-in for androidx.tv:tv-material (package androidx.tv.material3), which no registry here serves.
// It holds only the members this app calls (Surface, Border, ClickableSurfaceDefaults, SurfaceDefaults,
// Icon) and hands each on to Compose foundation / material3.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** A border drawn around a surface in one of its states. */
class Border(val border: BorderStroke, val shape: Shape = RectangleShape) {
    companion object {
        val None = Border(BorderStroke(0.dp, Color.Transparent))
    }
}

class ClickableSurfaceShape(val shape: Shape)
class ClickableSurfaceColors(val containerColor: Color, val focusedContainerColor: Color, val pressedContainerColor: Color)
class ClickableSurfaceScale(val focusedScale: Float)
class ClickableSurfaceBorder(val border: Border, val focusedBorder: Border)
class SurfaceColors(val containerColor: Color)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = ClickableSurfaceShape(shape)

    fun colors(
        containerColor: Color = Color.Transparent,
        focusedContainerColor: Color = Color.White.copy(alpha = 0.2f),
        pressedContainerColor: Color = focusedContainerColor,
    ) = ClickableSurfaceColors(containerColor, focusedContainerColor, pressedContainerColor)

    fun scale(focusedScale: Float = 1.1f) = ClickableSurfaceScale(focusedScale)

    fun border(border: Border = Border.None, focusedBorder: Border = border) = ClickableSurfaceBorder(border, focusedBorder)
}

object SurfaceDefaults {
    fun colors(containerColor: Color = Color.Transparent) = SurfaceColors(containerColor)
}

/** A plain surface: its container colour behind the content, clipped to its shape. */
@Composable
fun Surface(
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    colors: SurfaceColors = SurfaceDefaults.colors(),
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier.background(colors.containerColor, shape).clip(shape), content = content)
}

/** A clickable, focusable surface whose colour, border and scale follow its focused and pressed states. */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    content: @Composable BoxScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val containerColor = when {
        pressed -> colors.pressedContainerColor
        focused -> colors.focusedContainerColor
        else -> colors.containerColor
    }
    // Border and scale follow focus only, and pressing changes just the colour. The library's
    // ClickableSurfaceBorder and ClickableSurfaceScale also take pressed and disabled values, and
    // its Surface has an enabled flag; this stub has none of these.
    val activeBorder = if (focused) border.focusedBorder else border.border
    val factor = if (focused) scale.focusedScale else 1f
    Box(
        modifier
            .graphicsLayer { scaleX = factor; scaleY = factor }
            .border(activeBorder.border, activeBorder.shape)
            .background(containerColor, shape.shape)
            .clip(shape.shape)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        content = content,
    )
}

@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = Color.White) {
    androidx.compose.material3.Icon(imageVector, contentDescription, modifier, tint)
}
