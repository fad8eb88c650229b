package app.tvplus.streaming

import android.app.Application
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay

private const val OVERLAY_HIDE_DELAY_MS = 5_000L

/** Shows the full-screen overlay and restarts its hide timer. */
fun markOverlayInteraction(showOverlay: MutableState<Boolean>, overlayInteractionCount: MutableState<Int>) {
    showOverlay.value = true
    overlayInteractionCount.value += 1
}

/** A tap target: the given tap handler on phones and tablets, a focusable click elsewhere. */
private fun Modifier.tapTarget(isMobileOrTablet: Boolean, handler: PointerInputEventHandler, onClick: () -> Unit): Modifier =
    if (isMobileOrTablet) pointerInput(handler, handler) else clickable(onClick = onClick)

/** The Live TV screen (LiveTvScreen): categories, channels, player, side menu and EPG of the channel. */
@Composable
fun IptvScreen() {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val isMobileOrTablet = !isTv()
    val client = remember { NetworkModule.provideHttpClient() }
    DisposableEffect(client) { onDispose { client.close() } }
    val viewModel: IptvViewModel = viewModel(factory = IptvViewModelFactory(client, context.applicationContext as Application))
    val uiState by viewModel.uiState.collectAsState()

    val isFullScreen = rememberSaveable { mutableStateOf(false) }
    val showOverlay = remember { mutableStateOf(false) }
    val overlayInteractionCount = remember { mutableIntStateOf(0) }
    val showCategorySettings = remember { mutableStateOf(false) }
    val showAudioMenu = remember { mutableStateOf(false) }
    val pendingNotification = remember { mutableStateOf<Triple<String, String, String?>?>(null) }
    val toggleFullScreen = { isFullScreen.value = !isFullScreen.value; showOverlay.value = false }

    LaunchedEffect(Unit) { ForegroundNotificationState.notification.collect(IptvScreenNotificationCollector(pendingNotification)) }
    LaunchedEffect(overlayInteractionCount.intValue) {
        delay(OVERLAY_HIDE_DELAY_MS)
        showOverlay.value = false
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        var stopped = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> { stopped = true; viewModel.stopActiveStream() }
                Lifecycle.Event.ON_START -> if (stopped) { stopped = false; viewModel.resumeSelectedChannel() }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        IptvScreenLifecycleDisposable(lifecycleOwner, observer)
    }
    BackHandler {
        when {
            showCategorySettings.value -> showCategorySettings.value = false
            showAudioMenu.value -> showAudioMenu.value = false
            uiState.selectedEpgProgram != null -> viewModel.clearSelectedEpgProgram()
            isFullScreen.value -> toggleFullScreen()
            else -> activity?.finish()
        }
    }

    Box(Modifier.fillMaxSize()) {
        if (isFullScreen.value) {
            PlayerView(viewModel, uiState, isMobileOrTablet, true, toggleFullScreen, showOverlay, overlayInteractionCount, Modifier.fillMaxSize())
            if (showOverlay.value) FullScreenOverlay(uiState, viewModel, showOverlay, overlayInteractionCount)
        } else {
            Row(Modifier.fillMaxSize().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CategoriesColumn(uiState, viewModel, showCategorySettings, Modifier.width(200.dp).fillMaxHeight())
                ChannelsColumn(uiState, viewModel, isMobileOrTablet, toggleFullScreen, Modifier.width(240.dp).fillMaxHeight())
                Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.fillMaxWidth().height(200.dp)) {
                        PlayerView(viewModel, uiState, isMobileOrTablet, false, toggleFullScreen, showOverlay, overlayInteractionCount, Modifier.fillMaxSize())
                        InternetSpeedBadge(Modifier.align(Alignment.TopEnd).padding(6.dp))
                    }
                    SideMenu(uiState, viewModel, isMobileOrTablet, showAudioMenu) { activity?.finish() }
                    EpgSection(uiState, viewModel, isMobileOrTablet, Modifier.weight(1f))
                }
            }
        }
        if (showCategorySettings.value) CategorySettingsModal(uiState, viewModel, isMobileOrTablet, { showCategorySettings.value = false }) { activity?.finishAffinity() }
        if (showAudioMenu.value) AudioMenu(uiState, viewModel) { showAudioMenu.value = false }
        uiState.selectedEpgProgram?.let { EpgProgramDetails(it, isMobileOrTablet) { viewModel.clearSelectedEpgProgram() } }
        pendingNotification.value?.let { (title, message, imageUrl) ->
            Box(Modifier.align(Alignment.TopEnd).padding(16.dp)) {
                TvNotificationBanner(title, message, imageUrl) { pendingNotification.value = null }
            }
        }
    }
}

