/*
 * Shows a small pill-shaped badge with a Wi-Fi style icon and the latest download speed, measured
 * in the background on a loop. InternetSpeedBadge runs a coroutine that calls
 * measureDownloadSpeed, which tries each test URL in turn through tryMeasure until one gives a
 * usable reading. The result is stored in Compose state and passed down to SpeedBadgeDisplay. That
 * function picks the text through formatSpeed, the icon colour through speedStatusColor, and draws
 * the icon with WiFiIcon.
 */
package app.tvplus.streaming

import android.util.Log
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

private const val TAG = "InternetSpeedMeter"

/**
 * Pause between the end of one measurement and the start of the next, so one full cycle lasts this
 * long plus the download time.
 */
private const val SPEED_CHECK_INTERVAL_MS = 4_000L
/**
 * Byte budget per test; reading stops once the running total reaches it, so the total can exceed
 * it by up to one buffer minus one byte (8191).
 */
private const val MAX_DOWNLOAD_BYTES = 200_000L
/**
 * Readings below this many bytes are rejected, because a download that short mostly measures
 * connection setup.
 */
private const val MIN_RELIABLE_BYTES = 10_000L

/**
 * Tried in list order; the first URL that gives a valid reading wins and the rest are skipped.
 */
private val TEST_URLS = listOf(
    "https://www.google.com/images/phd/px.gif",
    "https://cdn.jsdelivr.net/npm/empty@0.0.1/empty.js",
    "https://speed.cloudflare.com/__down?bytes=50000"
)

@Composable
fun InternetSpeedBadge(modifier: Modifier = Modifier) {
    // Starts at 0, which the display treats as "no reading yet". It only changes on a successful
    // measurement, so a failed cycle keeps the previous value on screen.
    var speedKbps by remember { mutableFloatStateOf(0f) }
    var isMeasuring by remember { mutableStateOf(true) }

    // Keyed on Unit, so one loop runs for as long as the badge stays in composition, and it is
    // cancelled when the badge leaves.
    LaunchedEffect(Unit) {
        while (isActive) {
            isMeasuring = true
            val result = measureDownloadSpeed()
            // A null result means every URL failed, so the last good value is left in place
            // instead of dropping to zero.
            if (result != null) {
                speedKbps = result
            }
            isMeasuring = false
            delay(SPEED_CHECK_INTERVAL_MS)
        }
    }

    DisposableEffect(Unit) {
        onDispose { isMeasuring = false }
    }

    SpeedBadgeDisplay(speedKbps = speedKbps, modifier = modifier)
}

