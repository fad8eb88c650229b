/*
 * Builds the catch-up screen's Compose UI and the time helpers behind its archive playback. The
 * screen is three weighted columns: categories, channels and programmes. Each column is drawn by
 * shared card, row and empty-state composables that pick compact sizes on phones and tablets.
 * Top-bar helpers keep the home, search and search-field state in MutableState flags passed in by
 * the caller. The search-field flags must be updated together so that clearing the query does not
 * close the search. The time helpers turn epoch seconds or raw EPG strings into "yyyy-MM-dd:HH-mm"
 * path stamps, and they map EPG DTOs into programmes with Base64-decoded text.
 */
package app.tvplus.streaming

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Base64
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Critical error screen: a full-size centred column that shows a message and
// a button which closes the activity.
@Composable
internal fun CatchupCriticalErrorScreen(message: String) {
    // The activity can be null here; the exit button then does nothing.
    val activity = LocalActivity.current
    // Phones and tablets share the compact sizes; any other device gets the larger ones.
    val isCompact = isPhone() || isTablet()
    val titleSize = if (isCompact) 20.sp else 24.sp
    val bodySize = if (isCompact) 14.sp else 16.sp
    val horizontalPaddingDp = if (isCompact) 24.dp else 32.dp
    val spacerSmall = if (isCompact) 12.dp else 16.dp
    val spacerMedium = if (isCompact) 20.dp else 24.dp

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A2A)),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = stringResource(R.string.common_critical_error),
                color = Color.Red,
                fontSize = titleSize,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(spacerSmall))
            Text(
                text = message,
                color = Color.White,
                fontSize = bodySize,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = horizontalPaddingDp)
            )
            Spacer(modifier = Modifier.height(spacerMedium))
            // Keyed on the activity so the same click lambda is reused across recompositions until
            // the activity changes.
            val onClickExit: () -> Unit = remember(activity) { { activity?.finish() } }
            Button(
                onClick = onClickExit,
                colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
            ) {
                Text(
                    text = stringResource(R.string.common_exit_app),
                    color = Color.White,
                    fontSize = if (isCompact) 12.sp else 14.sp
                )
            }
        }
    }
}

// Catch-up top bar helpers: the state accessors for the home and search controls,
// the search field and its focus handling, and the home and search button contents.

private fun isHomeHighlighted(state: MutableState<Boolean>): Boolean {
    // The accessors below are thin wrappers that read or write one MutableState flag owned by the
    // caller, so each write triggers recomposition of any reader.
    return state.value
}