@Composable
private fun rememberRestoredListState(saved: MutableState<ScrollPosition?>): LazyListState =
    rememberLazyListState(saved.value?.index ?: 0, saved.value?.offset ?: 0)

@Composable
private fun CategoriesColumn(uiState: IptvUiState, viewModel: IptvViewModel, showSettings: MutableState<Boolean>, modifier: Modifier) {
    val saved = rememberSaveable { mutableStateOf<ScrollPosition?>(null) }
    val listState = rememberRestoredListState(saved)
    DisposableEffect(listState) { CategoriesListScrollDisposable(saved, listState) }
    val focusRequester = remember { FocusRequester() }
    val categories = uiState.categories
    Column(modifier) {
        LazyColumn(Modifier.weight(1f), state = listState) {
            item(content = ComposableSingletonsLiveTvActivityKt.logoHeaderItem)
            items(
                count = categories.size,
                key = CategoriesListKeyLambda({ it.categoryId }, categories),
                contentType = CategoriesListContentTypeLambda(CategoriesListNoContentType, categories),
            ) { index ->
                CategoriesListItemContent(index, categories, uiState.selectedCategory, focusRequester) { viewModel.fetchChannels(it) }
            }
        }
        MenuButton(stringResource(R.string.live_tv_category_settings), Modifier.fillMaxWidth()) { showSettings.value = true }
    }
}

