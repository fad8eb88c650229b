package app.tvplus.streaming

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

class MoviesActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // The saved language is applied to the base context, so resources resolve in that language
        // from the first lookup.
        super.attachBaseContext(AppLanguageStore.wrapContextWithSavedLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved language is applied again after super.onCreate, on top of the wrapped base
        // context.
        AppLanguageStore.applySavedLanguage(this)

        // Forza paesaggio solo se stai usando telefono o tablet
        if (isMobileOrTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // impedisce lo spegnimento dello schermo mentre si usa questa schermata
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            // One repository serves the view model (history, favourites) and the download state.
            val repository = MovieDataRepository(application)
            MoviesScreen(modifier = Modifier.fillMaxSize(), viewModel = viewModel(factory = MoviesViewModelFactory(NetworkModule.provideHttpClient(), repository)), movieDataRepository = repository)
        }
    }
}
