package id.valviria.ai

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import id.valviria.ai.ui.ValviriaApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: the layout draws under the status and navigation bars
        // and handles insets itself. Both bars get a transparent background
        // with the dark style, so their icons are always rendered light.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // The whole UI is the Compose App. It draws under the transparent bars set above, so its
        // content must leave room for them itself.
        setContent { ValviriaApp() }
    }
}