@Composable
private fun ChannelsColumn(
    uiState: IptvUiState,
    viewModel: IptvViewModel,
    isMobileOrTablet: Boolean,
    onToggleFullScreen: () -> Unit,
    modifier: Modifier,
) {
    val saved = rememberSaveable { mutableStateOf<ScrollPosition?>(null) }
    val listState = rememberRestoredListState(saved)
    DisposableEffect(listState) { ChannelsListScrollDisposable(saved, listState) }
    val focusRequester = remember { FocusRequester() }
    val searchVisible = remember { mutableStateOf(uiState.searchQueryChannels.isNotEmpty()) }
    val hasGainedInitialFocus = remember { mutableStateOf(false) }
    val isSearchOpening = remember { mutableStateOf(false) }
    val channels = uiState.channels
    Column(modifier) {
        if (searchVisible.value) {
            TextField(
                value = uiState.searchQueryChannels,
                onValueChange = viewModel::onSearchQueryChangedChannels,
                placeholder = { Text(stringResource(R.string.live_tv_search_hint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            val openSearch = {
                viewModel.onSearchQueryChangedChannels("")
                hasGainedInitialFocus.value = false
                isSearchOpening.value = true
                searchVisible.value = true
            }
            val handler = remember(isMobileOrTablet) {
                LiveTvTopAppBarSearchTapHandler(isMobileOrTablet, viewModel::onSearchQueryChangedChannels, { searchVisible.value = it }, hasGainedInitialFocus, isSearchOpening)
            }
            Text(
                text = "${uiState.selectedCategory?.let { categoryLabel(it) } ?: stringResource(R.string.common_channels)}  —  ${stringResource(R.string.common_search)}",
                color = Color.White,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.1f), RoundedCornerShape(6.dp))
                    .tapTarget(isMobileOrTablet, handler, openSearch).padding(10.dp),
            )
        }
        when {
            uiState.isLoadingChannels -> StatusText(stringResource(R.string.live_tv_loading))
            channels.isEmpty() -> StatusText(stringResource(R.string.live_tv_no_channels))
        }
        LazyColumn(Modifier.weight(1f), state = listState) {
            items(
                count = channels.size,
                key = ChannelsListKeyLambda({ it.streamId }, channels),
                contentType = ChannelsListContentTypeLambda(ChannelsListNoContentType, channels),
            ) { index ->
                ChannelsListItemContent(
                    index, channels, uiState.favoriteChannelIds, uiState.channelIdsWithEpg, uiState.selectedChannel,
                    focusRequester, viewModel::selectChannel, onToggleFullScreen,
                )
            }
        }
    }
}

@Composable
private fun StatusText(text: String) {
    Text(text, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, modifier = Modifier.padding(8.dp))
}

/** The favourites category shows in the chosen language; the others as the panel names them. */
@Composable
private fun categoryLabel(category: IptvCategory): String =
    if (category.categoryId == "favorites") stringResource(R.string.live_tv_favorites_category) else category.categoryName

@Composable
fun CategoryItem(category: IptvCategory, isSelected: Boolean, onClick: (IptvCategory) -> Unit, modifier: Modifier = Modifier) {
    Text(
        text = "${categoryLabel(category)} (${category.channelCount ?: 0})",
        color = if (isSelected) Color.Black else Color.White,
        fontSize = 13.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier.fillMaxWidth().padding(vertical = 2.dp)
            .background(if (isSelected) Color(0xFFFFD54F) else Color.White.copy(alpha = 0.08f), RoundedCornerShape(6.dp))
            .clickable { onClick(category) }.padding(10.dp),
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChannelItem(
    channel: IptvChannel,
    isSelected: Boolean,
    onClick: (IptvChannel) -> Unit,
    onDoubleClick: () -> Unit,
    modifier: Modifier = Modifier,
    isFavorite: Boolean = false,
    hasEpg: Boolean = false,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 2.dp)
            .background(if (isSelected) Color(0xFF8000FF) else Color.White.copy(alpha = 0.08f), RoundedCornerShape(6.dp))
            .combinedClickable(onDoubleClick = onDoubleClick) { onClick(channel) }.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(channel.name, color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        if (isFavorite) Text("★", color = Color(0xFFFFD54F), fontSize = 13.sp)
        if (hasEpg) Text(" EPG", color = Color.White.copy(alpha = 0.8f), fontSize = 10.sp)
    }
}

@Composable
private fun PlayerView(
    viewModel: IptvViewModel,
    uiState: IptvUiState,
    isMobileOrTablet: Boolean,
    isFullScreen: Boolean,
    onToggleFullScreen: () -> Unit,
    showOverlay: MutableState<Boolean>,
    overlayInteractionCount: MutableState<Int>,
    modifier: Modifier,
) {
    val player = viewModel.getPlayer()
    val handler = remember(isMobileOrTablet, isFullScreen) {
        PlayerViewTapHandler(isMobileOrTablet, isFullScreen, onToggleFullScreen, showOverlay, overlayInteractionCount)
    }
    Box(modifier.background(Color.Black).pointerInput(handler, handler), contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { SurfaceView(it) },
            update = { player?.setVideoSurfaceView(it) },
            onRelease = { player?.clearVideoSurfaceView(it) },
            modifier = Modifier.fillMaxSize(),
        )
        val status = when {
            uiState.selectedChannel == null -> stringResource(R.string.live_tv_select_channel)
            uiState.errorMessage != null -> uiState.errorMessage
            uiState.isChannelLoading -> uiState.statusMessage.ifBlank { stringResource(R.string.live_tv_loading) }
            else -> null
        }
        if (status != null) Text(status, color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(8.dp))
        if (!isFullScreen) uiState.selectedChannel?.let {
            Text(it.name, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.BottomStart).padding(8.dp))
        }
    }
}

@Composable
private fun FullScreenOverlay(uiState: IptvUiState, viewModel: IptvViewModel, showOverlay: MutableState<Boolean>, overlayInteractionCount: MutableState<Int>) {
    val channels = uiState.channels
    val focusRequester = remember { FocusRequester() }
    val onSelected: (IptvChannel) -> Unit = {
        markOverlayInteraction(showOverlay, overlayInteractionCount)
        viewModel.selectChannel(it)
    }
    LazyColumn(Modifier.width(280.dp).fillMaxHeight().background(Color.Black.copy(alpha = 0.7f)).padding(8.dp)) {
        items(
            count = channels.size,
            key = FullScreenChannelItemsKeyLookup({ it.streamId }, channels),
            contentType = FullScreenChannelItemsContentTypeLookup(FullScreenChannelItemsNoContentType, channels),
        ) { index ->
            FullScreenChannelItemContent(channels, uiState.selectedChannel, uiState.favoriteChannelIds, focusRequester, onSelected)(this, index)
        }
    }
}

@Composable
fun FullScreenChannelItem(
    channel: IptvChannel,
    isSelected: Boolean,
    isFavorite: Boolean,
    onChannelSelected: (IptvChannel) -> Unit,
    rowModifier: Modifier = Modifier,
) {
    Text(
        text = if (isFavorite) "★ ${channel.name}" else channel.name,
        color = Color.White,
        fontSize = 14.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = rowModifier.fillMaxWidth().padding(vertical = 2.dp)
            .background(if (isSelected) Color(0xFF8000FF) else Color.Transparent, RoundedCornerShape(6.dp))
            .clickable { onChannelSelected(channel) }.padding(10.dp),
    )
}

@Composable
private fun MenuButton(label: String, modifier: Modifier = Modifier, tap: Modifier? = null, onClick: () -> Unit) {
    Box(
        modifier.background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
            .then(tap ?: Modifier.clickable(onClick = onClick)).padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 13.sp)
    }
}