@Composable
private fun SpeedBadgeDisplay(
    speedKbps: Float,
    modifier: Modifier = Modifier
) {
    val isTvMode = isTv()
    val speedText = formatSpeed(speedKbps)
    val signalColor = speedStatusColor(speedKbps)
    // True once any positive reading has arrived; it sets the icon to full opacity instead of the
    // dimmed level.
    val isActive = speedKbps > 0f

    // Fades the icon alpha over 400 ms instead of jumping when the first reading arrives.
    val indicatorAlpha by animateFloatAsState(
        targetValue = if (isActive) 1f else if (isTvMode) 0.6f else 0.4f,
        animationSpec = tween(400),
        label = "indicatorAlpha"
    )

    Row(
        modifier = modifier
            .alpha(if (isTvMode) 0.8f else 0.6f)
            .background(
                color = Color.Black.copy(alpha = if (isTvMode) 0.9f else 0.7f),
                shape = RoundedCornerShape(20.dp)
            )
            .border(
                1.dp,
                Color.White.copy(alpha = if (isTvMode) 0.5f else 0.3f),
                RoundedCornerShape(20.dp)
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        WiFiIcon(
            color = signalColor.copy(alpha = indicatorAlpha),
            iconSize = 9.dp
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = speedText,
            color = Color.White.copy(alpha = if (isTvMode) 0.8f else 0.6f),
            fontSize = 8.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun WiFiIcon(
    color: Color,
    iconSize: Dp = 14.dp
) {
    // Draws a dot just below the centre, topped by three upper half-arcs that get larger outward,
    // all centred on cx.
    Canvas(modifier = Modifier.size(iconSize)) {
        val w = size.width
        val h = size.height
        val cx = w / 2
        val cy = h / 2

        val dotRadius = 1.5.dp.toPx()
        drawCircle(color = color, radius = dotRadius, center = Offset(cx, cy + 4.dp.toPx()))

        // Raw pixel width, not dp, so the strokes look thinner on denser screens.
        val sw = 1.2f
        val arc1Size = Size(8.dp.toPx(), 6.dp.toPx())
        // Start angle 180 with a sweep of 180 draws the top half of the oval. Each topLeft x is cx
        // minus half the arc width, which keeps the arcs centred (8 dp wide gives cx - 4 dp).
        drawArc(
            color = color, startAngle = 180f, sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(cx - 4.dp.toPx(), cy - 2.dp.toPx()),
            size = arc1Size,
            style = Stroke(width = sw)
        )

        val arc2Size = Size(12.dp.toPx(), 10.dp.toPx())
        drawArc(
            color = color, startAngle = 180f, sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(cx - 6.dp.toPx(), cy - 4.dp.toPx()),
            size = arc2Size,
            style = Stroke(width = sw)
        )

        val arc3Size = Size(16.dp.toPx(), 14.dp.toPx())
        drawArc(
            color = color, startAngle = 180f, sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(cx - 8.dp.toPx(), cy - 6.dp.toPx()),
            size = arc3Size,
            style = Stroke(width = sw)
        )
    }
}

/**
 * Tiers are checked top-down. For example, 2500 Kbps is 2.5 Mbps and lands in the second tier, and
 * 300 Kbps falls through to the else tier.
 */
private fun speedStatusColor(speedKbps: Float): Color {
    val mbps = speedKbps / 1000f
    return when {
        mbps >= 5f -> Color(0xFF4CAF50)
        mbps >= 1f -> Color(0xFFFFC107)
        // This check comes after the Mbps tiers, so it only catches zero or negative values that
        // are already below 1 Mbps.
        speedKbps <= 0f -> Color(0xFF9E9E9E)
        else -> Color(0xFFF44336)
    }
}

/**
 * Below 1000 Kbps the value is shown in whole Kbps (750 gives "750 Kbps"); above that it is shown
 * in Mbps with one decimal (2500 gives "2.5 Mbps"). Locale.US keeps the decimal separator a dot.
 */
private fun formatSpeed(speedKbps: Float): String {
    if (speedKbps <= 0f) return "0 Kbps"
    val speedMbps = speedKbps / 1000f
    return when {
        speedMbps >= 1f -> String.format(java.util.Locale.US, "%.1f Mbps", speedMbps)
        else -> String.format(java.util.Locale.US, "%.0f Kbps", speedKbps)
    }
}

/**
 * Runs the blocking network I/O on the IO dispatcher. Any exception from one URL is logged and the
 * next URL is tried; null is returned only when none succeeds.
 */
private suspend fun measureDownloadSpeed(): Float? = withContext(Dispatchers.IO) {
    for (url in TEST_URLS) {
        try {
            val speed = tryMeasure(url)
            if (speed != null) {
                Log.d(TAG, "Speed test result: ${formatSpeed(speed)} (from $url)")
                return@withContext speed
            }
        } catch (e: Exception) {
            Log.w(TAG, "Speed test failed for $url: ${e.message}")
        }
    }
    return@withContext null
}

private fun tryMeasure(urlString: String): Float? {
    val url = URL(urlString)
    // Returns null if the URL does not open an HTTP connection.
    val connection = url.openConnection() as? HttpURLConnection ?: return null
    var stream: InputStream? = null
    try {
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("User-Agent", "TVplus2-SpeedMeter/1.0")

        // The timer starts before inputStream is read, which opens the connection, so connect and
        // response time count toward the elapsed time.
        val start = System.nanoTime()

        stream = connection.inputStream

        val buffer = ByteArray(8192)
        var bytesRead = 0L
        while (true) {
            val read = stream!!.read(buffer)
            if (read == -1) break
            bytesRead += read.toLong()
            if (bytesRead >= MAX_DOWNLOAD_BYTES) break
        }
        val elapsedSec = (System.nanoTime() - start).toDouble() / 1_000_000_000.0

        // A non-positive elapsed time is also rejected, which rules out dividing by zero below.
        if (bytesRead < MIN_RELIABLE_BYTES || elapsedSec <= 0) {
            Log.d(TAG, "Measurement too small: $bytesRead bytes in ${elapsedSec}s")
            return null
        }

        // Bytes times 8 gives bits, divided by 1000 for kilobits, then by seconds. For example,
        // 200,000 bytes in 0.5 s gives 1,600 kilobits / 0.5 = 3200 Kbps.
        val speedKbps = (bytesRead * 8L).toFloat() / 1000f / elapsedSec.toFloat()
        // Readings above 1,000,000 Kbps (1 Gbps) are thrown away as implausible.
        if (speedKbps > 1_000_000f) {
            Log.w(TAG, "Unrealistic speed measurement: $speedKbps Kbps")
            return null
        }
        return speedKbps
    } catch (e: Exception) {
        Log.w(TAG, "Measurement error for $urlString: ${e.message}")
        return null
    } finally {
        // Each cleanup step is wrapped in runCatching, so a failed close still lets disconnect
        // run, and neither failure replaces the return value.
        runCatching { stream?.close() }
        runCatching { connection.disconnect() }
    }
}
