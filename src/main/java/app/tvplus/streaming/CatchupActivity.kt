/*
 * Hosts catch-up TV in two forms. CatchupActivity plays one replay URL taken from its intent
 * through ChannelsScreen. CatchupScreen first loads credentials, then builds a CatchupViewModel
 * and shows a search top bar above channel and program lists, starting playback when a program is
 * chosen. The search text lives in CatchupScreen and flows down untrimmed; each consumer trims it
 * and compares its length with CATCHUP_MIN_SEARCH_CHARS to choose between hint, spinner and
 * results. The view model must not be created before credentials load, and the early returns in
 * CatchupScreen enforce that order.
 */
package app.tvplus.streaming

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/**
 * Activité de lecture replay (catch-up TV).
 *
 * Reçoit via Intent :
 * - "replay_url"    : URL de lecture (requis)
 * - "channel_name"  : nom de la chaîne
 * - "stream_name"   : titre de l'émission
 */
class CatchupActivity : ComponentActivity() {

    /**
     * The base context is wrapped before the activity creates its resources, so strings resolve in
     * the saved language from the first lookup.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguageStore.wrapContextWithSavedLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Beyond the wrapped base context, this also updates the application context's resources
        // and AppCompat's application locales; it does nothing when no non-blank tag is saved.
        AppLanguageStore.applySavedLanguage(this)

        // Paysage sur téléphone/tablette
        if (isMobileOrTablet(this)) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Empêcher l'extinction de l'écran pendant la lecture
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            // Inside this activity's setContent the composition context is the activity itself, so
            // the cast holds.
            val activity = LocalContext.current as Activity

            // Each missing extra becomes an empty string, so the check below only has to test for
            // blank, and empty names are passed on as they are.
            val replayUrl = activity.intent.getStringExtra("replay_url") ?: ""
            val channelName = activity.intent.getStringExtra("channel_name") ?: ""
            val streamName = activity.intent.getStringExtra("stream_name") ?: ""

            // Without a replay URL there is nothing to play, so the activity is finished and this
            // composition draws nothing.
            if (replayUrl.isBlank()) {
                activity.finish()
                return@setContent
            }

            // The dark color scheme applies only inside this activity's content.
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFF63B3ED),
                    onPrimary = Color.Black,
                    background = Color(0xFF0F172A),
                    surface = Color(0xFF1E293B),
                    onSurface = Color.White,
                    onSurfaceVariant = Color(0xFF94A3B8)
                )
            ) {
                // Replay mode reuses ChannelsScreen with the intent's URL and names; every content
                // list is empty and isContentLoaded is true.
                ChannelsScreen(
                    replayUrl = replayUrl,
                    onCloseReplay = { activity.finish() },   // bouton ← ferme l'activité
                    replayChannelName = channelName,
                    replayStreamName = streamName,
                    // Listes vides en mode replay
                    externalStreams = emptyList(),
                    externalCatchupStreams = emptyList(),
                    externalMoviesStreams = emptyList(),
                    externalSeriesStreams = emptyList(),
                    categories = emptyList(),
                    isContentLoaded = true,
                )
            }
        }
    }
}

/**
 * Minimum trimmed query length for a catch-up search. For example, "ab " trims to 2 characters and
 * only shows the hint, while "abc" reaches 3 and searches. It is internal, so other files in the
 * module can share it.
 */
internal const val CATCHUP_MIN_SEARCH_CHARS = 3

/** The programme title as shown by the replay player: trimmed, inner runs of spaces made one. */
private fun normalizeTitle(title: String): String = title.trim().replace(Regex("\\s+"), " ")

/**
 * Catch-up browser. It shows a loading screen until credentials load for this device, or an error
 * screen if they fail. After that it creates the view model, holds the search text and visibility,
 * and on TV overlays foreground notification banners.
 */
@Composable
fun CatchupScreen() {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val application = context.applicationContext as Application

    // The device id is read once and read again only if the context changes.
    val deviceId = remember(context) {
        DeviceIdProvider.getDeviceId(context)
    }
    // One HTTP client per composition; the same instance later goes to the view model factory.
    val httpClient = remember { NetworkModule.provideHttpClient() }
    val trialRequestService = remember { TrialRequestService(httpClient) }

    // These two flags give three phases: error when loadError is set, loading while neither flag
    // is set, and content once areCredentialsLoaded is true.
    var areCredentialsLoaded by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, this runs once when the screen enters composition and is not restarted on
    // recomposition, so a failed load stays in the error state until the screen leaves and
    // re-enters.
    LaunchedEffect(Unit) {
        val loaded = Credentials.loadFromDatabase(
            service = trialRequestService,
            deviceId = deviceId
        )
        if (loaded) {
            areCredentialsLoaded = true
        } else {
            // The shown text is a fixed resource string, not the underlying failure reason.
            loadError = context.getString(R.string.connection_error_message)
        }
    }

    // The error check comes first, and both early returns keep the view model from being created
    // until credentials have loaded.
    if (loadError != null) {
        CatchupCriticalErrorScreen(
            message = ErrorSanitizer.sanitizeForUI(loadError, "CatchupScreen")
        )
        return
    }

    if (!areCredentialsLoaded) {
        CatchupLoadingScreen(
            firstMessage = null,
            secondMessage = stringResource(R.string.catch_up_initializing)
        )
        return
    }

    // The factory is remembered, and viewModel() reuses the existing instance for this owner; the
    // factory is used only when no instance exists yet.
    val factory = remember {
        CatchupViewModelFactory(httpClient, application)
    }
    val viewModel: CatchupViewModel = viewModel(factory = factory)
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and keeps
    // the last value for display.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // These are plain remember states, so the query and the field's visibility reset if this
    // composition is recreated.
    var searchQuery by remember { mutableStateOf("") }
    var isSearchVisible by remember { mutableStateOf(false) }
    var isSearching by remember { mutableStateOf(false) }

    // The effect below is keyed on the trimmed text, so adding or removing surrounding spaces does
    // not restart it.
    val normalizedQuery = searchQuery.trim()

    // Shows a short searching indicator once the query is long enough
    LaunchedEffect(normalizedQuery) {
        // Short queries clear the indicator at once. For example, "  ab  " trims to "ab", length
        // 2, so isSearching becomes false.
        if (normalizedQuery.length < CATCHUP_MIN_SEARCH_CHARS) {
            isSearching = false
            return@LaunchedEffect
        }

        // A new key cancels the running effect without resetting the flag, and the restarted
        // effect sets it again. Typing "abc" and then "abcd" 100 ms later keeps the spinner on
        // until 250 ms after the second change.
        isSearching = true
        delay(250)
        isSearching = false
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The background is drawn first, so every later child of the Box sits on top of it.
        AppBackground(
            modifier = Modifier.fillMaxSize()
        )

        // The full-screen loader covers only the first load. A reload that already has categories
        // keeps the content visible.
        if (uiState.isLoading && uiState.allCategories.isEmpty()) {
            // Only the first message is shown here, and it stays visible until categories arrive
            // or loading ends.
            CatchupLoadingScreen(
                firstMessage = stringResource(R.string.catch_up_loading_archived_content),
                secondMessage = null
            )
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The top bar receives the raw query and trims it itself for its spinner and
                // minimum-length hint.
                CatchupTopBar(
                    searchQuery = searchQuery,
                    onSearchQueryChanged = { query -> searchQuery = query },
                    isSearchVisible = isSearchVisible,
                    onSearchVisibilityChanged = { visible -> isSearchVisible = visible },
                    isSearching = isSearching
                )

                // A non-empty trimmed query under three characters shows the hint; three or more
                // search all channels. If buildCatchupStreamUrl returns null, the program tap does
                // nothing.
                CatchupContent(
                    state = uiState,
                    query = searchQuery,
                    onCategorySelected = viewModel::selectCategory,
                    onChannelSelected = viewModel::selectChannel,
                    onRetry = viewModel::retry,
                    onProgramSelected = { channel, program ->
                        viewModel.buildCatchupStreamUrl(
                            channel = channel,
                            program = program
                        )?.let { url ->
                            LivePlaybackEngine.playCatchupProgram(
                                context = context,
                                activity = activity,
                                channelName = channel.name,
                                programTitle = normalizeTitle(program.title),
                                programStartMs = program.startTimeMs,
                                programEndMs = program.endTimeMs,
                                streamUrl = url
                            )
                        }
                    }
                )
            }

            // Notification banners are only collected and shown on TV.
            if (isTv()) {
                // The state holds the title, the message and an optional image URL. Only the
                // latest event is kept, so a new event replaces the banner that is showing.
                var pendingNotification by remember {
                    mutableStateOf<Triple<String, String, String?>?>(null)
                }

                // Collection lasts only while this branch stays composed and starts again when it
                // re-enters composition.
                LaunchedEffect(Unit) {
                    ForegroundNotificationState.notification.collect { event ->
                        pendingNotification = Triple(event.title, event.message, event.imageUrl)
                    }
                }

                // The banner is pinned to the top-end corner with 16 dp insets, and dismissing it
                // clears the state so it disappears.
                pendingNotification?.let { (title, message, imageUrl) ->
                    Box(
                        modifier = Modifier.fillMaxSize().padding(top = 16.dp, end = 16.dp),
                        contentAlignment = Alignment.TopEnd
                    ) {
                        TvNotificationBanner(
                            title = title,
                            message = message,
                            imageUrl = imageUrl,
                            onDismiss = { pendingNotification = null }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Each of these helpers reads or writes a MutableState's value directly, and the setters return
 * Unit explicitly.
 */
private fun isLoading(state: MutableState<Boolean>): Boolean { return state.value; }
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value; return Unit; }
private fun getLoadingMessage(state: MutableState<String>): String { return state.value; }
private fun getSearchQuery(state: MutableState<String>): String { return state.value; }
/**
 * This setter is internal, so other files in the module can see it; the helpers around it are
 * private.
 */
internal fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value; return Unit; }
private fun isSearchFocused(state: MutableState<Boolean>): Boolean { return state.value; }
private fun setSearchFocused(state: MutableState<Boolean>, value: Boolean) { state.value = value; return Unit; }
private fun isRefreshing(state: MutableState<Boolean>): Boolean { return state.value; }
private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) { state.value = value; return Unit; }
/**
 * The focus and query change handlers below only forward to the matching setter.
 */
private fun onSearchQueryChange(state: MutableState<String>, it: String) { setSearchQuery(state, it); return Unit; }
private fun onSearchFocusChange(state: MutableState<Boolean>, it: Boolean) { setSearchFocused(state, it); return Unit; }

// Starts the player with the first candidate URL; the full candidate list is passed on as fallbacks.
private fun playCatchup(model: CatchupViewModel, context: Context, activity: Activity?, channel: IptvChannel, program: CatchupProgram) {
    // The view model supplies the list of candidate URLs; the first one is played, and the whole
    // list goes along in the intent.
    val candidateUrls = model.buildCatchupUrlCandidates(channel, program)
    val intent = Intent(context, PlayerActivity::class.java).apply {
        // An empty candidate list falls back to the single URL from buildCatchupUrl.
        putExtra("movie_url", candidateUrls.firstOrNull() ?: model.buildCatchupUrl(channel, program))
        // putStringArrayListExtra needs an ArrayList, so the list is copied; an empty list is
        // still passed.
        putStringArrayListExtra("catchup_url_candidates", ArrayList(candidateUrls))
        // The player title joins the channel and the program with a bullet, for example "News 24 •
        // Morning Show".
        putExtra("movie_title", "${channel.name} • ${program.title}")
        putExtra("media_type", "catchup")
        putExtra("info_episode_title", program.title)
        // A program without a description gets a fixed English plot text.
        putExtra("info_plot", program.description ?: "Catch-up playback")
        putExtra("info_release_date", program.formattedTimeRange)
    }
    (activity ?: context).startActivity(intent)
}

/**
 * Dialog content is a nullable triple of strings; null means no dialog.
 */
private fun getDialogContent(state: MutableState<Triple<String, String, String>?>): Triple<String, String, String>? { return state.value; }
private fun setDialogContent(state: MutableState<Triple<String, String, String>?>, value: Triple<String, String, String>?) { state.value = value; return Unit; }
/**
 * Dismissing sets the content to null through the setter.
 */
private fun dismissDialog(state: MutableState<Triple<String, String, String>?>) { setDialogContent(state, null); return Unit; }

/**
 * Full-screen loader with a logo, a catch-up title row, a spinner and up to two optional messages.
 * A null message is skipped together with its spacing.
 */
@Composable
private fun CatchupLoadingScreen(firstMessage: String?, secondMessage: String?) {
    // Phones and tablets use the smaller sizes
    val isPhoneOrTablet = isPhone() || isTablet()

    // Each size below has two values, and the first one applies when isPhoneOrTablet is true.
    val logoSize = if (isPhoneOrTablet) 72.dp else 90.dp
    val iconSize = if (isPhoneOrTablet) 30.dp else 40.dp
    val titleSize = if (isPhoneOrTablet) 16.sp else 18.sp
    val messageSize = if (isPhoneOrTablet) 10.sp else 11.sp
    val logoSpacerHeight = if (isPhoneOrTablet) 22.dp else 30.dp
    val progressSpacerHeight = if (isPhoneOrTablet) 12.dp else 14.dp
    val messageSpacerH = if (isPhoneOrTablet) 14.dp else 16.dp
    val msgInnerPad = if (isPhoneOrTablet) 24.dp else 32.dp

    // The column is centred over a full-size background inside the same Box.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AppBackground(modifier = Modifier.fillMaxSize())
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // The logo is drawn slightly faded, at 0.8 alpha.
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = stringResource(R.string.common_logo_cd),
                modifier = Modifier.height(logoSize),
                alpha = 0.8f
            )
            Spacer(modifier = Modifier.height(logoSpacerHeight))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description, because the title text next to it labels
                // the row.
                Icon(Icons.Default.Update, null, modifier = Modifier.size(iconSize), tint = Color.White)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.catch_up_title), fontSize = titleSize, color = Color.White)
            }
            Spacer(modifier = Modifier.height(progressSpacerHeight))
            CircularProgressIndicator(color = Color.White)
            Spacer(modifier = Modifier.height(messageSpacerH))
            // The first message is dimmer (0.5 alpha) than the second (0.7), and the 4 dp gap
            // follows it only when it is present.
            if (firstMessage != null) {
                Text(firstMessage, color = Color.White.copy(alpha = 0.5f), fontSize = messageSize, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = msgInnerPad))
                Spacer(Modifier.height(4.dp))
            }
            if (secondMessage != null) {
                Text(secondMessage, color = Color.White.copy(alpha = 0.7f), fontSize = messageSize, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = msgInnerPad))
            }
        }
    }
}

