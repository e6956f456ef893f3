/*
 * Sets up the app's only screen. onCreate builds the asset store and maker state once. The Compose
 * content reads the saved theme mode and notice flag from shared preferences and resolves the dark
 * flag. It then colours the system bars to match, starts bootstrap, and passes MakerScreen
 * callbacks that update both the remembered state and the preferences.
 */
package cc.jalbelor.amachiromaker

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import cc.jalbelor.amachiromaker.data.AssetStore
import cc.jalbelor.amachiromaker.data.KEY_THEME
import cc.jalbelor.amachiromaker.data.MakerState
import cc.jalbelor.amachiromaker.ui.AmachiromakerTheme
import cc.jalbelor.amachiromaker.ui.MakerScreen

/**
 * The preferences file that holds the theme mode and the notice-accepted flag.
 */
const val PREFS_NAME = "amachiromaker"
const val KEY_NOTICE = "noticeAccepted"

// 系统栏的不透明底色（ARGB）
private const val BAR_LIGHT = 0xFFDCEBFB.toInt()
private const val BAR_DARK = 0xFF0D1822.toInt()

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val store = AssetStore(applicationContext)
        val state = MakerState(store, prefs)

        setContent {
            // Any stored value other than "dark" or "light", including the default "system", makes
            // the theme follow the system setting.
            var mode by remember { mutableStateOf(prefs.getString(KEY_THEME, "system") ?: "system") }
            var noticeAccepted by remember { mutableStateOf(prefs.getBoolean(KEY_NOTICE, false)) }
            val dark = when (mode) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            val view = LocalView.current
            SideEffect {
                // If the view's context is not an Activity, the bars are left as they are.
                val window = (view.context as? Activity)?.window ?: return@SideEffect
                // 按主题设置不透明的状态栏和导航栏颜色及图标明暗
                window.statusBarColor = if (dark) BAR_DARK else BAR_LIGHT
                window.navigationBarColor = if (dark) BAR_DARK else BAR_LIGHT
                val wic = WindowCompat.getInsetsController(window, view)
                // Light bars need dark icons, so these flags are the inverse of dark.
                wic.isAppearanceLightStatusBars = !dark
                wic.isAppearanceLightNavigationBars = !dark
            }
            LaunchedEffect(Unit) {
                // Keyed on Unit, so this runs only when the content first enters composition. The
                // isReady check skips bootstrap when the state is already loaded.
                if (!state.isReady) state.bootstrap()
            }
            AmachiromakerTheme(dark) {
                // A toggle always saves an explicit "light" or "dark", so after the first toggle
                // the theme stops following the system.
                MakerScreen(
                    state = state,
                    store = store,
                    dark = dark,
                    onToggleTheme = {
                        val next = if (dark) "light" else "dark"
                        mode = next
                        prefs.edit().putString(KEY_THEME, next).apply()
                    },
                    noticeAccepted = noticeAccepted,
                    onAcceptNotice = {
                        noticeAccepted = true
                        prefs.edit().putBoolean(KEY_NOTICE, true).apply()
                    },
                )
            }
        }
    }
}
