/*
 * Holds a shared composable lambda for the home screen's history card. It emits a bold white
 * title, a 4 dp gap and a muted caption into whatever ColumnScope the enclosing card provides.
 */
package id.valviria.ai.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.valviria.ai.ui.theme.ValviriaColors

/**
 * Keeping the lambda in an object gives one shared instance that callers pass as card content.
 */
object ComposableSingletonsHomeScreen {

    /** Isi kartu riwayat di layar beranda. */
    val historyCardContent: @Composable ColumnScope.() -> Unit = {
        Text("Riwayat", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text("Tersimpan di HP", color = ValviriaColors.TextMuted, fontSize = 12.sp)
    }
}