/**
 * Composable componente de barra superior para pantalla de catch-up.
 *
 * Muestra:
 * - Logo de la aplicación (izquierda)
 * - Icono y texto "CATCH UP" (centro)
 * - Campo de búsqueda expandible (derecha)
 * - Botón de búsqueda y botón de inicio
 *
 * Características:
 * - Comportamiento táctil diferenciado para móvil/tablet vs TV
 * - Búsqueda progresiva con indicador de carga
 * - Mensajes informativos cuando se requieren mínimo de caracteres
 *
 * @param searchQuery Texto actual de búsqueda
 * @param onSearchQueryChanged Callback para cambios en el texto de búsqueda
 * @param isSearchVisible Si el campo de búsqueda está expandido
 * @param onSearchVisibilityChanged Callback para visibilidad del campo de búsqueda
 * @param isSearching Indica si hay una búsqueda en progreso
 */
@Composable
private fun CatchupTopBar(
    searchQuery: String,
    onSearchQueryChanged: (String) -> Unit,
    isSearchVisible: Boolean,
    onSearchVisibilityChanged: (Boolean) -> Unit,
    isSearching: Boolean
) {
    // ═══════════════════════════════════════════════════════════════════════
    // CONFIGURACIÓN Y CONTEXTO
    // ═══════════════════════════════════════════════════════════════════════
    val context = LocalContext.current
    // LocalActivity can be null, so the Home action falls back to the context.
    val activity = LocalActivity.current
    
    // Detección de dispositivo
    val isPhoneOrTablet = isPhone() || isTablet()
    
    // ═══════════════════════════════════════════════════════════════════════
    // ESTADOS DE FOCO
    // ═══════════════════════════════════════════════════════════════════════
    val isTopBarFocused = remember { mutableStateOf(false) }
    // isSearchBoxFocused tints the Search button, isSearchFieldFocused tints the text field, and
    // isTopBarFocused is set only from the Home button's focus.
    val isSearchBoxFocused = remember { mutableStateOf(false) }
    val isSearchFieldFocused = remember { mutableStateOf(false) }
    
    // Controla la apertura del campo de búsqueda
    val isSearchOpening = remember { mutableStateOf(false) }
    // This flag guards closing: the field may only close on focus loss after it has been focused
    // once since opening. Without it, the unfocused state that onFocusChanged reports when the
    // field first attaches would close the field at once.
    val hasGainedInitialFocus = remember { mutableStateOf(false) }
    
    // The requester is attached to the text field, and requestFocus only works while that field is
    // in the composition.
    val searchFocusRequester = remember { FocusRequester() }
    
    // ═══════════════════════════════════════════════════════════════════════
    // DIMENSIONES DINÁMICAS SEGÚN DISPOSITIVO
    // ═══════════════════════════════════════════════════════════════════════
    val logoHeight = if (isPhoneOrTablet) 40.dp else 50.dp
    // On phone or tablet the icon is 22 dp, the title 14 sp and the field 160 dp wide; other
    // devices get 32 dp, 20 sp and 200 dp.
    val iconSize = if (isPhoneOrTablet) 22.dp else 32.dp
    val titleFontSize = if (isPhoneOrTablet) 14.sp else 20.sp
    val searchWidth = if (isPhoneOrTablet) 160.dp else 200.dp
    
    // ═══════════════════════════════════════════════════════════════════════
    // EFECTOS SECUNDARIOS
    // ═══════════════════════════════════════════════════════════════════════
    
    /**
    * Efecto secundario para activar el campo de búsqueda
     */
    LaunchedEffect(isSearchVisible) {
        // The effect runs after the composition that shows the field, so the requester is already
        // attached when focus is requested. Hiding the field does nothing here.
        if (isSearchVisible) {
            hasGainedInitialFocus.value = false
            isSearchOpening.value = true
            searchFocusRequester.requestFocus()
        }
    }
    
    // ═══════════════════════════════════════════════════════════════════════
    // LAYOUT PRINCIPAL - TOP BAR
    // ═══════════════════════════════════════════════════════════════════════
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ═══════════════════════════════════════════════════════════════════
        // LOGO APP
        // ═══════════════════════════════════════════════════════════════════
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = stringResource(R.string.common_logo_cd),
            modifier = Modifier.height(logoHeight)
        )

        // Together with the spacer after the title, this splits the free width evenly on both
        // sides of the title.
        Spacer(Modifier.weight(1f))
        
        // ═══════════════════════════════════════════════════════════════════
        // TÍTULO CENTRAL CON ICONO
        // ═══════════════════════════════════════════════════════════════════
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon's description uses the normal title string, while the visible text uses the
            // upper-case variant.
            Icon(
                imageVector = Icons.Default.Update,
                contentDescription = stringResource(R.string.catch_up_title),
                modifier = Modifier.size(iconSize),
                tint = Color.White
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.catch_up_title_upper),
                color = Color.White,
                fontSize = titleFontSize
            )
        }

        Spacer(Modifier.weight(1f))

        // ═══════════════════════════════════════════════════════════════════
        // CAMPO DE BÚSQUEDA / BOTÓN DE BÚSQUEDA
        // ═══════════════════════════════════════════════════════════════════
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While visible, the row holds the text field; otherwise it holds the Search button,
            // which opens the field.
            if (isSearchVisible) {
                // ═════════════════════════════════════════════════════════
                // MODO BÚSQUEDA ACTIVA: CAMPO EXPANDIDO
                // ═════════════════════════════════════════════════════════
                Column {
                    // The field row has a fixed width, and the text field takes whatever the
                    // optional spinner leaves.
                    Row(
                        modifier = Modifier
                            .width(searchWidth)
                            .height(37.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The raw, untrimmed text is passed up on each change.
                        BasicTextField(
                            value = searchQuery,
                            onValueChange = onSearchQueryChanged,
                            modifier = Modifier
                                .weight(1f)
                                .height(37.dp)
                                .focusRequester(searchFocusRequester)
                                .onFocusChanged { focusState ->
                                    // Mantén "search visible" durante toda la búsqueda
                                    if (focusState.isFocused) {
                                        // Receiving focus arms the guard and switches the field to
                                        // its focused tint.
                                        hasGainedInitialFocus.value = true
                                        isSearchFieldFocused.value = true
                                    } else if (hasGainedInitialFocus.value) {
                                        // Solo cerrar si estaba enfocado y ahora no
                                        if (searchQuery.isEmpty()) {
                                            // The field closes only when it loses focus with an
                                            // empty query. With "news" typed, moving focus to the
                                            // results keeps the field open; with nothing typed, it
                                            // closes and the guard resets.
                                            isSearchFieldFocused.value = false
                                            onSearchVisibilityChanged(false)
                                            isSearchOpening.value = false
                                            hasGainedInitialFocus.value = false
                                        }
                                    }
                                },
                            textStyle = TextStyle(
                                color = Color.White,
                                fontSize = 12.sp
                            ),
                            singleLine = true,
                            cursorBrush = SolidColor(Color.White),
                            decorationBox = { innerTextField ->
                                Box(
                                    modifier = Modifier
                                        .border(1.dp, Color.Gray, RoundedCornerShape(25.dp))
                                        .background(
                                            if (isSearchFieldFocused.value)
                                                Color.Gray.copy(alpha = 0.2f)
                                            else
                                                Color.Gray.copy(alpha = 0.3f)
                                        )
                                        .padding(horizontal = 12.dp, vertical = 6.dp),
                                    contentAlignment = Alignment.CenterStart
                                ) {
                                    // The hint is drawn under the inner text field only while the
                                    // query is empty.
                                    if (searchQuery.isEmpty()) {
                                        Text(
                                            text = stringResource(R.string.common_search_hint),
                                            color = Color.LightGray,
                                            fontSize = 12.sp
                                        )
                                    }
                                    innerTextField()
                                }
                            }
                        )
                        
                        // The spinner needs both the searching flag and a trimmed length of at
                        // least 3, so "ab " never shows it.
                        if (isSearching && searchQuery.trim().length >= CATCHUP_MIN_SEARCH_CHARS) {
                            Spacer(Modifier.width(8.dp))
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = Color.Yellow,
                                strokeWidth = 2.dp
                            )
                        }
                    }
                    
                    // Mensaje de caracteres insuficientes
                    if (searchQuery.isNotEmpty() && searchQuery.trim().length < CATCHUP_MIN_SEARCH_CHARS) {
                        // The arguments are the minimum and the current trimmed length. For
                        // example, "a  " gives 3 and 1, and a query of only spaces gives 3 and 0.
                        Text(
                            text = stringResource(
                                R.string.common_search_min_chars, 
                                CATCHUP_MIN_SEARCH_CHARS, 
                                searchQuery.trim().length
                            ),
                            color = Color.Yellow,
                            fontSize = 9.sp,
                            modifier = Modifier.padding(start = 12.dp, top = 4.dp)
                        )
                    }
                }
            } else {
                // ═════════════════════════════════════════════════════════
                // MODO BÚSQUEDA INACTIVA: BOTÓN DE BÚSQUEDA
                // ═════════════════════════════════════════════════════════
                Surface(
                    onClick = {
                        onSearchQueryChanged("")
                        hasGainedInitialFocus.value = false
                        isSearchOpening.value = true
                        onSearchVisibilityChanged(true)
                    },
                    modifier = Modifier
                        .pointerInput(Unit) {
                            // On touch devices a tap detector repeats the click action: it clears
                            // the query, resets the guard and shows the field, so each opening
                            // starts empty.
                            if (isPhoneOrTablet) {
                                detectTapGestures(
                                    onTap = {
                                        onSearchQueryChanged("")
                                        hasGainedInitialFocus.value = false
                                        isSearchOpening.value = true
                                        onSearchVisibilityChanged(true)
                                    }
                                )
                            }
                        }
                        .onFocusChanged { isSearchBoxFocused.value = it.isFocused },
                    shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(25.dp)),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = Color.Transparent,
                        focusedContainerColor = Color.Gray.copy(alpha = 0.2f),
                        pressedContainerColor = Color.Gray.copy(alpha = 0.3f)
                    ),
                    scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
                    border = ClickableSurfaceDefaults.border(
                        focusedBorder = Border(
                            border = BorderStroke(2.dp, Color.Yellow),
                            shape = RoundedCornerShape(25.dp)
                        ),
                        border = Border(
                            border = BorderStroke(1.dp, Color.Gray),
                            shape = RoundedCornerShape(25.dp)
                        )
                    )
                ) {
                    // The inner fill is lighter when focused (0.5 alpha gray) than at rest (0.7).
                    Box(
                        modifier = Modifier
                            .background(
                                if (isSearchBoxFocused.value)
                                    Color.Gray.copy(alpha = 0.5f)
                                else
                                    Color.Gray.copy(alpha = 0.7f)
                            )
                            .padding(4.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(R.string.common_search_label),
                            color = Color.White,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        
            // This leaves an 11 dp gap between the search control and the Home button.
            Spacer(Modifier.width(11.dp))
        
            // ═══════════════════════════════════════════════════════════════
            // BOTÓN HOME
            // ═══════════════════════════════════════════════════════════════
            Surface(
                onClick = {
                    (activity ?: context).navigateToMainMenu()
                },
                modifier = Modifier
                    .pointerInput(Unit) {
                        // Touch devices get the same tap detector as the Search button; it opens
                        // the main menu from the activity when one exists.
                        if (isPhoneOrTablet) {
                            detectTapGestures(
                                onTap = {
                                    (activity ?: context).navigateToMainMenu()
                                }
                            )
                        }
                    }
                    .onFocusChanged { isTopBarFocused.value = it.isFocused },
                shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(25.dp)),
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = Color.Transparent,
                    focusedContainerColor = Color.Gray.copy(alpha = 0.2f),
                    pressedContainerColor = Color.Gray.copy(alpha = 0.3f)
                ),
                scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
                border = ClickableSurfaceDefaults.border(
                    focusedBorder = Border(
                        border = BorderStroke(2.dp, Color.Yellow),
                        shape = RoundedCornerShape(25.dp)
                    ),
                    border = Border(
                        border = BorderStroke(1.dp, Color.Gray),
                        shape = RoundedCornerShape(25.dp)
                    )
                )
            ) {
                // The fill changes with focus in the same way as the Search button.
                Box(
                    modifier = Modifier
                        .background(
                            if (isTopBarFocused.value)
                                Color.Gray.copy(alpha = 0.5f)
                            else
                                Color.Gray.copy(alpha = 0.7f)
                        )
                        .padding(4.dp)
                ) {
                    // The Home icon has no content description.
                    Icon(
                        imageVector = Icons.Default.Home,
                        contentDescription = null,
                        tint = Color.White
                    )
                }
            }
        }
    }
}