private fun setHomeHighlighted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSearchHighlighted(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSearchHighlighted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSearchFieldFocused(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSearchFieldFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSearchDismissSuppressed(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Set true by onClearSearch so that the blur which follows a clear does not close the search;
 * cleared again on the next focus gain.
 */
internal fun setSearchDismissSuppressed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun hasSearchFieldBeenFocused(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Cleared by onClearSearch, so a later blur on the empty field closes the search only after the
 * field has been focused again.
 */
internal fun setSearchFieldBeenFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun onSearchFieldFocusChanged(
    query: String,
    onActiveChange: (Boolean) -> Unit,
    searchFieldFocused: MutableState<Boolean>,
    searchFieldBeenFocused: MutableState<Boolean>,
    searchDismissSuppressed: MutableState<Boolean>,
    focusState: FocusState,
) {
    // The focus flag is always recorded first so the container border follows focus even when a
    // later check returns early.
    setSearchFieldFocused(searchFieldFocused, focusState.isFocused)
    // Gaining focus arms the close-on-blur rule and lifts any suppression left by a clear.
    if (focusState.isFocused) {
        setSearchFieldBeenFocused(searchFieldBeenFocused, true)
        setSearchDismissSuppressed(searchDismissSuppressed, false)
    }
    // While suppression is set, losing focus is ignored entirely, so a clear keeps the search
    // active.
    if (!focusState.isFocused && isSearchDismissSuppressed(searchDismissSuppressed)) return
    // Leaving an empty search field after it had focus closes the search
    if (!focusState.isFocused && query.isEmpty() && hasSearchFieldBeenFocused(searchFieldBeenFocused)) {
        // For example, a user focuses the field, types nothing and moves away: focus was seen, the
        // query is "" and nothing is suppressed, so the search is closed.
        onActiveChange(false)
    }
}

@Composable
internal fun searchFieldContainer(
    searchFieldFocused: MutableState<Boolean>,
    query: String,
    innerTextField: @Composable () -> Unit,
) {
    // The border is 2dp yellow while the field has focus and 1dp gray otherwise, with both sides
    // drawn on the same 25dp rounded shape as the background.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                color = Color.Gray.copy(alpha = 0.2f),
                shape = RoundedCornerShape(25.dp),
            )
            .border(
                width = if (isSearchFieldFocused(searchFieldFocused)) 2.dp else 1.dp,
                color = if (isSearchFieldFocused(searchFieldFocused)) Color.Yellow else Color.Gray,
                shape = RoundedCornerShape(25.dp),
            )
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The hint is shown only for an empty query; it is not trimmed, so a query of spaces hides
        // the hint.
        if (query.isEmpty()) {
            Text(
                text = stringResource(R.string.catch_up_search_hint),
                color = Color.Gray.copy(alpha = 0.8f),
                fontSize = 12.sp,
            )
        }
        // Drawn after the hint so the text field sits on top of it in the Box.
        innerTextField()
    }
}

internal fun onClearSearch(
    onQueryChange: (String) -> Unit,
    onActiveChange: (Boolean) -> Unit,
    searchFieldBeenFocused: MutableState<Boolean>,
    searchDismissSuppressed: MutableState<Boolean>,
) {
    // Resets the query, forgets earlier focus and suppresses the next blur, then reports the
    // search as still active. Calls to onSearchFieldFocusChanged for the blur that follows
    // therefore do not close it.
    onQueryChange("")
    setSearchFieldBeenFocused(searchFieldBeenFocused, false)
    setSearchDismissSuppressed(searchDismissSuppressed, true)
    onActiveChange(true)
}

internal fun onSearchButtonFocusChanged(searchHighlighted: MutableState<Boolean>, focusState: FocusState) {
    // Only the highlight flag changes here; the yellow or white colour is applied by
    // searchButtonContent on recomposition.
    setSearchHighlighted(searchHighlighted, focusState.isFocused)
}

@Composable
internal fun BoxScope.searchButtonContent(searchHighlighted: MutableState<Boolean>) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and the label share one colour: yellow while the button is focused, white
        // otherwise.
        val searchColor = if (isSearchHighlighted(searchHighlighted)) Color.Yellow else Color.White
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = stringResource(R.string.common_search),
            modifier = Modifier.size(24.dp),
            tint = searchColor,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(R.string.common_search),
            color = searchColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Uses the activity when there is one, else the plain context, so navigation still has a receiver
 * without an activity.
 */
internal fun navigateToMainMenuFrom(activity: Activity?, context: Context) {
    (activity ?: context).navigateToMainMenu()
}

internal fun onHomeButtonFocusChanged(homeHighlighted: MutableState<Boolean>, focusState: FocusState) {
    // Mirrors onSearchButtonFocusChanged for the home button, feeding homeButtonContent's colour.
    setHomeHighlighted(homeHighlighted, focusState.isFocused)
}

@Composable
internal fun BoxScope.homeButtonContent(homeHighlighted: MutableState<Boolean>) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Yellow while the home button is focused, white otherwise, for both the icon and the
        // label.
        val homeColor = if (isHomeHighlighted(homeHighlighted)) Color.Yellow else Color.White
        Icon(
            imageVector = Icons.Default.Home,
            contentDescription = stringResource(R.string.common_home),
            modifier = Modifier.size(24.dp),
            tint = homeColor,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(R.string.common_home),
            color = homeColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// The catch-up content screen, which keeps the selected category in view during search and
// lays out its three columns.
@Suppress("ktlint:standard:function-naming")
@Composable
internal fun CatchupContent(
    state: CatchupUiState,
    query: String,
    onCategorySelected: (IptvCategory) -> Unit,
    onChannelSelected: (IptvChannel) -> Unit,
    onRetry: () -> Unit,
    onProgramSelected: (IptvChannel, CatchupProgram) -> Unit,
) {
    // The query is trimmed once, and every check and the channel list below use the trimmed value.
    val trimmedQuery = query.trim()
    // Any non-blank query switches the middle column title to search results, even below the
    // global-search length.
    val hasQuery = trimmedQuery.isNotEmpty()
    // Global search needs at least CATCHUP_MIN_SEARCH_CHARS characters after trimming.
    val isGlobalSearchActive = trimmedQuery.length >= CATCHUP_MIN_SEARCH_CHARS

    // Held here so the LaunchedEffect below can scroll the category list it is given to.
    val categoryListState = rememberLazyListState()

    val isCompact = isPhone() || isTablet()
    val textSizeBase = if (isCompact) 9 else 10
    val dimensBase = if (isCompact) 12 else 16
    val hPadding = dimensBase.dp
    val bPadding = dimensBase.dp
    val itemSpacing = if (isCompact) 6.dp else 8.dp
    val listPadding = if (isCompact) 6.dp else 4.dp
    // On compact devices, results text is 9sp, and outer padding is 12dp instead of 16dp.
    val resultsFontSize = textSizeBase.sp

    // Keep the selected category visible during a global search.
    LaunchedEffect(state.selectedCategory?.categoryId, isGlobalSearchActive, state.categories) {
        if (!isGlobalSearchActive) return@LaunchedEffect
        val selectedId = state.selectedCategory?.categoryId ?: return@LaunchedEffect
        // indexOfFirst gives -1 when the selected category is no longer in the list; the scroll is
        // then skipped.
        val index = state.categories.indexOfFirst { it.categoryId == selectedId }
        if (index >= 0) {
            categoryListState.animateScrollToItem(index)
        }
    }

    // The column weights 0.24, 0.30 and 0.46 add up to 1, so the three columns share the full row
    // width.
    Row(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(start = hPadding, top = 0.dp, end = hPadding, bottom = bPadding),
        horizontalArrangement = Arrangement.spacedBy(if (isCompact) 12.dp else 16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Left: categories
        CatchupColumn(
            title =
                stringResource(
                    R.string.catch_up_categories_count,
                    state.categories.size
                ),
            modifier = Modifier.weight(0.24f),
        ) {
            if (state.categories.isEmpty()) {
                CatchupEmptyState(
                    message = stringResource(R.string.catch_up_no_archived_categories),
                )
            } else {
                LazyColumn(
                    state = categoryListState,
                    contentPadding = PaddingValues(
                        start = 0.dp,
                        top = listPadding,
                        end = 0.dp,
                        bottom = listPadding
                    ),
                    verticalArrangement = Arrangement.spacedBy(itemSpacing)
                ) {
                    // Rows are keyed by categoryId, which LazyColumn needs to be unique within the
                    // list.
                    items(
                        state.categories.size,
                        key = { index -> state.categories[index].categoryId }) { index ->
                        CatchupCategoryItem(
                            categories = state.categories,
                            state = state,
                            onCategorySelected = onCategorySelected,
                            index = index
                        )
                    }
                }
            }
        }

        // Middle: channels
        CatchupColumn(
            title =
                if (hasQuery) {
                    stringResource(R.string.catch_up_search_results)
                } else {
                    // Without a query the title is the selected category's name, or a generic
                    // channels label when nothing is selected.
                    state.selectedCategory?.categoryName ?: stringResource(
                        R.string.common_channels
                    )
                },
            modifier = Modifier.weight(0.30f),
        ) {
            // The channel list gets the trimmed query and the global-search flag to decide what to
            // show.
            CatchupChannelList(trimmedQuery, state, isGlobalSearchActive, resultsFontSize, listPadding, itemSpacing, onChannelSelected)
        }

        // Right: programs
        CatchupColumn(
            title = state.selectedChannel?.name ?: stringResource(R.string.catch_up_archived_programs),
            modifier = Modifier.weight(0.46f),
        ) {
            // The program list reports a nullable channel; with no channel the selection is
            // dropped and onProgramSelected is not called.
            CatchupProgramList(state, listPadding, itemSpacing, { channel, program -> channel?.let { onProgramSelected(it, program) } }, onRetry)
        }
    }
}

@Composable
private fun CatchupColumn(
    modifier: Modifier = Modifier,
    title: String,
    content: @Composable () -> Unit
) {
    val isCompact = isPhone() || isTablet()
    val cornerRadius = if (isCompact) 10.dp else 12.dp
    val contentPadding = if (isCompact) 10.dp else 12.dp
    val titleFontSize = if (isCompact) 12.sp else 14.sp
    val titleBottomPadding = if (isCompact) 10.dp else 12.dp

    // The caller's modifier comes first so its weight applies before fillMaxSize, then the tinted
    // background and inner padding.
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
        // Titles are limited to one line with an ellipsis so long channel or category names keep
        // the column header height fixed.
        Text(
            text = title,
            color = Color.White,
            fontSize = titleFontSize,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = titleBottomPadding),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}

// A category row of the catch-up list, with the number of archive channels it holds.
@Composable
private fun LazyItemScope.CatchupCategoryItem(
    categories: List<IptvCategory>,
    state: CatchupUiState,
    onCategorySelected: (IptvCategory) -> Unit,
    index: Int,
) {
    // CategoryItemContent returns a function that takes a LazyItemScope receiver; it is called at
    // once with this scope and the row index.
    CategoryItemContent(categories, state, onCategorySelected)(this, index)
}

// A channel row of the catch-up list, with its logo.
@Composable
internal fun CatchupChannelItem(channel: IptvChannel, selected: Boolean, onClick: () -> Unit) {
    // Every channel row shows the same fixed archive subtitle and uses the channel's stream icon
    // as its leading image.
    CatchupSelectableItem(
        title = channel.name,
        subtitle = stringResource(R.string.catch_up_archive_24h),
        leadingImageUrl = channel.streamIcon,
        selected = selected,
        onClick = onClick,
    )
}

@Composable
internal fun CatchupSelectableItem(
    title: String,
    subtitle: String,
    leadingImageUrl: String? = null,
    selected: Boolean,
    onClick: () -> Unit
) {
    val isCompact = isPhone() || isTablet()
    val cardCorner = if (isCompact) 7.dp else 8.dp
    val contentPadding = if (isCompact) 10.dp else 12.dp
    val titleFontSize = if (isCompact) 11.sp else 12.sp
    val subtitleFontSize = if (isCompact) 9.sp else 10.sp
    val itemHeight = if (isCompact) 44.dp else 56.dp
    val leadingImageSize = if (isCompact) 24.dp else 30.dp
    val leadingImageSpacing = if (isCompact) 8.dp else 12.dp
    val titleToSubtitleSpacing = if (isCompact) 3.dp else 4.dp

    Surface(
        onClick = onClick,
        // Touch devices report taps through pointer input; on TV the surface click handles selection.
        modifier = Modifier.pointerInput(Unit) {
            if (isCompact) {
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
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(itemHeight)
                .padding(horizontal = contentPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(leadingImageSpacing)
        ) {
            // A null or blank URL leaves out the image and its spacing, so the text starts at the
            // row's padding.
            if (!leadingImageUrl.isNullOrBlank()) {
                AsyncImage(
                    model = leadingImageUrl,
                    contentDescription = title,
                    modifier = Modifier.size(leadingImageSize),
                    contentScale = ContentScale.Crop
                )
            }

            // Weight 1 lets the text take the width left after the image.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    color = Color.White,
                    fontSize = titleFontSize,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank subtitle leaves out both the spacer and the text, so the title stays
                // vertically centred.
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
    // The time range is yellow and semi-bold above a title of at most two lines.
    Column(modifier = Modifier.fillMaxWidth().padding(contentPadding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = program.formattedTimeRange, color = Color.Yellow, fontSize = timeFontSize, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(height = timeSpacing))
        Text(text = program.title, color = Color.White, fontSize = titleFontSize, overflow = TextOverflow.Ellipsis, maxLines = 2)
        // Null or blank descriptions are left out together with their spacer.
        program.description?.takeIf { it.isNotBlank() }?.let { desc ->
            Spacer(modifier = Modifier.height(height = timeSpacing))
            Text(text = desc, color = Color.White.copy(alpha = 0.75f), fontSize = descriptionFontSize, overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
}

@Composable
internal fun CatchupEmptyState(
    message: String,
    showRetry: Boolean = false,
    onRetry: (() -> Unit)? = null,
) {
    // Phones and tablets use the compact sizes.
    val isCompact = isPhone() || isTablet()
    // The layout centres the message both ways inside the padded area.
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
        // The retry button needs both the flag and a callback; either one alone shows only the
        // message.
        if (showRetry && onRetry != null) {
            Spacer(modifier = Modifier.height(height = messageSpacing))
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8000FF)),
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

private fun Context.findCatchupActivity(): Activity? {
    // Walks down the ContextWrapper chain through baseContext until it meets an Activity.
    var ctx: Context = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    // Reached when the chain ends at a context that is not a wrapper before any Activity is found.
    return null
}

/**
 * True when tvArchive is 1, or when the archive duration parses to a positive integer. For
 * example, duration "3" returns true, while a null or unparseable duration counts as 0 and leaves
 * the result to tvArchive.
 */
internal fun IptvChannel.supportsCatchup(): Boolean = tvArchive == 1 || ((tvArchiveDuration?.toIntOrNull()) ?: 0) > 0

/**
 * A new SimpleDateFormat is built for each call, and seconds are multiplied by 1000 to get the
 * milliseconds Date expects. For example, 90 seconds formats as the epoch date with time 00:01:30.
 */
private fun formatCatchupStart(timestampSeconds: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(timestampSeconds * 1000))

/**
 * The UTC text goes through toTimeshiftPathDateTime, so 90 seconds becomes the epoch date followed
 * by ":00-01"; the seconds are dropped.
 */
internal fun formatCatchupStartForPathUtc(timestampSeconds: Long): String = toTimeshiftPathDateTime(formatCatchupStart(timestampSeconds))

/**
 * Same as the UTC form but formatted in the device's default time zone, so the hour depends on
 * where the device is set.
 */
internal fun formatCatchupStartForPathLocal(timestampSeconds: Long): String =
    toTimeshiftPathDateTime(
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getDefault() }
            .format(Date(timestampSeconds * 1000)),
    )

internal fun formatCatchupStartFromRaw(rawStart: String?): String? {
    if (rawStart.isNullOrBlank()) return null
    return runCatching {
        // A "T" separator becomes a space, so ISO-style and space-separated inputs split the same
        // way on single spaces.
        val parts = rawStart.trim().replace('T', ' ').split(" ")
        // A value with no space, such as a bare date, yields null.
        if (parts.size >= 2) {
            val date = parts[0]
            val time = parts[1]
            // Hours and minutes are taken as written, without checking that they are digits. For
            // example, time "07:05:00" gives "07" and "05", and the result is date + ":07-05".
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
 * Works on fixed character offsets, which assumes a "yyyy-MM-dd HH:mm" layout. The separators at
 * index 10 and 13 are skipped and not checked.
 */
private fun toTimeshiftPathDateTime(dateTime: String): String {
    val trimmed = dateTime.trim()
    // Strings shorter than 16 characters are returned trimmed but otherwise unchanged.
    if (trimmed.length < 16) return trimmed
    val datePart = trimmed.substring(0, 10)
    val hours = trimmed.substring(11, 13)
    val minutes = trimmed.substring(14, 16)
    return "$datePart:$hours-$minutes"
}

internal fun shiftTimeshiftPathMinutes(
    pathDateTime: String,
    minutesDelta: Int,
): String =
    runCatching {
        // The path stamp is read and written back in UTC, so adding minutes never moves across a
        // daylight-saving change.
        val formatter =
            SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
                .apply {
                    timeZone =
                        TimeZone
                            .getTimeZone("UTC")
                }
        // Any failure, including the parse exception thrown on text that does not match, returns
        // the input unchanged.
        val parsed = formatter.parse(pathDateTime) ?: return pathDateTime
        // minutesDelta is promoted to Long before the multiply, so large deltas do not overflow
        // Int. For example, ":23-50" plus 15 becomes the next day at ":00-05".
        val shifted = Date(parsed.time + minutesDelta * 60_000L)
        formatter.format(shifted)
    }.getOrElse { pathDateTime }

/**
 * Returns [timestamp] when it is positive. Otherwise parses [fallbackDateTime]
 * ("yyyy-MM-dd HH:mm:ss" / "yyyy-MM-dd HH:mm") as UTC and returns seconds from epoch.
 * Returns null if it cannot be resolved.
 */
internal fun resolveTimestampSeconds(timestamp: Long?, fallbackDateTime: String?): Long? {
    // Zero and negative timestamps count as missing and fall through to the text form.
    if (timestamp != null && timestamp > 0L) return timestamp

    if (fallbackDateTime.isNullOrBlank()) return null
    val raw = fallbackDateTime.trim()

    // The pattern with seconds comes first. DateFormat.parse(String) may stop before the end of
    // the text, so the shorter pattern would also accept a value with seconds and drop them.
    val patterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")
    for (pattern in patterns) {
        runCatching {
            val sdf = SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // A null parse result moves on to the next pattern; a thrown parse exception is caught
            // by runCatching and does the same.
            val ms = sdf.parse(raw)?.time ?: return@runCatching
            // runCatching is inline, so this returns from resolveTimestampSeconds itself; integer
            // division truncates, so 90_500 ms gives 90.
            return ms / 1000L
        }
    }
    return null
}

// Decodes Base64 as UTF-8 text; falls back to the input when it isn't valid Base64.
private fun decodeBase64OrRaw(value: String): String {
    return runCatching {
        // Base64.decode throws on input it cannot decode; getOrElse then returns the input
        // unchanged.
        String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)
    }.getOrElse {
        value
    }
}

/** The programme of one EPG entry; null when its start or stop time can't be resolved. */
internal fun CatchupProgramDto.toCatchupProgram(): CatchupProgram? {
    // A programme whose start or stop time can't be resolved is dropped as a whole; the caller
    // gets null rather than a programme with a partial time.
    val startSeconds = resolveTimestampSeconds(startTimestamp, start) ?: return null
    val stopSeconds = resolveTimestampSeconds(stopTimestamp, end) ?: return null
    return CatchupProgram(
        title = decodeBase64OrRaw(title.orEmpty()),
        description = description?.let(::decodeBase64OrRaw),
        startTimestamp = startSeconds,
        stopTimestamp = stopSeconds,
        rawStart = start,
        hasArchive = hasArchive == 1,
        isNowPlaying = nowPlaying == 1
    )
}
