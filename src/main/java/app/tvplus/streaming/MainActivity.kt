package app.tvplus.streaming

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import app.tvplus.streaming.ui.theme.TVplusTheme
import io.ktor.client.HttpClient

/** The launcher: language gate, then the app's entry (authorisation and main menu). */
class MainActivity : ComponentActivity() {
    // Notification taps and navigateToMainMenu (CLEAR_TOP | SINGLE_TOP) arrive here as new intents.
    private val entryIntent = mutableStateOf<Intent?>(null)

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(AppLanguageStore.wrapContextWithSavedLanguage(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLanguageStore.applySavedLanguage(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        entryIntent.value = intent
        val client = NetworkModule.provideHttpClient()
        val deviceId = DeviceIdProvider.getDeviceId(this)
        setContent {
            TVplusTheme {
                ProvideAppLanguage {
                    ProvideDeviceType {
                        FirstLaunchLanguageGate(onLanguageChosen = {}) {
                            AppEntry(client, deviceId, entryIntent.value)
                            SelfUpdateDialog()
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        entryIntent.value = intent
    }
}

/** Restarts the activity, so the entry checks the device's authorisation again. */
internal fun restartActivity(context: Activity) {
    context.startActivity(Intent(context, context::class.java))
    context.finish()
}

/** A refused check and an invalid device id are UNAUTHORIZED; no answer at all is CONNECTION_ERROR. */
internal suspend fun checkAuthorisation(service: TrialRequestService, deviceId: String): AuthStatus {
    val status = service.checkDeviceStatus(deviceId) ?: return AuthStatus.CONNECTION_ERROR
    val inForce = status.device_id_match && (status.trial_status == 1 || status.plan_status == 1)
    return if (inForce && Credentials.loadFromDatabase(service, deviceId)) AuthStatus.AUTHORIZED else AuthStatus.UNAUTHORIZED
}

@Composable
internal fun AppEntry(client: HttpClient, deviceId: String, intent: Intent?) {
    val context = LocalContext.current
    val service = remember(client) { TrialRequestService(client) }
    val authStatus = remember { mutableStateOf(AuthStatus.LOADING) }
    val pendingNotification = remember { mutableStateOf<Triple<String, String, String?>?>(null) }
    val showCatchup = remember { mutableStateOf(false) }

    LaunchedEffect(authStatus.value) {
        if (authStatus.value == AuthStatus.LOADING) authStatus.value = checkAuthorisation(service, deviceId)
    }
    LaunchedEffect(Unit) { PaymentSuccessNotifier.successFlow.collect(AppEntryAuthRecheckCollector(authStatus)) }
    LaunchedEffect(Unit) { ForegroundNotificationState.notification.collect(AppEntryNotificationCollector(pendingNotification)) }
    // A new intent returns to the menu; a notification tap carries the notification to show.
    LaunchedEffect(intent) {
        showCatchup.value = false
        val title = intent?.getStringExtra("notificationTitle") ?: return@LaunchedEffect
        pendingNotification.value = Triple(title, intent.getStringExtra("notificationMessage").orEmpty(), intent.getStringExtra("notificationImageUrl"))
    }
    BackHandler(enabled = showCatchup.value) { showCatchup.value = false }
    // The entry is where the device id becomes known to presence, polling, push and reminders.
    DisposableEffect(deviceId) {
        val appContext = context.applicationContext
        val presenceManager = DevicePresenceManager(service)
        presenceManager.start(deviceId, DevicePresenceManager.appVersion(appContext), DeviceDetector.detectDeviceType(appContext).name)
        val notificationManager = DeviceNotificationManager(appContext, service)
        notificationManager.start(deviceId)
        RealtimeNotificationServiceController.enable(appContext, deviceId)
        NotificationScheduler.schedule(appContext, deviceId)
        FirebasePushManager.onDeviceIdAvailable(appContext, deviceId)
        SubscriptionExpiryWorker.schedule(appContext)
        AppEntryDisposableEffect(presenceManager, notificationManager)
    }
    DisposableEffect(Unit) {
        val visibilityObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_STOP) {
                RealtimeNotificationServiceController.onAppForegroundStateChanged(context, event == Lifecycle.Event.ON_START)
            }
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(visibilityObserver)
        onDispose { ProcessLifecycleOwner.get().lifecycle.removeObserver(visibilityObserver) }
    }

    Box(Modifier.fillMaxSize().background(Color(0xFF0A0A2A))) {
        when (authStatus.value) {
            AuthStatus.LOADING -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                EntryText(stringResource(R.string.entry_checking_device))
            }
            AuthStatus.CONNECTION_ERROR -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                EntryText(stringResource(R.string.connection_error_message))
                Button(onClick = { authStatus.value = AuthStatus.LOADING }) { Text(stringResource(R.string.common_retry)) }
            }
            AuthStatus.UNAUTHORIZED -> UnauthorizedScreen(client, service, deviceId)
            AuthStatus.AUTHORIZED ->
                if (showCatchup.value) ComposableSingletonsCatchupActivityKt.catchupThemedContent() else MainMenu { showCatchup.value = true }
        }
        pendingNotification.value?.let { (title, message, imageUrl) ->
            Box(Modifier.align(Alignment.TopEnd).padding(16.dp)) {
                TvNotificationBanner(title = title, message = message, imageUrl = imageUrl, onDismiss = { pendingNotification.value = null })
            }
        }
    }
}

@Composable
private fun MainMenu(onCatchup: () -> Unit) {
    val context = LocalContext.current
    val entries = listOf<Pair<Int, () -> Unit>>(
        R.string.menu_live_tv to { context.launchSecondaryActivity(LiveTvActivity::class.java) },
        R.string.menu_movies to { context.launchSecondaryActivity(MoviesActivity::class.java) },
        R.string.menu_series to { context.launchSecondaryActivity(SeriesActivity::class.java) },
        R.string.catch_up_title to onCatchup,
        R.string.menu_epg to { context.launchSecondaryActivity(EpgActivity::class.java) },
        R.string.menu_downloads to { context.launchSecondaryActivity(DownloadActivity::class.java) },
    )
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        EntryText(stringResource(R.string.app_name), 28)
        entries.forEach { (label, open) ->
            Button(onClick = open, modifier = Modifier.width(280.dp)) { Text(stringResource(label)) }
        }
    }
}

@Composable
internal fun EntryText(text: String, size: Int = 16) {
    Text(text, color = Color.White, fontSize = size.sp, modifier = Modifier.padding(8.dp))
}
