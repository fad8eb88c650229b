package app.tvplus.streaming

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.tvplus.streaming.ui.theme.TVplusTheme

/** The launcher: language gate, then the app's entry (authorisation and main menu). */
class MainActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(AppLanguageStore.wrapContextWithSavedLanguage(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLanguageStore.applySavedLanguage(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            TVplusTheme {
                ProvideAppLanguage {
                    ProvideDeviceType {
                        FirstLaunchLanguageGate(onLanguageChosen = {}) {
                        }
                    }
                }
            }
        }
    }
}