@Composable
private fun SideMenu(uiState: IptvUiState, viewModel: IptvViewModel, isMobileOrTablet: Boolean, showAudioMenu: MutableState<Boolean>, onBack: () -> Unit) {
    val channel = uiState.selectedChannel
    val isFavorite = channel != null && channel.streamId in uiState.favoriteChannelIds
    val toggleFavorite = { channel?.let(viewModel::toggleFavoriteStatus); Unit }
    val refresh = { viewModel.refreshChannel() }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (item in LiveTvSideMenuItem.entries) {
            when (item) {
                LiveTvSideMenuItem.BACK -> MenuButton(stringResource(R.string.live_tv_menu_back), onClick = onBack)
                LiveTvSideMenuItem.FAVORITE -> MenuButton(
                    stringResource(if (isFavorite) R.string.live_tv_menu_unfavorite else R.string.live_tv_menu_favorite),
                    tap = Modifier.tapTarget(isMobileOrTablet, remember(isMobileOrTablet, channel) { FavoriteTapHandler(isMobileOrTablet, toggleFavorite) }, toggleFavorite),
                    onClick = toggleFavorite,
                )
                LiveTvSideMenuItem.AUDIO -> MenuButton(stringResource(R.string.live_tv_menu_audio)) { showAudioMenu.value = true }
                LiveTvSideMenuItem.REFRESH -> MenuButton(
                    stringResource(R.string.live_tv_menu_refresh),
                    tap = Modifier.tapTarget(isMobileOrTablet, remember(isMobileOrTablet) { RestartTapHandler(isMobileOrTablet, refresh) }, refresh),
                    onClick = refresh,
                )
            }
        }
    }
}

@Composable
private fun AudioMenu(uiState: IptvUiState, viewModel: IptvViewModel, onDismiss: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
        Column(Modifier.width(320.dp).background(Color(0xFF1A1A3A), RoundedCornerShape(8.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.live_tv_audio_title), color = Color.White, fontWeight = FontWeight.Bold)
            if (uiState.audioLanguageOptions.isEmpty()) StatusText(stringResource(R.string.live_tv_no_audio_tracks))
            for (option in uiState.audioLanguageOptions) {
                val selected = option.languageCode == uiState.selectedAudioLanguageCode
                MenuButton(if (selected) "✓ ${option.displayName}" else option.displayName, Modifier.fillMaxWidth()) {
                    viewModel.selectAudioLanguage(option)
                    onDismiss()
                }
            }
        }
    }
}

@Composable
private fun EpgSection(uiState: IptvUiState, viewModel: IptvViewModel, isMobileOrTablet: Boolean, modifier: Modifier) {
    val programs = uiState.epgPrograms
    val now = uiState.currentTimeSeconds
    val watchingNow = programs.firstOrNull { now >= it.startSeconds && now < it.stopSeconds }
    if (uiState.selectedChannel != null && programs.isEmpty()) {
        StatusText(stringResource(R.string.live_tv_no_epg))
        return
    }
    LazyColumn(modifier.fillMaxWidth()) {
        items(
            count = programs.size,
            key = EpgSectionItemsKeyLookup({ "${it.startTimestamp}-${it.stopTimestamp}" }, programs),
            contentType = EpgSectionItemsContentTypeLookup(EpgSectionItemsNoContentType, programs),
        ) { index ->
            EpgSectionItemContent(programs, uiState, viewModel::selectEpgProgram, isMobileOrTablet, watchingNow)(this, index)
        }
    }
}

