package app.tvplus.streaming

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon

// Catch-up top bar helpers: the state accessors for the home and search controls,
// the search field and its focus handling, and the home and search button contents.

private fun isHomeHighlighted(state: MutableState<Boolean>): Boolean {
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

internal fun setSearchDismissSuppressed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun hasSearchFieldBeenFocused(state: MutableState<Boolean>): Boolean {
    return state.value
}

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
    // Focus is recorded on every change, both gain and loss. searchFieldContainer reads it for the
    // border.
    setSearchFieldFocused(searchFieldFocused, focusState.isFocused)
    if (focusState.isFocused) {
        setSearchFieldBeenFocused(searchFieldBeenFocused, true)
        // Gaining focus lifts the suppression, so a later blur with an empty query can close the
        // search again.
        setSearchDismissSuppressed(searchDismissSuppressed, false)
    }
    // A blur that follows onClearSearch stops here, so clearing the text does not also close the
    // search. The flag stays set until the field next gains focus.
    if (!focusState.isFocused && isSearchDismissSuppressed(searchDismissSuppressed)) return
    // Leaving an empty search field after it had focus closes the search
    if (!focusState.isFocused && query.isEmpty() && hasSearchFieldBeenFocused(searchFieldBeenFocused)) {
        onActiveChange(false)
    }
}

@Composable
internal fun searchFieldContainer(
    searchFieldFocused: MutableState<Boolean>,
    query: String,
    innerTextField: @Composable () -> Unit,
) {
    // The border is 2dp yellow while the field has focus and 1dp gray otherwise. It uses the same
    // 25dp corners as the background.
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
        // The hint shows only while the query is empty. It is drawn before innerTextField, so the
        // caret is placed over it.
        if (query.isEmpty()) {
            Text(
                text = stringResource(R.string.catch_up_search_hint),
                color = Color.Gray.copy(alpha = 0.8f),
                fontSize = 12.sp,
            )
        }
        innerTextField()
    }
}

/**
 * Clears the query but keeps the search open. Both flags are reset so that losing focus right
 * afterwards cannot call onActiveChange(false).
 */
internal fun onClearSearch(
    onQueryChange: (String) -> Unit,
    onActiveChange: (Boolean) -> Unit,
    searchFieldBeenFocused: MutableState<Boolean>,
    searchDismissSuppressed: MutableState<Boolean>,
) {
    onQueryChange("")
    // With this false, an empty-query blur cannot close the search even after the suppression is
    // lifted. That holds until the field is focused again.
    setSearchFieldBeenFocused(searchFieldBeenFocused, false)
    setSearchDismissSuppressed(searchDismissSuppressed, true)
    // Called last, after both flags are set, so the search stays active with an empty query.
    onActiveChange(true)
}

internal fun onSearchButtonFocusChanged(searchHighlighted: MutableState<Boolean>, focusState: FocusState) {
    // The highlight mirrors focus exactly: set on gain, cleared on loss.
    setSearchHighlighted(searchHighlighted, focusState.isFocused)
}

@Composable
internal fun BoxScope.searchButtonContent(searchHighlighted: MutableState<Boolean>) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One colour drives both the icon tint and the label, so the two always highlight
        // together.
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

internal fun navigateToMainMenuFrom(activity: Activity?, context: Context) {
    // A null activity falls back to the plain context.
    navigateToMainMenu(activity ?: context)
}

internal fun onHomeButtonFocusChanged(homeHighlighted: MutableState<Boolean>, focusState: FocusState) {
    setHomeHighlighted(homeHighlighted, focusState.isFocused)
}

@Composable
internal fun BoxScope.homeButtonContent(homeHighlighted: MutableState<Boolean>) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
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
