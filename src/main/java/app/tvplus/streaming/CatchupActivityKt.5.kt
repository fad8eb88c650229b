package app.tvplus.streaming

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// This file holds part of the CatchupActivityKt top-level members: composables for a
// catch-up programme row and an empty-state panel, plus helpers that format and shift
// timeshift start times.

// Surface content of a catch-up programme row: time range, title and optional description.
@Composable
private fun BoxScope.CatchupProgramItemContent(
    contentPadding: Dp,
    program: CatchupProgram,
    timeFontSize: TextUnit,
    timeSpacing: Dp,
    titleFontSize: TextUnit,
    descriptionFontSize: TextUnit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(contentPadding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = program.formattedTimeRange, color = Color.Yellow, fontSize = timeFontSize, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(height = timeSpacing))
        Text(text = program.title, color = Color.White, fontSize = titleFontSize, overflow = TextOverflow.Ellipsis, maxLines = 2)
        // Blank descriptions are skipped along with their spacer.
        program.description?.takeIf { obj -> obj.isNotBlank() }?.let { desc ->
            Spacer(modifier = Modifier.height(height = timeSpacing))
            Text(text = desc, color = Color.White.copy(alpha = 0.75f), fontSize = descriptionFontSize, overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
}

@Composable
private fun CatchupEmptyState(
    message: String,
    showRetry: Boolean = false,
    onRetry: (() -> Unit)? = null,
) {
    // Phones and tablets use the compact sizes.
    val isCompact = if (isPhone()) true else isTablet()
    val contentPadding = if (isCompact) 12.dp else 16.dp
    val messageFontSize =
        if (isCompact) {
            11.sp
        } else {
            12.sp
        }
    val messageSpacing = if (isCompact) 10.dp else 12.dp
    Column(
        modifier = Modifier.fillMaxSize().padding(contentPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = message,
            color = Color.White
                .copy(alpha = 0.85f),
            fontSize = messageFontSize,
            textAlign = TextAlign.Center,
        )
        // Retry appears only when requested and a handler is supplied.
        if (showRetry && onRetry != null) {
            Spacer(modifier = Modifier.height(height = messageSpacing))
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(containerColor = Color(4286578943L)),
            ) {
                Text(
                    text = stringResource(R.string.common_retry),
                    color = Color.White,
                    fontSize =
                        if (isCompact) {
                            11.sp
                        } else {
                            12.sp
                        },
                )
            }
        }
    }
}

/**
 * Walks the ContextWrapper chain to the first Activity; null when none wraps this context.
 */
private fun Context.findCatchupActivity(): Activity? {
    var ctx: Context = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/**
 * A channel qualifies by archive flag 1 or a positive archive duration; a missing or non-numeric
 * duration counts as 0.
 */
private fun IptvChannel.supportsCatchup(): Boolean = tvArchive == 1 || ((tvArchiveDuration?.toIntOrNull()) ?: 0) > 0

/**
 * Input is in seconds, so it is scaled to milliseconds for Date; formatted in UTC.
 */
private fun formatCatchupStart(timestampSeconds: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(timestampSeconds * 1000))

private fun formatCatchupStartForPathUtc(timestampSeconds: Long): String = toTimeshiftPathDateTime(formatCatchupStart(timestampSeconds))

/**
 * Same layout as the UTC variant but in the device's default time zone.
 */
private fun formatCatchupStartForPathLocal(timestampSeconds: Long): String =
    toTimeshiftPathDateTime(
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getDefault() }
            .format(Date(timestampSeconds * 1000)),
    )

private fun formatCatchupStartFromRaw(rawStart: String?): String? {
    if (rawStart.isNullOrBlank()) return null
    return runCatching {
        // Accepts either a 'T' or a space between date and time; the date part is passed through
        // unchecked.
        val parts = rawStart.trim().replace('T', ' ').split(" ")
        if (parts.size >= 2) {
            val date = parts[0]
            val time = parts[1]
            val timeParts = time.split(":")
            if (timeParts.size >= 2) {
                "$date:${timeParts[0]}-${timeParts[1]}"
            } else {
                null
            }
        } else {
            null
        }
    }.getOrNull()
}

/**
 * Takes fixed positions from a "yyyy-MM-dd HH:mm..." layout, e.g. "yyyy-MM-dd 10:05:00" becomes
 * "yyyy-MM-dd:10-05"; seconds are dropped.
 */
private fun toTimeshiftPathDateTime(dateTime: String): String {
    val v = dateTime.trim()
    // Anything shorter than 16 characters is returned as given rather than sliced.
    if (v.length < 16) return v
    val datePart = v.substring(0, 10)
    val hours = v.substring(11, 13)
    val minutes = v.substring(14, 16)
    return "$datePart:$hours-$minutes"
}

private fun shiftTimeshiftPathMinutes(
    pathDateTime: String,
    minutesDelta: Int,
): String =
    runCatching {
        val formatter =
            SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
                .apply {
                    // Parsing and formatting share the UTC zone, so the shift is pure minute
                    // arithmetic with no daylight-saving jump.
                    timeZone =
                        TimeZone
                            .getTimeZone("UTC")
                }
        // Input that does not match "yyyy-MM-dd:HH-mm" is returned unchanged, as is any failure
        // caught below.
        val parsed = formatter.parse(pathDateTime) ?: return pathDateTime
        // Int minutes are widened to Long before multiplying, so large deltas do not overflow;
        // shifting 23-58 by +5 rolls over to 00-03 of the next day.
        val shifted = Date(parsed.time + minutesDelta * 60_000L)
        formatter.format(shifted)
    }.getOrElse { pathDateTime }