@Composable
fun EpgProgramItem(
    epgListing: EpgListing,
    streamIcon: String?,
    onProgramSelected: (EpgListing) -> Unit,
    isMobileOrTablet: Boolean,
    isWatchingThis: Boolean,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp)
            .background(if (isWatchingThis) Color(0xFF8000FF).copy(alpha = 0.6f) else Color.White.copy(alpha = 0.06f), RoundedCornerShape(6.dp))
            .clickable { onProgramSelected(epgListing) }.padding(if (isMobileOrTablet) 8.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "${epgListing.getFormattedTime(epgListing.startTimestamp)} - ${epgListing.getFormattedTime(epgListing.stopTimestamp)}",
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 12.sp,
            modifier = Modifier.width(100.dp),
        )
        Text(epgListing.title, color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        if (isWatchingThis) Text(stringResource(R.string.live_tv_now), color = Color(0xFFFFD54F), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun EpgProgramDetails(program: EpgListing, isMobileOrTablet: Boolean, onDismiss: () -> Unit) {
    val closeFocusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    LaunchedEffect(program) { runCatching { EpgProgramDetailsFocusRequest(closeFocusRequester)(this) } }
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)).pointerInput(isMobileOrTablet, EpgProgramDetailsTapDismiss(isMobileOrTablet, onDismiss)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.width(420.dp).background(Color(0xFF1A1A3A), RoundedCornerShape(8.dp)).padding(16.dp)
                .onPreviewKeyEvent(EpgProgramDetailsNavigationKeyFilter),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(program.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("${program.getFormattedTime(program.startTimestamp)} - ${program.getFormattedTime(program.stopTimestamp)}", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
            LazyColumn(Modifier.height(160.dp).onPreviewKeyEvent(EpgProgramDetailsListKeyFilter(listState)), state = listState) {
                item { Text(program.description.orEmpty(), color = Color.White, fontSize = 13.sp) }
            }
            Box(
                Modifier.background(Color.White.copy(alpha = 0.15f), RoundedCornerShape(6.dp))
                    .focusRequester(closeFocusRequester).clickable(onClick = onDismiss),
                content = ComposableSingletonsLiveTvActivityKt.closeButtonLabelAlt,
            )
        }
    }
}

@Composable
private fun CategorySettingsModal(uiState: IptvUiState, viewModel: IptvViewModel, isMobileOrTablet: Boolean, onDismiss: () -> Unit, onExitApp: () -> Unit) {
    val items = uiState.allCategories.filter { it.categoryId != viewModel.favoritesCategory.categoryId }
    val firstItemFocusRequester = remember { FocusRequester() }
    val closeFocusRequester = remember { FocusRequester() }
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f))
            .pointerInput(isMobileOrTablet, CategorySettingsModalTapDismissHandler(isMobileOrTablet, onDismiss))
            .onPreviewKeyEvent(CategorySettingsModalEscapeKeyHandler(onDismiss)),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.width(360.dp).fillMaxHeight(0.9f).background(Color(0xFF1A1A3A), RoundedCornerShape(8.dp)).padding(16.dp)) {
            Text(stringResource(R.string.live_tv_category_settings), color = Color.White, fontWeight = FontWeight.Bold)
            LazyColumn(Modifier.weight(1f)) {
                items(
                    count = items.size,
                    key = CategorySettingsModalKeyLambda({ _, category -> category.categoryId }, items),
                    contentType = CategorySettingsModalContentTypeLambda(items),
                ) { index ->
                    CategorySettingsModalItemContent(index, items, firstItemFocusRequester, closeFocusRequester, items, uiState.hiddenCategoryIds) {
                        viewModel.toggleCategoryVisibility(it.categoryId)
                    }
                }
                item(content = ComposableSingletonsLiveTvActivityKt.favoritesNoteItem)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(
                    Modifier.background(Color.White.copy(alpha = 0.15f), RoundedCornerShape(6.dp)).focusRequester(closeFocusRequester).clickable(onClick = onDismiss),
                    content = ComposableSingletonsLiveTvActivityKt.closeButtonLabel,
                )
                Box(
                    Modifier.background(Color(0xFFB00020), RoundedCornerShape(6.dp)).clickable(onClick = onExitApp),
                    content = ComposableSingletonsLiveTvActivityKt.exitAppLabel,
                )
            }
        }
    }
}

@Composable
fun CategoryVisibilityItem(
    category: IptvCategory,
    isHidden: Boolean,
    onToggleVisibility: (IptvCategory) -> Unit,
    modifier: Modifier = Modifier,
    firstItemFocusRequester: FocusRequester? = null,
    lastItemFocusRequester: FocusRequester? = null,
) {
    Row(
        modifier.fillMaxWidth().padding(vertical = 2.dp)
            .focusProperties {
                firstItemFocusRequester?.let { up = it }
                lastItemFocusRequester?.let { down = it }
            }
            .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(6.dp))
            .clickable { onToggleVisibility(category) }.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(category.categoryName, color = if (isHidden) Color.Gray else Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Box(Modifier.size(10.dp).background(if (isHidden) Color.Gray else Color(0xFF4CAF50), RoundedCornerShape(5.dp)))
        Text(
            stringResource(if (isHidden) R.string.live_tv_category_hidden else R.string.live_tv_category_visible),
            color = if (isHidden) Color.Gray else Color.White,
            fontSize = 11.sp,
            modifier = Modifier.padding(start = 6.dp),
        )
    }
}