/**
 * Channel column of the catch-up screen. A blank query shows the channels of the current
 * category; an active search filters all channels by name, ignoring case.
 */
@Composable
internal fun CatchupChannelList(
    searchQuery: String,
    state: CatchupUiState,
    searchActive: Boolean,
    resultsFontSize: TextUnit,
    listVerticalPadding: Dp,
    itemSpacing: Dp,
    onChannelSelected: (IptvChannel) -> Unit,
) {
    // A blank query lists the current category's channels. An active search lists every channel
    // whose name contains the query, ignoring case, so "bbc" matches "BBC One". Any other query
    // yields an empty list.
    val channels: List<IptvChannel> = when {
        searchQuery.isBlank() -> state.channels
        searchActive -> state.allChannels.filter { it.name.contains(searchQuery, ignoreCase = true) }
        else -> emptyList()
    }

    when {
        // A query is typed but is still too short to search
        searchQuery.isNotBlank() && !searchActive -> {
            // The minimum only fills the hint's placeholder and is not compared against searchActive
            // here.
            CatchupEmptyState(stringResource(R.string.catch_up_search_min_chars_hint, CATCHUP_MIN_SEARCH_CHARS))
        }
        // Non-blank inactive queries were caught above, so a non-blank query here means an active
        // search that found nothing.
        channels.isEmpty() -> {
            CatchupEmptyState(
                if (searchQuery.isBlank()) {
                    stringResource(R.string.catch_up_select_category_with_archive)
                } else {
                    stringResource(R.string.catch_up_no_channels_found)
                }
            )
        }
        else -> {
            Column(modifier = Modifier.fillMaxSize()) {
                // The result count header appears only in search mode, for example with 12 for
                // twelve matching channels.
                if (searchQuery.isNotBlank() && searchActive) {
                    Text(
                        text = stringResource(R.string.catch_up_global_search_results, channels.size),
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = Color.White.copy(alpha = 0.75f),
                        fontSize = resultsFontSize,
                    )
                }
                LazyColumn(
                    contentPadding = PaddingValues(top = listVerticalPadding, bottom = listVerticalPadding),
                    verticalArrangement = Arrangement.spacedBy(itemSpacing),
                ) {
                    // Keys are stream ids, so they must be unique within the list. A channel is
                    // highlighted when its stream id equals that of the selected channel, and none
                    // is highlighted when no channel is selected.
                    items(channels, key = { it.streamId }) { channel ->
                        CatchupChannelItem(
                            channel = channel,
                            selected = channel.streamId == state.selectedChannel?.streamId,
                            onClick = { onChannelSelected(channel) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Program column of the catch-up screen: loading state, archived programs of the selected
 * channel, an error with retry, or a hint to pick a channel.
 */
@Composable
internal fun CatchupProgramList(
    state: CatchupUiState,
    listVerticalPadding: Dp,
    itemSpacing: Dp,
    onProgramClick: (IptvChannel?, CatchupProgram) -> Unit,
    onRetry: () -> Unit,
) {
    // The order of the branches decides precedence: loading hides programs, and programs hide any
    // error. An error is shown only when the list is empty.
    when {
        state.isProgramsLoading -> {
            CatchupEmptyState(stringResource(R.string.catch_up_loading_archived_programs))
        }
        state.programs.isNotEmpty() -> {
            // The selected channel is read once and passed with every program click; it may be
            // null, which the callback accepts.
            val selectedChannel = state.selectedChannel
            LazyColumn(
                contentPadding = PaddingValues(top = listVerticalPadding, bottom = listVerticalPadding),
                verticalArrangement = Arrangement.spacedBy(itemSpacing),
            ) {
                // Programs have no id of their own, so the key is built from their time range and title
                items(
                    state.programs,
                    key = { "${it.startTimestamp}_${it.stopTimestamp}_${it.title}" },
                ) { program ->
                    CatchupProgramItem(
                        program = program,
                        onClick = { onProgramClick(selectedChannel, program) },
                    )
                }
            }
        }
        // An error message is shown with the retry action enabled.
        state.error != null -> {
            CatchupEmptyState(state.error, true, onRetry)
        }
        else -> {
            CatchupEmptyState(stringResource(R.string.catch_up_select_channel_for_programs))
        }
    }
}

/**
 * Row with an optional image and two single-line texts; the title turns yellow when selected.
 */
@Composable
private fun SelectableItemContent(
    contentPadding: Dp,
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
            .padding(contentPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A null or blank image URL drops both the image and its spacer. Otherwise the logo stands
        // in while the image loads, and again if it fails.
        if (!imageUrl.isNullOrBlank()) {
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

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Both lines are cut to one line with an ellipsis, so long names never push the row
            // taller.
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
    // Phones and tablets get values one step smaller, for example 7 dp instead of 8 dp corners and
    // 9 sp instead of 10 sp title text.
    val cornerRadius = if (isMobile) 7.dp else 8.dp
    val contentPadding = if (isMobile) 10.dp else 12.dp
    val titleFontSize = if (isMobile) 9.sp else 10.sp
    val timeFontSize = if (isMobile) 11.sp else 12.sp
    val descriptionFontSize = if (isMobile) 9.sp else 10.sp
    val itemSpacing = if (isMobile) 5.dp else 6.dp

    // The focused border below uses the same corner radius as this shape, so the outline matches
    // the card.
    val cardShape = ClickableSurfaceDefaults.shape(
        shape = RoundedCornerShape(cornerRadius)
    )
    // The three container colors cover rest, focus and press; each state gets a lighter shade than
    // the one before.
    val cardColors = ClickableSurfaceDefaults.colors(
        containerColor = Color(0xFF1E1E40),
        focusedContainerColor = Color(0xFF303060),
        pressedContainerColor = Color(0xFF404070)
    )
    // Only the focused state gets a border: 2 dp yellow.
    val borderStroke = ClickableSurfaceDefaults.border(
        focusedBorder = Border(
            border = BorderStroke(2.dp, Color.Yellow),
            shape = RoundedCornerShape(cornerRadius)
        )
    )
    // Touch devices get an explicit tap detector in addition to the D-pad click
    val clickModifier = Modifier.pointerInput(Unit) {
        if (isMobile) {
            detectTapGestures(onTap = { onClick() })
        }
    }
    // onClick handles D-pad or Enter selection; the tap detector above adds touch handling on
    // phones and tablets.
    Surface(
        onClick = onClick,
        modifier = clickModifier,
        shape = cardShape,
        colors = cardColors,
        border = borderStroke
    ) {
        // The content is inset on all four sides by contentPadding (10 dp on phone or tablet, 12
        // dp otherwise).
        CatchupProgramContent(
            contentPadding = contentPadding,
            program = program,
            titleFontSize = titleFontSize,
            itemSpacing = itemSpacing,
            timeFontSize = timeFontSize,
            descriptionFontSize = descriptionFontSize
        )
    }
}

/**
 * Program card body: a marker, the title, and the time range with duration, then the description
 * and an optional rating.
 */
@Composable
private fun CatchupProgramContent(
    contentPadding: Dp,
    program: CatchupProgram,
    titleFontSize: TextUnit,
    itemSpacing: Dp,
    timeFontSize: TextUnit,
    descriptionFontSize: TextUnit
) {
    Box(
        modifier = Modifier
            .padding(contentPadding)
            .fillMaxWidth()
    ) {
        Column {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A bold dot drawn in the time font size marks the start of each card.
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
                    // The title is kept to one line with an ellipsis.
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
                        // The start and end times come pre-formatted from the program, joined as
                        // "start - end".
                        Text(
                            text = "${program.getFormattedStartTime()} - ${program.getFormattedEndTime()}",
                            color = Color(0xFFFFD700),
                            fontSize = timeFontSize,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.width(itemSpacing))

                        // The duration shows in parentheses, for example "(45min)" when
                        // getDuration returns 45.
                        Text(
                            text = "(${program.getDuration()}min)",
                            color = Color(0xFFFF6B6B),
                            fontSize = timeFontSize,
                            fontWeight = FontWeight.Bold
                        )

                        // This trailing weighted spacer keeps the times at the start of the row.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }

            // The description always renders, as an empty string when null, and is capped at two
            // lines. Its line height is 1.2 times the font, for example 12 sp for 10 sp text.
            Spacer(modifier = Modifier.height(2.dp))

            // Program Description
            Text(
                text = program.description.orEmpty(),
                color = Color(0xFFCCCCCC),
                fontSize = descriptionFontSize,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = descriptionFontSize * 1.2f
            )

            // Rating (if available)
            if (program.rating.isNotEmpty() && program.rating != "N/A") {
                // The rating is compared as text: an empty value or "N/A" hides the row, and a
                // value such as "7.5" shows as a star followed by 7.5.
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
